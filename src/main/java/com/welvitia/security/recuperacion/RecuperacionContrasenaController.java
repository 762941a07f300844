/*
 * Exposes the password-recovery flow under /api/v1/auth and passes all work to
 * RecuperacionContrasenaService. A client first posts an email to get a link, may then ask whether
 * the link's token still works without using it up, and finally posts the token with the new
 * password. A logged-in account without a password can also ask for the same link, keyed by its
 * own account id. Each JSON body is checked by Bean Validation before its method body runs, so the
 * service only sees input that passed the DTO rules.
 */
package com.welvitia.security.recuperacion;

import com.welvitia.security.jwt.UsuarioAutenticado;
import com.welvitia.security.recuperacion.dto.RecuperacionDtos;
import com.welvitia.security.sesion.ContextoCliente;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import org.springframework.http.ResponseEntity;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Autenticacion")
@RestController
@RequestMapping("/api/v1/auth")
public class RecuperacionContrasenaController {

  /**
   * Only collaborator; the controller keeps no state of its own between requests.
   */
  private final RecuperacionContrasenaService service;

  public RecuperacionContrasenaController(RecuperacionContrasenaService service) {
    this.service = service;
  }

  @Operation(
      summary = "Solicita un enlace para restablecer la contraseña",
      description = "Responde siempre 202, exista o no el correo (no revela cuentas registradas).")
  @ApiResponses({
      @ApiResponse(responseCode = "202", description = "Solicitud recibida"),
      @ApiResponse(responseCode = "429", description = "DEMASIADAS_SOLICITUDES")
  })
  @PostMapping("/recuperar-contrasena")
  public ResponseEntity<Void> solicitar(
      @Valid @RequestBody RecuperacionDtos.RecuperarContrasenaRequest req,
      HttpServletRequest request) {
    // The service result is never read, so the reply is 202 whether or not the email matches an
    // account; only an exception from the service changes the status.
    service.solicitar(req.email(), ContextoCliente.desde(request));
    return ResponseEntity.accepted().build();
  }

  @Operation(
      summary = "Dice si el enlace de restablecer/crear contraseña sirve, sin consumirlo",
      description = "crear=true si la cuenta aún no tiene contraseña (cuenta de Google).")
  @PostMapping("/estado-enlace-contrasena")
  public RecuperacionDtos.EstadoEnlaceResponse estadoEnlace(
      @Valid @RequestBody RecuperacionDtos.EstadoEnlaceRequest req) {
    // Returned as the body with status 200; checking the token here does not consume it, so
    // restablecer can still use it afterwards.
    return service.estadoEnlace(req.token());
  }

  @Operation(summary = "Restablece la contraseña con el token del enlace y cierra todas las sesiones")
  @ApiResponses({
      @ApiResponse(responseCode = "204", description = "Contraseña cambiada"),
      @ApiResponse(responseCode = "400", description = "VALIDACION o ENLACE_RECUPERACION_INVALIDO")
  })
  @PostMapping("/restablecer-contrasena")
  public ResponseEntity<Void> restablecer(
      @Valid @RequestBody RecuperacionDtos.RestablecerContrasenaRequest req) {
    // The token and new password have already passed @NotBlank, @Size and @ContrasenaSegura by the
    // time this line runs.
    service.restablecer(req.token(), req.contrasenaNueva());
    return ResponseEntity.noContent().build();
  }

  @Operation(
      summary = "Envía a mi correo un enlace para crear mi contraseña (cuenta de Google)",
      description = "Solo para cuentas sin contraseña. El enlace es el mismo de restablecer.")
  @SecurityRequirement(name = "Bearer")
  @ApiResponses({
      @ApiResponse(responseCode = "202", description = "Enlace enviado"),
      @ApiResponse(responseCode = "422", description = "CUENTA_CON_CONTRASENA"),
      @ApiResponse(responseCode = "429", description = "DEMASIADAS_SOLICITUDES")
  })
  @PostMapping("/crear-contrasena")
  public ResponseEntity<Void> crearContrasena(
      @AuthenticationPrincipal UsuarioAutenticado usuario, HttpServletRequest request) {
    // The account id comes from the authenticated principal and not from the request, so a caller
    // can only ask for a link for its own account.
    service.solicitarCreacion(usuario.cuentaId(), ContextoCliente.desde(request));
    return ResponseEntity.accepted().build();
  }
}
