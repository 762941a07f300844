/*
 * Request and response records of the sign-in endpoints under /api/v1/auth. SesionResponse is
 * what every way of signing in returns: the access token, its lifetime, the roles and short
 * summaries of the account and the active business.
 */
package com.welvitia.security.auth.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;
import java.util.UUID;

public final class AuthDtos {

  private AuthDtos() {}

  /** Sesión emitida. {@code negocio} es null en las sesiones de plataforma. */
  public record SesionResponse(
      String accessToken,
      long expiresIn,
      List<String> roles,
      CuentaResumen cuenta,
      NegocioResumen negocio) {}

  /** Resumen de la cuenta que inició sesión. */
  public record CuentaResumen(
      UUID id,
      String email,
      String nombre,
      String apellido,
      boolean tieneContrasena,
      boolean enterSiguienteCampo,
      boolean nombreUnCampo,
      boolean enterCrearImprimir,
      int maximoNegocios,
      boolean superAdmin,
      String usuario,
      boolean terminosPendientes) {}

  /** Resumen del negocio activo y de los roles que la cuenta tiene en él. */
  public record NegocioResumen(
      UUID tenantId,
      String nombre,
      String slug,
      List<String> roles,
      boolean dueno) {}

  /** Eliminar la cuenta con el token de preautenticación (negocios en eliminación). */
  public record EliminarCuentaPreauthRequest(
      @NotBlank @Size(max = 2048) String preauthToken,
      @NotNull UUID tenantId,
      @Size(max = 200) String confirmacion,
      @Size(max = 8192) String googleIdToken) {}
}
