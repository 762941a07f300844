/*
 * Carries what a recovery email needs: recipient, name, link, validity and whether the email says
 * create or change.
 */
package com.welvitia.security.recuperacion;

public record RecuperacionSolicitada(
    String email,
    String nombre,
    String enlace,
    int minutosValidez,
    /** Cuenta sin contraseña (de Google): el correo dice "crear", no "cambiar". */
    boolean crear
) {
  /** Solo dice si hay enlace: no muestra el enlace ni los datos de la cuenta. */
  @Override
  public String toString() {
    // Example: with a non-null enlace this gives "RecuperacionSolicitada[conEnlace=true]".
    return "RecuperacionSolicitada[conEnlace=" + (enlace != null) + "]";
  }
}
