/*
 * Serves the caller's own business under /api/v1/negocio, and each endpoint delegates straight to
 * NegocioService. No endpoint takes a business id from the client. The class-level PreAuthorize
 * requires ADMINISTRADOR for every method that does not declare its own rule; estado and
 * guardarPreferencias declare their own. Request bodies are checked with @Valid before the service runs, so a constraint failure
 * ends the request before anything changes.
 */
package com.welvitia.tenant;

import com.welvitia.tenant.dto.NegocioDtos;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Tag and SecurityRequirement only shape the OpenAPI description; access is enforced by
 * PreAuthorize.
 */
@Tag(name = "Negocio")
@SecurityRequirement(name = "Bearer")
@RestController
@RequestMapping("/api/v1/negocio")
@PreAuthorize("hasRole('ADMINISTRADOR')")
public class NegocioController {

    private final NegocioService service;

    public NegocioController(NegocioService service) {
        this.service = service;
    }

    @Operation(summary = "Obtiene los datos de mi negocio")
    @GetMapping
    public NegocioDtos.NegocioResponse obtener() {
        return service.obtener();
    }

    @Operation(summary = "Estado del plan de mi negocio (todo el equipo)",
            description = "Plan, vencimiento (prueba o licencia), días que faltan, si está por vencer (7 días o menos) y si está en solo lectura (vencida).")
    @GetMapping("/estado")
    @PreAuthorize("hasAnyRole('EMPLEADO', 'ADMINISTRADOR')")
    public NegocioDtos.EstadoNegocioResponse estado() {
        return service.estado();
    }

    @Operation(summary = "Marca como visto el aviso de la última visita de soporte (admin)")
    @PostMapping("/soporte-visto")
    public ResponseEntity<Void> soporteVisto() {
        service.marcarSoporteVisto();
        // Nothing is returned, so the response is 204 No Content.
        return ResponseEntity.noContent().build();
    }

    @Operation(summary = "Carga el logo de los tickets",
            description = "PNG o JPG de hasta 2 MB, en base64. Se reduce al ancho del ticket. LOGO_INVALIDO si no es una imagen.")
    @PutMapping("/logo")
    public NegocioDtos.NegocioResponse guardarLogo(@Valid @RequestBody NegocioDtos.GuardarLogoRequest req) {
        // Only the base64 text is passed on; the response is the business data after the change.
        return service.guardarLogo(req.imagen());
    }

    @Operation(summary = "Quita el logo de los tickets")
    @DeleteMapping("/logo")
    public NegocioDtos.NegocioResponse quitarLogo() {
        return service.quitarLogo();
    }

    @Operation(summary = "Guarda las preferencias de mi negocio (todo el equipo)",
            description = "finalizadoAutomatico: a las 00:00 del día de entrega los pedidos en proceso pasan solos a Finalizado. Lo que no venga se conserva.")
    @PutMapping("/preferencias")
    @PreAuthorize("hasAnyRole('EMPLEADO', 'ADMINISTRADOR')")
    public NegocioDtos.NegocioResponse guardarPreferencias(
            @Valid @RequestBody NegocioDtos.PreferenciasNegocioRequest req) {
        // The description states that fields missing from the request keep their stored values, so
        // a partial body does not clear preferences.
        return service.guardarPreferencias(req);
    }

    @Operation(summary = "Actualiza los datos de mi negocio (nombre y datos del ticket)")
    @PatchMapping
    public NegocioDtos.NegocioResponse actualizar(
            @Valid @RequestBody NegocioDtos.ActualizarNegocioRequest req) {
        // The body is validated before the update, so a constraint failure leaves the business
        // unchanged.
        return service.actualizar(req);
    }
}
