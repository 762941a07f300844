/*
 * The sign-in endpoints under /api/v1/auth: login, Google, refresh and logout, sign-up with its
 * e-mail code, the pre-authenticated flows, my sessions and my businesses. Every endpoint that
 * opens a session hands the refresh token to TransporteRefresh (cookie, or X-Refresh-Token for the
 * native apps) and returns only the SesionResponse in the body. The business switch lives at
 * /cambiar-negocio, outside /negocios, which the demo keeps read-only.
 */
package com.welvitia.security.auth;

import com.welvitia.security.auth.dto.AuthDtos;
import com.welvitia.security.jwt.UsuarioAutenticado;
import com.welvitia.security.sesion.ContextoCliente;
import com.welvitia.security.sesion.SesionActivaResponse;
import com.welvitia.security.sesion.SesionService;
import com.welvitia.security.verificacion.dto.VerificacionDtos;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.util.List;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.CookieValue;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Autenticacion")
@RestController
@RequestMapping("/api/v1/auth")
public class AuthController {

  /**
   * AuthService does every sign-in, sign-up and business step; sesiones is used only by the three
   * "my sessions" endpoints; transporte reads and places the refresh token, so no handler here
   * puts it in a body or reads it from one.
   */
  private final AuthService service;
  private final SesionService sesiones;
  private final TransporteRefresh transporte;

  public AuthController(AuthService service, SesionService sesiones, TransporteRefresh transporte) {
    this.service = service;
    this.sesiones = sesiones;
    this.transporte = transporte;
  }

  @Operation(summary = "Inicia sesión con correo (o usuario) y contraseña",
      description = "Con un negocio en el que entrar responde la sesión; si no (negocios en "
          + "eliminación, o ninguno) responde un preauthToken para crear el primero, recuperar "
          + "uno o eliminar la cuenta. Un SuperAdmin entra a la plataforma (sin negocio).")
  @ApiResponses({
      // Two body types share this 200 because the handler returns ResponseEntity<Object> and
      // ingreso() fills it with either a SesionResponse or a PreautenticacionResponse; clients
      // tell them apart by the fields present.
      @ApiResponse(responseCode = "200", description = "SesionResponse o PreautenticacionResponse"),
      @ApiResponse(responseCode = "401", description = "SESION_INVALIDA"),
      @ApiResponse(responseCode = "403", description = "SIN_ACCESO_NEGOCIO (bloqueado o acceso desactivado)"),
      @ApiResponse(responseCode = "429", description = "DEMASIADAS_SOLICITUDES (límite o cuenta bloqueada)")
  })
  @PostMapping("/login")
  public ResponseEntity<Object> login(@Valid @RequestBody AuthDtos.LoginRequest req,
      HttpServletRequest request) {
    // ContextoCliente.desde(request) captures the caller's context, whose ip AuthService uses for
    // the rate-limit key; the Ingreso result then goes through ingreso(), which answers 200 in
    // both outcomes.
    return ingreso(service.login(req, ContextoCliente.desde(request)), request);
  }

  @Operation(summary = "Entra o se registra con el id token de Google",
      description = "Una cuenta nueva queda sin negocio: responde un preauthToken para crear el primero.")
  @ApiResponses({
      // Same two body types as login, for the same reason: the result goes through ingreso().
      @ApiResponse(responseCode = "200", description = "SesionResponse o PreautenticacionResponse"),
      @ApiResponse(responseCode = "401", description = "SESION_INVALIDA (token de Google no válido)"),
      @ApiResponse(responseCode = "409", description = "CORREO_EN_USO")
  })
  @PostMapping("/google")
  public ResponseEntity<Object> google(@Valid @RequestBody AuthDtos.GoogleRequest req,
      HttpServletRequest request) {
    // A Google account with no live access comes back from the service as a preautenticación, so
    // ingreso() hands out no refresh for it.
    return ingreso(service.google(req, ContextoCliente.desde(request)), request);
  }

  @Operation(summary = "Renueva el access token con el refresh token (cookie o X-Refresh-Token)")
  @ApiResponses({
      // The 200 carries the rotated refresh through transporte, so the client must keep the new
      // one in place of the one it sent.
      @ApiResponse(responseCode = "200", description = "Sesión renovada; el refresh rota"),
      @ApiResponse(responseCode = "401", description = "SESION_INVALIDA"),
      @ApiResponse(responseCode = "429", description = "DEMASIADAS_SOLICITUDES")
  })
  @PostMapping("/refresh")
  public ResponseEntity<AuthDtos.SesionResponse> refrescar(
      @CookieValue(name = CookieRefresh.NOMBRE, required = false) String cookie,
      HttpServletRequest request) {
    // The cookie is optional, so cookie may be null; transporte.recibir takes the refresh from the
    // request given that value, the service rotates it, and sesion() hands the new refresh back
    // with status 200.
    return sesion(HttpStatus.OK,
        service.refrescar(transporte.recibir(request, cookie), ContextoCliente.desde(request)),
        request);
  }

