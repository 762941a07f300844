/*
 * Data for a locked-account notice: address, owner name and lock minutes.
 */
package com.welvitia.security.cuenta;

public record CuentaBloqueada(String email, String nombre, int minutos) {}
