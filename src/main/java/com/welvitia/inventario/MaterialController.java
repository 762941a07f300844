/*
 * Exposes the material inventory over HTTP under /api/v1/materiales, turning each request into one
 * MaterialService call and wrapping paged results with PaginaResponse.de. Access is checked in two
 * layers: the class-level rule admits only the EMPLEADO and ADMINISTRADOR roles, then each write
 * adds a permission check, either in @PreAuthorize through the permisos bean or, for movements, in
 * code once the body's type is known. Edits carry an optimistic-locking version from If-Match, and
 * movements carry an Idempotency-Key so that a retried request is not applied twice.
 */
package com.welvitia.inventario;

import com.welvitia.common.web.Idempotencia;
import com.welvitia.common.web.IfMatch;
import com.welvitia.common.web.PaginaResponse;
import com.welvitia.inventario.domain.TipoMovimientoMaterial;
import com.welvitia.inventario.dto.MaterialDtos;
import com.welvitia.security.acceso.Permiso;
import com.welvitia.security.acceso.VerificadorPermisos;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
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
 * This role check applies to every endpoint, including mover, which has no method-level
 * annotation.
 */
@Tag(name = "Inventario")
@SecurityRequirement(name = "Bearer")
@RestController
@RequestMapping("/api/v1/materiales")
@PreAuthorize("hasAnyRole('EMPLEADO', 'ADMINISTRADOR')")
public class MaterialController {

    /**
     * Holds all inventory logic; the controller does nothing beyond permission checks and header
     * parsing.
     */
    private final MaterialService service;
    /**
     * Used directly only by mover, where the required permission depends on the request body and
     * so cannot be fixed in an annotation.
     */
    private final VerificadorPermisos permisos;

    public MaterialController(MaterialService service, VerificadorPermisos permisos) {
        this.service = service;
        this.permisos = permisos;
    }

    @Operation(summary = "Lista los materiales (paginado y filtrable)",
            description = "Filtros opcionales: buscar (nombre), estado (ACTIVOS por defecto, " +
                    "INACTIVOS, TODOS), stockBajo=true (cantidad en el stock mínimo o por debajo). " +
                    "Ordenable por: nombre, cantidad, stockMinimo, actualizadoEn.")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Página de materiales"),
            @ApiResponse(responseCode = "400", description = "ORDENAMIENTO_NO_PERMITIDO")
    })
    @GetMapping
    public PaginaResponse<MaterialDtos.MaterialResponse> listar(
            @RequestParam(required = false) String buscar,
            @RequestParam(defaultValue = "ACTIVOS") EstadoMaterial estado,
            @RequestParam(defaultValue = "false") boolean stockBajo,
            Pageable pageable) {
        // Sort fields outside the service's allowed list are rejected there, producing the
        // documented 400; estado defaults to ACTIVOS, so inactive materials stay hidden unless
        // asked for.
        return PaginaResponse.de(service.listar(buscar, estado, stockBajo, pageable));
    }

    @Operation(summary = "Obtiene un material")
    @ApiResponse(responseCode = "404", description = "MATERIAL_NO_ENCONTRADO")
    @GetMapping("/{id}")
    public MaterialDtos.MaterialResponse obtener(@PathVariable UUID id) {
        // An unknown id ends in MATERIAL_NO_ENCONTRADO, raised by the service.
        return service.obtener(id);
    }

    @Operation(summary = "Crea un material",
            description = "Nombre único en el negocio. cantidadInicial (opcional) queda como la " +
                    "primera entrada del historial.")
    @ApiResponses({
            @ApiResponse(responseCode = "201", description = "Material creado"),
            @ApiResponse(responseCode = "403", description = "SIN_PERMISO (falta GESTIONAR_INVENTARIO)"),
            @ApiResponse(responseCode = "409", description = "MATERIAL_DUPLICADO")
    })
    @PostMapping
    @PreAuthorize("@permisos.tiene('CREAR_MATERIALES')")
    public ResponseEntity<MaterialDtos.MaterialResponse> crear(
            @Valid @RequestBody MaterialDtos.CrearMaterialRequest req) {
        // Returns 201 with the created material in the body; no Location header is set.
        return ResponseEntity.status(HttpStatus.CREATED).body(service.crear(req));
    }

    @Operation(summary = "Edita nombre, unidad y stock mínimo",
            description = "Exige If-Match con la versión. La cantidad solo cambia con movimientos.")
    @ApiResponse(responseCode = "409", description = "CONFLICTO_CONCURRENCIA o MATERIAL_DUPLICADO")
    @PutMapping("/{id}")
    @PreAuthorize("@permisos.tiene('EDITAR_MATERIALES')")
    public MaterialDtos.MaterialResponse actualizar(
            @PathVariable UUID id,
            @RequestHeader(value = "If-Match", required = false) String ifMatch,
            @Valid @RequestBody MaterialDtos.ActualizarMaterialRequest req) {
        // The header is optional to Spring, so IfMatch.version alone decides how the raw value
        // becomes the version that the service compares with the stored one.
        return service.actualizar(id, IfMatch.version(ifMatch), req);
    }

    @Operation(summary = "Desactiva un material (no se borra; conserva su historial)")
    @PatchMapping("/{id}/desactivar")
    @PreAuthorize("@permisos.tiene('DESACTIVAR_MATERIALES')")
    public MaterialDtos.MaterialResponse desactivar(@PathVariable UUID id) {
        // Both state endpoints share DESACTIVAR_MATERIALES; repeating one on a material already in
        // that state still returns it with 200.
        return service.desactivar(id);
    }

    @Operation(summary = "Reactiva un material")
    @PatchMapping("/{id}/reactivar")
    @PreAuthorize("@permisos.tiene('DESACTIVAR_MATERIALES')")
    public MaterialDtos.MaterialResponse reactivar(@PathVariable UUID id) {
        return service.reactivar(id);
    }

    @Operation(summary = "Registra una entrada o una salida",
            description = "Exige Idempotency-Key (un UUID por operación). Devuelve el material con su " +
                    "cantidad nueva.")
    @ApiResponses({
            @ApiResponse(responseCode = "201", description = "Movimiento registrado"),
            @ApiResponse(responseCode = "422", description = "STOCK_INSUFICIENTE (la salida lo " +
                    "dejaría en negativo) o MATERIAL_INACTIVO")
    })
    @PostMapping("/{id}/movimientos")
    public ResponseEntity<MaterialDtos.MaterialResponse> mover(
            @PathVariable UUID id,
            @RequestHeader(value = "Idempotency-Key", required = false) String clave,
            @Valid @RequestBody MaterialDtos.RegistrarMovimientoRequest req) {
        // Entradas y salidas se autorizan con permisos separados.
        permisos.exigir(req.tipo() == TipoMovimientoMaterial.ENTRADA
                ? Permiso.REGISTRAR_ENTRADAS
                : Permiso.REGISTRAR_SALIDAS);
        // The service returns the material even on a retry with an already used key, so the client
        // sees 201 and the current quantity either way.
        return ResponseEntity.status(HttpStatus.CREATED)
                .body(service.mover(id, req, Idempotencia.clave(clave)));
    }

    @Operation(summary = "Historial de entradas y salidas (paginado, lo más reciente primero)")
    @GetMapping("/{id}/movimientos")
    public PaginaResponse<MaterialDtos.MovimientoMaterialResponse> historial(
            @PathVariable UUID id, Pageable pageable) {
        // Order is fixed newest-first by the service, which rejects any sort parameter; an unknown
        // id gives 404 before paging.
        return PaginaResponse.de(service.historial(id, pageable));
    }
}