  @Operation(summary = "Cierra la sesión y borra la cookie del refresh")
  @PostMapping("/logout")
  public ResponseEntity<Void> salir(@AuthenticationPrincipal UsuarioAutenticado usuario,
      @CookieValue(name = CookieRefresh.NOMBRE, required = false) String cookie,
      HttpServletRequest request) {
    // Logout carries no @PreAuthorize, so usuario may be null when no access token comes;
    // AuthService.salir then closes only the session of the refresh token, if one arrives.
    service.salir(usuario, transporte.recibir(request, cookie));
    // olvidar receives the builder, not the built response, so it must run before build() for
    // whatever it adds to reach the 204.
    var respuesta = ResponseEntity.noContent();
    transporte.olvidar(respuesta, request);
    return respuesta.build();
  }

  // ---------------------------------------------------------------------
  // Registro
  // ---------------------------------------------------------------------

  @Operation(summary = "Registra una cuenta con su negocio; el código de verificación llega por correo")
  @ApiResponses({
      // 202 rather than 200 because the account stays pending until the e-mail code is checked; no
      // session or refresh exists yet.
      @ApiResponse(responseCode = "202", description = "Pendiente del código"),
      @ApiResponse(responseCode = "409", description = "CORREO_EN_USO o NOMBRE_NEGOCIO_EN_USO")
  })
  @PostMapping("/registrar-negocio")
  public ResponseEntity<AuthDtos.RegistroPendienteResponse> registrar(
      @Valid @RequestBody AuthDtos.RegistrarNegocioRequest req, HttpServletRequest request) {
    // Nothing goes through transporte here: the registration opens no session.
    return ResponseEntity.accepted().body(service.registrar(req, ContextoCliente.desde(request)));
  }

  @Operation(summary = "Verifica el correo con el código y entra al negocio registrado")
  @ApiResponses({
      // This is where a sign-up first gets a session and its refresh.
      @ApiResponse(responseCode = "200", description = "Correo verificado; sesión iniciada"),
      @ApiResponse(responseCode = "400", description = "VALIDACION (código incorrecto, vencido o sin intentos)"),
      @ApiResponse(responseCode = "409", description = "NOMBRE_NEGOCIO_EN_USO")
  })
  @PostMapping("/verificar-correo")
  public ResponseEntity<AuthDtos.SesionResponse> verificarCorreo(
      @Valid @RequestBody VerificacionDtos.VerificarCorreoRequest req, HttpServletRequest request) {
    // A correct code completes the registration and opens a session, so the result goes through
    // sesion() with 200, just like a password login.
    return sesion(HttpStatus.OK, service.verificarCorreo(req, ContextoCliente.desde(request)), request);
  }

  @Operation(summary = "Manda otro código de verificación",
      description = "Responde siempre 202, exista o no el registro.")
  @ApiResponses({
      // The 202 does not depend on whether the e-mail belongs to a pending account; only the rate
      // limit can change the answer, as a 429.
      @ApiResponse(responseCode = "202", description = "Solicitud recibida"),
      @ApiResponse(responseCode = "429", description = "DEMASIADAS_SOLICITUDES")
  })
  @PostMapping("/reenviar-codigo")
  public ResponseEntity<Void> reenviarCodigo(
      @Valid @RequestBody VerificacionDtos.ReenviarCodigoRequest req, HttpServletRequest request) {
    // The service's result is ignored: the same empty 202 goes back in every case where it does
    // not throw.
    service.reenviarCodigo(req, ContextoCliente.desde(request));
    return ResponseEntity.accepted().build();
  }

  // ---------------------------------------------------------------------
  // Con el token de preautenticación
  // ---------------------------------------------------------------------

