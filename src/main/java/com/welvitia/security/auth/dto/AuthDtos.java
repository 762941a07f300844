/*
 * Request and response records of the sign-in endpoints under /api/v1/auth. SesionResponse is
 * what every way of signing in returns: the access token, its lifetime, the roles and short
 * summaries of the account and the active business.
 */
package com.welvitia.security.auth.dto;

import com.welvitia.common.validation.ContrasenaSegura;
import com.welvitia.common.validation.CorreoQueRecibe;
import com.welvitia.tenant.domain.TipoNegocio;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.Email;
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

  /** Inicio de sesión con contraseña; {@code identificador} es el correo o el usuario. */
  public record LoginRequest(
      @NotBlank @Size(max = 120) String identificador,
      @NotBlank @Size(max = 72) String contrasena) {}

  /** Inicio de sesión o registro con el id token de Google. */
  public record GoogleRequest(@NotBlank @Size(max = 8192) String idToken) {}

  /** Registro de una cuenta con su primer negocio; la cuenta queda sin verificar. */
  public record RegistrarNegocioRequest(
      @NotBlank @Size(max = 80) String nombre,
      @NotBlank @Size(max = 80) String apellido,
      @NotBlank @Email @CorreoQueRecibe @Size(max = 120) String email,
      @ContrasenaSegura String contrasena,
      @NotBlank @Size(max = 120) String nombreNegocio,
      @NotNull TipoNegocio tipoNegocio,
      @AssertTrue(message = "Debes aceptar los términos") boolean aceptaTerminos) {}

  /** El registro quedó pendiente del código enviado a {@code email}. */
  public record RegistroPendienteResponse(String email, int minutosValidez) {}

  /** Otro negocio propio (dentro del máximo de la cuenta). */
  public record CrearNegocioRequest(
      @NotBlank @Size(max = 120) String nombreNegocio,
      @NotNull TipoNegocio tipoNegocio) {}

  /** Cambiar el negocio activo de la sesión. */
  public record CambiarNegocioRequest(@NotNull UUID tenantId) {}

  /** El primer negocio de una cuenta que no tiene ninguno (token de preautenticación). */
  public record CrearPrimerNegocioRequest(
      @NotBlank @Size(max = 2048) String preauthToken,
      @NotBlank @Size(max = 120) String nombreNegocio,
      @NotNull TipoNegocio tipoNegocio,
      @AssertTrue(message = "Debes aceptar los términos") boolean aceptaTerminos) {}

  /** Cancelar la eliminación de un negocio (token de preautenticación). */
  public record RecuperarNegocioRequest(
      @NotBlank @Size(max = 2048) String preauthToken,
      @NotNull UUID tenantId) {}

  /**
   * Respuesta del login cuando la cuenta no tiene negocio en el que entrar: el token de
   * preautenticación para crear el primero, recuperar uno en eliminación o eliminar la cuenta.
   */
  public record PreautenticacionResponse(
      String preauthToken,
      long expiresIn,
      CuentaResumen cuenta,
      List<NegocioEnEliminacion> negociosEnEliminacion) {}

  /** Negocio con eliminación pendiente; {@code aviso} explica por qué no se puede recuperar. */
  public record NegocioEnEliminacion(UUID tenantId, String nombre, boolean admin, String aviso) {}
}
