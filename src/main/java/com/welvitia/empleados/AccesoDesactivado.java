package com.welvitia.empleados;

/**
 * Un miembro del equipo que perdió el acceso. {@code email} es el de su acceso inactivo.
 */
public record AccesoDesactivado(String email, String nombre, String negocio) {}
