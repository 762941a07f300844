/*
 * REST endpoints under /api/v1/notificaciones for the signed-in account: the bell of items not yet
 * dismissed, the filtered history, the unread count, the echo of the user's own action, and
 * marking or dismissing items. Each method only binds request data and delegates to
 * NotificacionService. No account or tenant id is read from the request, so this layer does not
 * choose which inbox is used. Writes answer 204 with no body, creation answers 201, and lists are
 * wrapped in PaginaResponse.
 */
package com.welvitia.notificaciones;

import com.welvitia.common.web.PaginaResponse;
import com.welvitia.notificaciones.dto.NotificacionDtos;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.time.LocalDate;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** Bandeja de notificaciones de la cuenta autenticada. */
@Tag(name = "Notificaciones")
@SecurityRequirement(name = "Bearer")
@RestController
@RequestMapping("/api/v1/notificaciones")
@ApiResponse(responseCode = "401", description = "NO_AUTENTICADO")
public class NotificacionController {

    private final NotificacionService service;

    public NotificacionController(NotificacionService service) { this.service = service; }

    @Operation(
            summary = "Mi campana: lo que no he quitado (lo más reciente primero, paginada)")
    @GetMapping
    public PaginaResponse<NotificacionDtos.NotificacionResponse> campana(Pageable pageable) {
        // Spring builds the Pageable from the page, size and sort query parameters, and
        // PaginaResponse.de adapts the returned Page to the paged response type.
        return PaginaResponse.de(service.campana(pageable));
    }

    @Operation(
            summary = "Mi historial de notificaciones (últimos 90 días, paginado y filtrable)",
            description = "Incluye las quitadas de la campana. Filtros opcionales: buscar (texto del aviso), tipo,"
                    + " leida (true/false), desde y hasta (yyyy-MM-dd).")
    @ApiResponse(responseCode = "400", description = "RANGO_FECHAS_INVALIDO")
    @GetMapping("/historial")
    public PaginaResponse<NotificacionDtos.NotificacionResponse> historial(
            @RequestParam(required = false) String buscar,
            @RequestParam(required = false) NotificacionDtos.TipoNotificacion tipo,
            @RequestParam(required = false) Boolean leida,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate desde,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate hasta,
            Pageable pageable) {
        // Every filter is optional, and a null filter is not applied. Dates bind as ISO
        // yyyy-MM-dd, so a malformed date fails binding before the service runs; the documented
        // RANGO_FECHAS_INVALIDO answer is not produced in this method.
        return PaginaResponse.de(service.historial(buscar, tipo, leida, desde, hasta, pageable));
    }

    @Operation(summary = "Cuántas notificaciones de la campana no he leído")
    @GetMapping("/no-leidas")
    public NotificacionDtos.NoLeidasResponse noLeidas() { return service.noLeidas(); }

    @Operation(summary = "Deja en mi campana el eco de algo que hice",
            description = "Llega sin leer (p. ej. \"Pedido #12-5 creado\"); se devuelve creada.")
    @ApiResponse(responseCode = "400", description = "VALIDACION")
    @PostMapping
    public ResponseEntity<NotificacionDtos.NotificacionResponse> crear(
            @Valid @RequestBody NotificacionDtos.CrearNotificacionRequest req) {
        // @Valid runs the request constraints first and yields the documented 400 VALIDACION. On
        // success the answer is 201 with the created item as its body and no Location header.
        return ResponseEntity.status(HttpStatus.CREATED).body(service.crearPropia(req));
    }

    @Operation(summary = "Marca una notificación como leída (idempotente)")
    @PostMapping("/{id}/leida")
    public ResponseEntity<Void> marcarLeida(@PathVariable UUID id) {
        // Any result of the service call is dropped: unless it throws, the answer is 204 both when
        // the item changes and when it was already read.
        service.marcarLeida(id);
        return ResponseEntity.noContent().build();
    }

    @Operation(summary = "Marca como leídas todas las de mi campana")
    @PostMapping("/leidas")
    public ResponseEntity<Void> marcarTodas() {
        // The answer is 204 even when nothing in the bell was unread.
        service.marcarTodas();
        return ResponseEntity.noContent().build();
    }

    @Operation(summary = "Quita una notificación de la campana (sigue en el historial)")
    @PostMapping("/{id}/archivar")
    public ResponseEntity<Void> archivar(@PathVariable UUID id) {
        // Removes the item from the bell only; it stays listed in historial.
        service.archivar(id);
        return ResponseEntity.noContent().build();
    }

    @Operation(summary = "Limpia la campana (todo sigue en el historial)")
    @PostMapping("/archivar")
    public ResponseEntity<Void> archivarTodas() {
        // Same as archivar, for every bell item at once; the history keeps them all.
        service.archivarTodas();
        return ResponseEntity.noContent().build();
    }
}
