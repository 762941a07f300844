/*
 * Request bodies for the email-verification step: submitting the code and asking for it to be sent
 * again.
 */
package com.welvitia.security.verificacion.dto;

import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

/**
 * "Verifica tu correo": el código de 6 dígitos.
 */
public final class VerificacionDtos {

  private VerificacionDtos() {
  }

  /**
   * The pattern needs exactly six ASCII digits: "012345" passes, while "12345", "1234567" or "
   * 123456" fail validation.
   */
  public record VerificarCorreoRequest(
      @NotBlank @Email @Size(max = 120) String email,
      @NotBlank @Pattern(regexp = "^[0-9]{6}$", message = "El código debe tener 6 dígitos") String codigo
  ) {
  }

  /**
   * Only the address is needed to send the code again, with the same 120-character limit.
   */
  public record ReenviarCodigoRequest(
      @NotBlank @Email @Size(max = 120) String email
  ) {
  }
}
