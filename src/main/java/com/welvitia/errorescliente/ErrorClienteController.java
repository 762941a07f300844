/*
 * Exposes one authenticated POST endpoint that takes a browser error report and validates its
 * body. It then passes the report to ErrorClienteService along with the caller's account and
 * tenant ids from the authenticated principal.
 */
package com.welvitia.errorescliente;

import com.welvitia.errorescliente.dto.ErrorClienteDtos;
import com.welvitia.security.jwt.UsuarioAutenticado;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import org.springframework.http.ResponseEntity;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Recibe los errores que ocurren en el navegador de los clientes y los deja en el log del
 * servidor. No persiste nada en la base de datos.
 */
@Tag(name = "Errores del navegador")
@SecurityRequirement(name = "Bearer")
@RestController
@RequestMapping("/api/v1/errores-cliente")
public class ErrorClienteController {

    private final ErrorClienteService service;

    public ErrorClienteController(ErrorClienteService service) {
        this.service = service;
    }

    @Operation(summary = "Reporta un error ocurrido en el navegador",
            description = "Solo queda en el log del servidor, con la cuenta y el negocio. Máximo 20 por minuto por cuenta.")
    @ApiResponses({
            // The 204 has no body. A 400 comes from @Valid rejecting the request record, and a 429
            // matches the per-account limit the service checks.
            @ApiResponse(responseCode = "204", description = "Error registrado"),
            @ApiResponse(responseCode = "400", description = "VALIDACION"),
            @ApiResponse(responseCode = "429", description = "DEMASIADAS_SOLICITUDES")
    })
    @PostMapping
    public ResponseEntity<Void> reportar(@AuthenticationPrincipal UsuarioAutenticado usuario,
                                         @Valid @RequestBody ErrorClienteDtos.ReportarErrorRequest req) {
        // The service keys its limit on the account id alone, so one account shares the
        // 20-per-minute budget across every tenant. tenantId may be null and is then logged as a
        // dash.
        service.reportar(usuario.cuentaId(), usuario.tenantId(), req);
        // Nothing is returned because the report only produces a log line. An exception from the
        // service, such as the rate-limit one, means this response is never built.
        return ResponseEntity.noContent().build();
    }
}
