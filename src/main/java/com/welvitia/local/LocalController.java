/*
 * Exposes the Local edition's activation and license endpoints under /api/v1/local, and Spring
 * registers it only when welvitia.edicion is LOCAL. Each handler validates its body with @Valid and
 * passes it to one collaborator. ActivacionLocalService handles state, key checks, activation, key
 * replacement, contract acceptance and password recovery, and LicenciaLocalEnEquipo handles the
 * license release. Only activation works with the HTTP response itself, because it starts a
 * session: the refresh token goes through TransporteRefresh and the session data goes in the body.
 * The handlers share no state beyond the three injected beans.
 */
package com.welvitia.local;

import com.welvitia.local.dto.LocalDtos;
import com.welvitia.security.auth.AuthService;
import com.welvitia.security.auth.TransporteRefresh;
import com.welvitia.security.auth.dto.AuthDtos;
import com.welvitia.security.sesion.ContextoCliente;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Activación de WelviTia Local, llaves reemitidas, aceptación del contrato,
 * liberación de la licencia y recuperación de la contraseña con la llave.
 * Solo existe en la edición Local ({@code welvitia.edicion=LOCAL}).
 */
@Tag(name = "WelviTia Local")
@RestController
@RequestMapping("/api/v1/local")
@ConditionalOnProperty(name = "welvitia.edicion", havingValue = "LOCAL")
public class LocalController {

    /**
     * Handles every operation in this controller except the license release, which goes to the
     * separate bean in liberacion.
     */
    private final ActivacionLocalService service;
    /**
     * Decides how the refresh token from activation reaches the client; only activar uses it.
     */
    private final TransporteRefresh transporte;
    private final LicenciaLocalEnEquipo liberacion;

    public LocalController(ActivacionLocalService service, TransporteRefresh transporte,
                           LicenciaLocalEnEquipo liberacion) {
        this.service = service;
        this.transporte = transporte;
        this.liberacion = liberacion;
    }

    /**
     * Read-only report; OTRO_EQUIPO in the description is the state in which a reissued key has to
     * be entered.
     */
    @Operation(summary = "Edición, estado de la activación y código de este equipo",
            description = "estado: SIN_ACTIVAR, ACTIVADO u OTRO_EQUIPO (hay que ingresar la llave reemitida).")
    @GetMapping("/estado")
    public LocalDtos.EstadoLocalResponse estado() {
        return service.estado();
    }

    @Operation(summary = "Activa WelviTia Local con la llave y crea el administrador dueño",
            description = "Crea el negocio con el nombre de la llave y entra directo.")
    @ApiResponses({
            @ApiResponse(responseCode = "201", description = "Activado; sesión iniciada"),
            @ApiResponse(responseCode = "409", description = "EQUIPO_YA_ACTIVADO o CORREO_EN_USO"),
            @ApiResponse(responseCode = "422", description = "LLAVE_INVALIDA o LLAVE_OTRO_EQUIPO")
    })
    @PostMapping("/activacion")
    public ResponseEntity<AuthDtos.SesionResponse> activar(
            @Valid @RequestBody LocalDtos.ActivarRequest req, HttpServletRequest request) {
        // The client context is built from the raw servlet request so the service gets the
        // caller's details along with the activation data.
        AuthService.SesionEmitida emitida =
                service.activar(req, ContextoCliente.desde(request));
        // The builder is kept in a variable instead of being finished at once, because the refresh
        // token has to be attached before the body turns it into a ResponseEntity.
        var respuesta = ResponseEntity.status(HttpStatus.CREATED);
        // Has to run before body(), since body() returns the finished entity and anything added to
        // the builder afterwards would not be sent.
        transporte.entregar(respuesta, request, emitida.refreshToken());
        // Only the session response goes in the JSON body; the refresh token was handed to the
        // transport on the line above.
        return respuesta.body(emitida.respuesta());
    }

    @Operation(summary = "Revisa la llave antes de activar (paso 1)",
            description = "Firma, código de este equipo y versión, sin activar nada: la app lo dice en el campo de la llave antes de pasar al paso 2.")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "La llave sirve en este equipo: el nombre y apellido del dueño"),
            @ApiResponse(responseCode = "422", description = "LLAVE_INVALIDA, LLAVE_OTRO_EQUIPO o LLAVE_REVISION_VENCIDA")
    })
    @PostMapping("/activacion/llave")
    public LocalDtos.DuenoLicenciaResponse revisarLlave(
            @Valid @RequestBody LocalDtos.LlaveRequest req) {
        // Step 1 of activation: checks the key without activating anything and returns the owner's
        // name, so the app can show it before step 2 calls activar.
        return service.duenoDeLaLicencia(req.llave());
    }

    @Operation(summary = "Registra una llave reemitida para esta misma licencia",
            description = "Otro código de equipo (Windows reinstalado) o una llave más reciente.")
    @ApiResponse(responseCode = "422", description =
            "LLAVE_INVALIDA, LLAVE_OTRO_EQUIPO, LLAVE_OTRA_LICENCIA, LLAVE_OTRO_NEGOCIO, LLAVE_ANTERIOR o EQUIPO_SIN_ACTIVAR")
    @PostMapping("/llave")
    public LocalDtos.EstadoLocalResponse llave(@Valid @RequestBody LocalDtos.LlaveRequest req) {
        // Answers with the updated state after the reissued key is registered, so the client does
        // not need a separate call to estado.
        return service.reemplazarLlave(req.llave());
    }

    @Operation(summary = "El dueño acepta una versión nueva del contrato de licencia",
            description = "Con su sesión. La trae una actualización de la app; si no la acepta, conserva la anterior.")
    @ApiResponse(responseCode = "403", description = "SOLO_EL_DUENO")
    @PostMapping("/contrato")
    public LocalDtos.EstadoLocalResponse contrato(
            @Valid @RequestBody LocalDtos.ContratoRequest req) {
        // Only the version string from the request is passed on, and, as with llave, the answer is
        // the updated state.
        return service.aceptarContrato(req.version());
    }

    @Operation(summary = "El dueño libera la licencia (cambio de equipo) y borra la información",
            description = "Con su sesión, la llave original y el nombre del negocio. Necesita internet. Después hay que reiniciar el servidor.")
    @ApiResponses({
            @ApiResponse(responseCode = "403", description = "SOLO_EL_DUENO"),
            @ApiResponse(responseCode = "422", description =
                    "LLAVE_INCORRECTA, LICENCIA_SIN_INTERNET o LICENCIA_EN_OTRO_EQUIPO")
    })
    @PostMapping("/liberacion")
    public LocalDtos.LiberadaResponse liberar(
            @Valid @RequestBody LocalDtos.LiberarRequest req) {
        // The whole release, including the original key and the business name from the request, is
        // delegated to LicenciaLocalEnEquipo.
        return liberacion.liberar(req);
    }

    @Operation(summary = "El administrador cambia su contraseña olvidada con la llave de licencia",
            description = "Cierra todas sus sesiones.")
    @ApiResponses({
            @ApiResponse(responseCode = "204", description = "Contraseña cambiada"),
            @ApiResponse(responseCode = "422", description = "LLAVE_INCORRECTA o EQUIPO_SIN_ACTIVAR")
    })
    @PostMapping("/recuperar-contrasena")
    public ResponseEntity<Void> recuperarContrasena(
            @Valid @RequestBody LocalDtos.RecuperarContrasenaRequest req) {
        // Nothing comes back from the service, so success is an empty 204 and failures reach the
        // client as the errors listed above.
        service.recuperarContrasena(req);
        return ResponseEntity.noContent().build();
    }
}
