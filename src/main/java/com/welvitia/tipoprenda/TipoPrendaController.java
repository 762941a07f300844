/*
 * Exposes the garment-type catalogue of the current business over REST. Every handler is a thin
 * pass-through to TipoPrendaService, which does the lookup, uniqueness and version checks and
 * records activity. The controller only maps HTTP inputs and chooses status codes. Reads rely on
 * the class-level role rule, while each write declares its own permission expression, evaluated by
 * the permisos bean. Edits use optimistic locking: clients take the version from a response and
 * send it back in the If-Match header.
 */
package com.welvitia.tipoprenda;

import com.welvitia.common.web.IfMatch;
import com.welvitia.tipoprenda.dto.TipoPrendaDtos.GuardarTipoPrendaRequest;
import com.welvitia.tipoprenda.dto.TipoPrendaDtos.PrecioSugeridoResponse;
import com.welvitia.tipoprenda.dto.TipoPrendaDtos.TipoPrendaResponse;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The class-level rule asks for the EMPLEADO or ADMINISTRADOR role and governs the handlers that
 * declare no rule of their own, listar and precioSugerido.
 */
@Tag(name = "Tipos de prenda")
@SecurityRequirement(name = "Bearer")
@RestController
@RequestMapping("/api/v1/tipos-prenda")
@PreAuthorize("hasAnyRole('EMPLEADO', 'ADMINISTRADOR')")
public class TipoPrendaController {

    private final TipoPrendaService service;

    public TipoPrendaController(TipoPrendaService service) {
        this.service = service;
    }

    @Operation(summary = "Lista el catálogo del negocio",
            description = "Por defecto solo activos; todos=true incluye los desactivados (admin).")
    @GetMapping
    public List<TipoPrendaResponse> listar(@RequestParam(defaultValue = "false") boolean todos) {
        return service.listar(todos);
    }

    /**
     * Returns the stored base price with origin PRECIO_BASE, or a null price with origin NINGUNO
     * when the type has none; an unknown id gives a not-found error.
     */
    @Operation(summary = "Precio sugerido: el precio base del catálogo (si lo tiene)")
    @GetMapping("/{id}/precio-sugerido")
    public PrecioSugeridoResponse precioSugerido(@PathVariable UUID id) {
        return service.precioSugerido(id);
    }

    @Operation(summary = "Crea un tipo de prenda (nombre único en el negocio)")
    @PostMapping
    @PreAuthorize("@permisos.tiene('CREAR_CATALOGO')")
    public ResponseEntity<TipoPrendaResponse> crear(@Valid @RequestBody GuardarTipoPrendaRequest req) {
        // Answers 201 with the saved type, including its generated id and initial version.
        return ResponseEntity.status(HttpStatus.CREATED).body(service.crear(req));
    }

    @Operation(summary = "Renombra o cambia el precio base (exige If-Match con la versión)")
    @PutMapping("/{id}")
    @PreAuthorize("@permisos.tiene('EDITAR_CATALOGO')")
    public TipoPrendaResponse actualizar(@PathVariable UUID id,
                                         @RequestHeader(value = "If-Match", required = false) String ifMatch,
                                         @Valid @RequestBody GuardarTipoPrendaRequest req) {
        // The header is optional at binding time. IfMatch.version turns the raw text into the
        // number that the service hands to IfMatch.verificar before any field changes. The body
        // replaces the name, code and base price together.
        return service.actualizar(id, IfMatch.version(ifMatch), req);
    }

    @Operation(summary = "Desactiva un tipo (no se ofrece en pedidos nuevos; no se borra)")
    @PatchMapping("/{id}/desactivar")
    @PreAuthorize("@permisos.tiene('DESACTIVAR_CATALOGO')")
    public TipoPrendaResponse desactivar(@PathVariable UUID id) {
        // desactivar, reactivar and eliminar all share the DESACTIVAR_CATALOGO permission.
        return service.desactivar(id);
    }

    @Operation(summary = "Reactiva un tipo de prenda")
    @PatchMapping("/{id}/reactivar")
    @PreAuthorize("@permisos.tiene('DESACTIVAR_CATALOGO')")
    public TipoPrendaResponse reactivar(@PathVariable UUID id) {
        return service.reactivar(id);
    }

    @Operation(summary = "Elimina un tipo de prenda que nunca se usó en un pedido",
            description = "TIPO_PRENDA_EN_USO (409) si ya se usó: entonces solo se puede desactivar.")
    @DeleteMapping("/{id}")
    @PreAuthorize("@permisos.tiene('DESACTIVAR_CATALOGO')")
    public ResponseEntity<Void> eliminar(@PathVariable UUID id) {
        service.eliminar(id);
        // A successful deletion answers 204 with no body; a type already used in orders fails in
        // the service with TIPO_PRENDA_EN_USO instead.
        return ResponseEntity.noContent().build();
    }
}
