/*
 * Immutable holder of an email and a name, with no behavior.
 */
package com.welvitia.security.cuenta;

public record CuentaVerificada(String email, String nombre) {
}
