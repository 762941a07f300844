/*
 * Request and response bodies for password recovery, grouped in a holder class that cannot be
 * instantiated.
 */
package com.welvitia.security.recuperacion.dto;

import com.welvitia.common.validation.ContrasenaSegura;

import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

public final class RecuperacionDtos {

  private RecuperacionDtos() {}

  /**
   * Rejects blank or malformed addresses and any longer than 120 characters before the service is
   * reached.
   */
  public record RecuperarContrasenaRequest(@NotBlank @Email @Size(max = 120) String email) {}

  public record EstadoEnlaceRequest(@NotBlank @Size(max = 100) String token) {}

  /** crear=true si la cuenta no tiene contraseña → "crea tu contraseña", no "cambia". */
  public record EstadoEnlaceResponse(boolean valido, boolean crear) {}

  /**
   * The token has the same 100-character limit as EstadoEnlaceRequest, so any token that can be
   * checked can also be redeemed.
   */
  public record RestablecerContrasenaRequest(
      @NotBlank @Size(max = 100) String token,
      @ContrasenaSegura String contrasenaNueva
  ) {}
}
