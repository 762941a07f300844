/*
 * The sending contract: one call per complete Correo. CorreoApagado is the implementation for the
 * LOCAL edition.
 */
package com.welvitia.common.correo;

public interface EnviadorCorreo {

    void enviar(Correo correo);
}