  @Operation(summary = "Crea el primer negocio de una cuenta sin negocios (preauthToken)")
  @ApiResponses({
      // 201 because a business was created; the session is opened in it and its refresh handed out
      // through sesion().
      @ApiResponse(responseCode = "201", description = "Negocio creado; sesión iniciada"),
      @ApiResponse(responseCode = "401", description = "SESION_INVALIDA"),
      @ApiResponse(responseCode = "409", description = "NOMBRE_NEGOCIO_EN_USO"),
      @ApiResponse(responseCode = "422", description = "LIMITE_NEGOCIOS")
  })
  @PostMapping("/crear-primer-negocio")
  public ResponseEntity<AuthDtos.SesionResponse> crearPrimerNegocio(
      @Valid @RequestBody AuthDtos.CrearPrimerNegocioRequest req, HttpServletRequest request) {
    // The preauthToken travels in the request body, not as a Bearer header, so this endpoint needs
    // no prior session.
    return sesion(HttpStatus.CREATED,
        service.crearPrimerNegocio(req, ContextoCliente.desde(request)), request);
  }

  @Operation(summary = "Recupera un negocio en eliminación que administro (preauthToken)")
  @ApiResponses({
      // 200, not 201: the business already existed and only its deletion is cancelled.
      @ApiResponse(responseCode = "200", description = "Eliminación cancelada; sesión iniciada"),
      @ApiResponse(responseCode = "401", description = "SESION_INVALIDA"),
      @ApiResponse(responseCode = "403", description = "SIN_ACCESO_NEGOCIO"),
      @ApiResponse(responseCode = "422", description = "SIN_DUENO (el dueño eliminó su cuenta: solo el soporte)")
  })
  @PostMapping("/recuperar-negocio")
  public ResponseEntity<AuthDtos.SesionResponse> recuperarNegocio(
      @Valid @RequestBody AuthDtos.RecuperarNegocioRequest req, HttpServletRequest request) {
    // Same path as crearPrimerNegocio: the service checks the preauthToken from the body and
    // sesion() hands out the refresh of the new session.
    return sesion(HttpStatus.OK,
        service.recuperarNegocio(req, ContextoCliente.desde(request)), request);
  }

  @Operation(summary = "Elimina mi cuenta desde un negocio en eliminación (preauthToken)")
  @ApiResponses({
      // The 204 carries no body; the client is left with nothing to sign in with.
      @ApiResponse(responseCode = "204", description = "Cuenta eliminada"),
      @ApiResponse(responseCode = "401", description = "SESION_INVALIDA"),
      @ApiResponse(responseCode = "403", description = "SIN_ACCESO_NEGOCIO"),
      @ApiResponse(responseCode = "422", description = "CONFIRMACION_INCORRECTA o CUENTA_CON_NEGOCIOS")
  })
  @PostMapping("/eliminar-cuenta")
  public ResponseEntity<Void> eliminarCuenta(
      @Valid @RequestBody AuthDtos.EliminarCuentaPreauthRequest req, HttpServletRequest request) {
    // No session is open on this path, yet olvidar still runs on the 204 so the client drops any
    // refresh it held.
    service.eliminarCuenta(req);
    var respuesta = ResponseEntity.noContent();
    transporte.olvidar(respuesta, request);
    return respuesta.build();
  }

  // ---------------------------------------------------------------------
  // Mis sesiones
  // ---------------------------------------------------------------------

  @Operation(summary = "Mis sesiones abiertas", description = "actual=true es la de este token.")
  @SecurityRequirement(name = "Bearer")
  @PreAuthorize("isAuthenticated()")
  @GetMapping("/sesiones")
  public List<SesionActivaResponse> sesiones(@AuthenticationPrincipal UsuarioAutenticado usuario) {
    // The current session id goes along so SesionService can mark which entry is this token's
    // (actual=true).
    return sesiones.activas(usuario.cuentaId(), usuario.sesionId());
  }

  @Operation(summary = "Cierra una de mis sesiones")
  @SecurityRequirement(name = "Bearer")
  @PreAuthorize("isAuthenticated()")
  @DeleteMapping("/sesiones/{id}")
  public ResponseEntity<Void> cerrarSesion(@AuthenticationPrincipal UsuarioAutenticado usuario,
      @PathVariable UUID id) {
    // The caller's account id travels with the path id, so the close is asked for within that
    // account rather than by session id alone.
    sesiones.cerrar(usuario.cuentaId(), id);
    return ResponseEntity.noContent().build();
  }

