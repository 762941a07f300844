/*
 * Exposes the signed-in user's own account over HTTP: deleting the account, accepting the terms,
 * changing the password, and reading or saving preferences. Every handler takes the account id
 * from the authenticated principal, never from the body, so a caller can only act on their own
 * account. Each handler validates the request record, hands off to one service and turns the
 * result into a 204 or a body. Deletion is the only path that also touches the refresh transport,
 * and it does so only after the service returned without throwing.
 */
package com.welvitia.security.cuenta;

import com.welvitia.security.auth.TransporteRefresh;
import com.welvitia.security.cuenta.dto.CuentaDtos;
import com.welvitia.security.jwt.UsuarioAutenticado;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import org.springframework.http.ResponseEntity;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** "Mi cuenta": términos, contraseña, preferencias y eliminación de la cuenta. */
@Tag(name = "Mi cuenta")
@SecurityRequirement(name = "Bearer")
@RestController
@RequestMapping("/api/v1/cuenta")
public class CuentaController {

    private final CuentaService cuentaService;
    private final TerminosService terminos;
    private final EliminacionCuentaService eliminacion;
    /**
     * Used only by the deletion endpoint, to drop the refresh credential from the response.
     */
    private final TransporteRefresh transporte;

    public CuentaController(CuentaService cuentaService,
                     TerminosService terminos, EliminacionCuentaService eliminacion,
                     TransporteRefresh transporte) {
        this.cuentaService = cuentaService;
        this.terminos = terminos;
        this.eliminacion = eliminacion;
        this.transporte = transporte;
    }

    @Operation(summary = "Elimina mi cuenta", description = """
            Sale de todos los negocios, cierra todas las sesiones y borra correo, \
            contraseña, Google, teléfono y documento; el nombre se conserva en el \
            historial. Confirma con la contraseña o, si entra solo con Google, con \
            googleIdToken (ID token recién emitido). No aplica al dueño de un negocio.""")
    @io.swagger.v3.oas.annotations.responses.ApiResponses({
            @io.swagger.v3.oas.annotations.responses.ApiResponse(
                    responseCode = "204", description = "Cuenta eliminada"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(
                    responseCode = "422",
                    description = "CONFIRMACION_INCORRECTA, CUENTA_CON_NEGOCIOS o VALIDACION")})
    @PostMapping("/eliminar")
    public ResponseEntity<Void> eliminar(@AuthenticationPrincipal UsuarioAutenticado usuario,
                                         @Valid @RequestBody EliminarCuentaRequest req,
                                         HttpServletRequest request) {
        // Runs before the response is prepared, so a wrong confirmation, an owned business or a
        // SuperAdmin account throws here and the refresh credential is left untouched.
        eliminacion.eliminar(usuario.cuentaId(), req.confirmacion(), req.googleIdToken());
        // The builder stays unbuilt so that olvidar can add to it; anything it adds after build()
        // would not reach the client.
        var respuesta = ResponseEntity.noContent();
        transporte.olvidar(respuesta, request);
        return respuesta.build();
    }

    public record EliminarCuentaRequest(@Size(max = 200) String confirmacion,
                                        @Size(max = 8192) String googleIdToken) {
    }

    // ---- Términos y condiciones ----

    @Operation(summary = "Acepta la versión vigente de los términos",
            description = "La pide la app al dueño cuando publicamos una versión nueva.")
    @io.swagger.v3.oas.annotations.responses.ApiResponses({
            @io.swagger.v3.oas.annotations.responses.ApiResponse(
                    responseCode = "204", description = "Aceptación guardada"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(
                    responseCode = "409", description = "TERMINOS_DESACTUALIZADOS")})
    @PostMapping("/terminos")
    public ResponseEntity<Void> aceptarTerminos(@AuthenticationPrincipal UsuarioAutenticado usuario,
                                                @Valid @RequestBody AceptarTerminosRequest req) {
        // The version is forwarded exactly as sent; checking it against the current one is left to
        // TerminosService, which the annotation ties to a 409.
        terminos.aceptar(usuario.cuentaId(), req.version());
        return ResponseEntity.noContent().build();
    }

    public record AceptarTerminosRequest(@NotBlank
                                         @Size(max = 20) String version) {
    }

    @Operation(summary = "Cambia mi contraseña y cierra mis otras sesiones")
    @io.swagger.v3.oas.annotations.responses.ApiResponses({
            @io.swagger.v3.oas.annotations.responses.ApiResponse(
                    responseCode = "204", description = "Contraseña cambiada"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(
                    responseCode = "400", description = "VALIDACION (política de contraseñas)"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(
                    responseCode = "422",
                    description = "CONTRASENA_ACTUAL_INCORRECTA o CUENTA_SIN_CONTRASENA")})
    @PatchMapping("/contrasena")
    public ResponseEntity<Void> cambiarContrasena(@AuthenticationPrincipal UsuarioAutenticado usuario,
                                                  @Valid @RequestBody CuentaDtos.CambiarContrasenaRequest req) {
        // The current session id goes along with the account id so the service can tell this
        // session apart from the others it closes.
        cuentaService.cambiarContrasena(usuario.cuentaId(), usuario.sesionId(), req);
        return ResponseEntity.noContent().build();
    }

    // ---- Preferencias ----

    @Operation(summary = "Mis preferencias",
            description = "Las que están guardadas: así otro dispositivo adopta lo que se "
                    + "cambió en este (la app las pide en cada sincronización).")
    @GetMapping("/preferencias")
    public CuentaDtos.PreferenciasResponse preferencias(
            @AuthenticationPrincipal UsuarioAutenticado usuario) {
        return cuentaService.preferencias(usuario.cuentaId());
    }

    @Operation(summary = "Guarda mis preferencias",
            description = "Solo las que cambian (al menos una). enterSiguienteCampo: "
                    + "Enter pasa al siguiente campo en vez de enviar. nombreUnCampo: en "
                    + "Pedido nuevo, nombre y apellido del cliente en un solo campo. "
                    + "enterCrearImprimir: con Enter, el pedido nuevo termina en Crear e "
                    + "imprimir.")
    @PatchMapping("/preferencias")
    public CuentaDtos.PreferenciasResponse guardarPreferencias(
            @AuthenticationPrincipal UsuarioAutenticado usuario,
            @Valid @RequestBody CuentaDtos.PreferenciasRequest req) {
        // Answers with the same shape as the GET, so the client can take the reply as its new
        // saved state.
        return cuentaService.guardarPreferencias(usuario.cuentaId(), req);
    }
}
