/*
 * Exposes the abbreviation endpoints under /api/v1/abreviaturas and hands every request to
 * AbreviaturaService, keeping only HTTP status handling here. Every method needs the EMPLEADO or
 * ADMINISTRADOR role from the class rule. Each write also needs its own permission, checked
 * through the permisos bean. Request bodies are validated against GuardarAbreviaturaRequest before
 * the service sees them.
 */
package com.welvitia.abreviaturas;

import com.welvitia.abreviaturas.dto.AbreviaturaDtos.AbreviaturaResponse;
import com.welvitia.abreviaturas.dto.AbreviaturaDtos.GuardarAbreviaturaRequest;
import com.welvitia.common.web.IfMatch;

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
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Abreviaturas")
@SecurityRequirement(name = "Bearer")
@RestController @RequestMapping("/api/v1/abreviaturas")
@PreAuthorize("hasAnyRole('EMPLEADO', 'ADMINISTRADOR')")
public class AbreviaturaController {

    private final AbreviaturaService service;
    public AbreviaturaController(AbreviaturaService service) { this.service = service; }

    @Operation(summary = "Lista las abreviaturas del negocio (por clave)")
    @GetMapping
    public List<AbreviaturaResponse> listar() { return service.listar(); }

    @Operation(summary = "Crea una abreviatura",
            description = "ABREVIATURA_DUPLICADA (409) si la clave ya existe (sin distinguir mayúsculas).")
    @PostMapping @PreAuthorize("@permisos.tiene('CREAR_ABREVIATURAS')")
    public ResponseEntity<AbreviaturaResponse> crear(@Valid @RequestBody GuardarAbreviaturaRequest req) {
        // Answers 201 with the stored abbreviation, including the version that a later update must
        // send back.
        return ResponseEntity.status(HttpStatus.CREATED).body(service.crear(req));
    }

    @Operation(summary = "Cambia la clave o el valor (exige If-Match con la versión)")
    @PutMapping("/{id}") @PreAuthorize("@permisos.tiene('EDITAR_ABREVIATURAS')")
    public AbreviaturaResponse actualizar(@PathVariable UUID id,
            @RequestHeader(value = "If-Match", required = false) String ifMatch,
            @Valid @RequestBody GuardarAbreviaturaRequest req) {
        // The version read from the header is checked by the service against the stored one before
        // anything is modified.
        return service.actualizar(id, IfMatch.version(ifMatch), req);
    }

    @Operation(summary = "Elimina una abreviatura")
    @DeleteMapping("/{id}") @PreAuthorize("@permisos.tiene('ELIMINAR_ABREVIATURAS')")
    public ResponseEntity<Void> eliminar(@PathVariable UUID id) {
        // Throws ABREVIATURA_NO_ENCONTRADA from the service for an unknown id; otherwise the
        // answer is 204 with no body.
        service.eliminar(id);
        return ResponseEntity.noContent().build();
    }
}
