/*
 * Carries the data for a password-change notice: the recipient's address, the owner's name and the
 * reason.
 */
package com.welvitia.security.cuenta;

/**
 * La cuenta cambió de contraseña. Lleva la dirección y el nombre del dueño y el motivo del cambio.
 */
public record ContrasenaCambiada(String email, String nombre, Motivo motivo) {

    public enum Motivo { CAMBIADA, RESTABLECIDA, CREADA }
}
