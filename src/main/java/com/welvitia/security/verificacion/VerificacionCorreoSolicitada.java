/*
 * Event asking for a verification code to be emailed, with its validity in minutes.
 */
package com.welvitia.security.verificacion;

/**
 * Pedido de enviar el código de verificación a un correo.
 */
public record VerificacionCorreoSolicitada(
    String email,
    String nombre,
    String codigo,
    int minutosValidez
) {
  /** toString propio: el código en claro no se loguea. */
  @Override
  public String toString() {
    // Only the email appears; nombre and minutosValidez are also left out, along with the code.
    return "VerificacionCorreoSolicitada[email=" + email + "]";
  }
}