  @Operation(summary = "Cierra todas mis sesiones menos esta")
  @SecurityRequirement(name = "Bearer")
  @PreAuthorize("isAuthenticated()")
  @PostMapping("/sesiones/cerrar-otras")
  public ResponseEntity<Void> cerrarOtras(@AuthenticationPrincipal UsuarioAutenticado usuario) {
    // usuario.sesionId() is the session kept open; the rest of the account's sessions are asked to
    // close.
    sesiones.cerrarOtras(usuario.cuentaId(), usuario.sesionId());
    return ResponseEntity.noContent().build();
  }

  // ---------------------------------------------------------------------
  // Mis negocios
  // ---------------------------------------------------------------------

  @Operation(summary = "Los negocios en los que puedo entrar")
  @SecurityRequirement(name = "Bearer")
  @PreAuthorize("hasAnyRole('EMPLEADO', 'ADMINISTRADOR')")
  @GetMapping("/negocios")
  public List<AuthDtos.NegocioResumen> negocios(@AuthenticationPrincipal UsuarioAutenticado usuario) {
    // A platform session carries only the SUPER_ADMIN role, so it does not match the roles
    // required here.
    return service.misNegocios(usuario.cuentaId());
  }

  @Operation(summary = "Crea otro negocio propio y entra en él",
      description = "Dentro del máximo de negocios de la cuenta. Responde el token del negocio nuevo.")
  @ApiResponses({
      // There is no 401 here for a preauthToken: this path needs an access token with a business
      // role.
      @ApiResponse(responseCode = "201", description = "Negocio creado"),
      @ApiResponse(responseCode = "409", description = "NOMBRE_NEGOCIO_EN_USO"),
      @ApiResponse(responseCode = "422", description = "LIMITE_NEGOCIOS")
  })
  @SecurityRequirement(name = "Bearer")
  @PreAuthorize("hasAnyRole('EMPLEADO', 'ADMINISTRADOR')")
  @PostMapping("/negocios")
  public ResponseEntity<AuthDtos.SesionResponse> crearNegocio(
      @AuthenticationPrincipal UsuarioAutenticado usuario,
      @Valid @RequestBody AuthDtos.CrearNegocioRequest req) {
    // Unlike the other session-opening endpoints, no refresh is handed out: the service moves the
    // caller's current session to the new business, so the refresh the client holds stays the one
    // to use.
    return ResponseEntity.status(HttpStatus.CREATED).body(service.crearOtroNegocio(usuario, req));
  }

  @Operation(summary = "Cambia el negocio activo de mi sesión",
      description = "Responde un access token nuevo para ese negocio; el refresh no cambia.")
  @ApiResponses({
      // 403 when the account has no live access to the requested business; the session then stays
      // on its current business.
      @ApiResponse(responseCode = "200", description = "Negocio cambiado"),
      @ApiResponse(responseCode = "403", description = "SIN_ACCESO_NEGOCIO")
  })
  @SecurityRequirement(name = "Bearer")
  @PreAuthorize("hasAnyRole('EMPLEADO', 'ADMINISTRADOR')")
  @PostMapping("/cambiar-negocio")
  public AuthDtos.SesionResponse cambiarNegocio(@AuthenticationPrincipal UsuarioAutenticado usuario,
      @Valid @RequestBody AuthDtos.CambiarNegocioRequest req) {
    // Returned as a plain body with the default 200; the session id in the new access token is the
    // same as before.
    return service.cambiarNegocio(usuario, req.tenantId());
  }

  /**
   * A null sesion means the service chose pre-authentication: the body is then the
   * PreautenticacionResponse and nothing is given to transporte. Otherwise the refresh goes
   * through transporte and only the SesionResponse goes in the body.
   */
  private ResponseEntity<Object> ingreso(AuthService.Ingreso ingreso, HttpServletRequest request) {
    if (ingreso.sesion() == null) {
      return ResponseEntity.ok(ingreso.preautenticacion());
    }
    // The builder form ResponseEntity.ok() is needed instead of ok(body) so transporte can add to
    // it before body() completes the response.
    var respuesta = ResponseEntity.ok();
    transporte.entregar(respuesta, request, ingreso.sesion().refreshToken());
    return respuesta.body(ingreso.sesion().respuesta());
  }

  /**
   * For paths that always end in a session; the caller picks the status, 200 or 201.
   */
  private ResponseEntity<AuthDtos.SesionResponse> sesion(HttpStatus estado,
      AuthService.SesionEmitida emitida, HttpServletRequest request) {
    var respuesta = ResponseEntity.status(estado);
    transporte.entregar(respuesta, request, emitida.refreshToken());
    return respuesta.body(emitida.respuesta());
  }
}
