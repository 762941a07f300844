/*
 * Exposes the workshop's expense endpoints under /api/v1/gastos and hands each request to
 * GastoService after the permission checks. The class-level @PreAuthorize asks for VER_GASTOS on
 * every endpoint without its own annotation. corregir, eliminar and restaurar carry a method-level
 * @PreAuthorize, which takes the place of the class-level one. crear adds a check in code because
 * its permission depends on the request body. Creation and correction pass the raw Idempotency-Key
 * and If-Match header values to Idempotencia.clave and IfMatch.version before the service is
 * called.
 */
package com.welvitia.gastos;

import com.welvitia.common.web.Idempotencia;
import com.welvitia.common.web.IfMatch;
import com.welvitia.gastos.domain.TipoGasto;
import com.welvitia.gastos.dto.GastoDtos;
import com.welvitia.pedidos.domain.MetodoPago;
import com.welvitia.security.acceso.Permiso;
import com.welvitia.security.acceso.VerificadorPermisos;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.format.annotation.DateTimeFormat;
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** Endpoints de los gastos del taller. */
@Tag(name = "Gastos")
@SecurityRequirement(name = "Bearer")
@RestController
@RequestMapping("/api/v1/gastos")
@PreAuthorize("@permisos.tiene('VER_GASTOS')")
public class GastoController {

    private final GastoService service;
    /**
     * Used only for the check in crear, where the permission needed is known only once the body is
     * read.
     */
    private final VerificadorPermisos permisos;

    public GastoController(GastoService service, VerificadorPermisos permisos) {
        this.service = service;
        this.permisos = permisos;
    }

    /**
     * Idempotency-Key is marked optional to Spring, so a missing header reaches Idempotencia.clave
     * as null instead of failing at binding. Because the class-level VER_GASTOS check also applies
     * here, a caller needs that permission plus the one chosen from the body.
     */
    @Operation(summary = "Registra un gasto",
            description = "Exige Idempotency-Key (un UUID por operación). Sin fecha = hoy (hora de Colombia).")
    @PostMapping
    public ResponseEntity<GastoDtos.GastoResponse> crear(
            @RequestHeader(value = "Idempotency-Key", required = false) String clave,
            @Valid @RequestBody GastoDtos.GuardarGastoRequest req) {
        // Un pago a persona exige PAGAR_EQUIPO; el resto de los gastos, REGISTRAR_GASTOS.
        permisos.exigir(req.tipo() == TipoGasto.PAGO_PERSONA ? Permiso.PAGAR_EQUIPO : Permiso.REGISTRAR_GASTOS);
        // The permission check runs before the service, so a refused caller never reaches
        // GastoService.crear. Success answers 201 with the saved expense.
        return ResponseEntity.status(HttpStatus.CREATED).body(service.crear(req, Idempotencia.clave(clave)));
    }

    /**
     * estado takes precedence over eliminados: for example, estado=VIGENTES&eliminados=true lists
     * only current expenses, and eliminados is ignored.
     */
    @Operation(summary = "Lista gastos (paginado y filtrable)",
            description = "Filtros opcionales: buscar (razón), desde y hasta (yyyy-MM-dd), metodo, tipo y estado "
                    + "(TODOS, VIGENTES o ELIMINADOS; sin él, eliminados=true da los eliminados y si no, los vigentes). "
                    + "Ordenable por: fecha, monto, creadoEn, razon.")
    @GetMapping
    public GastoDtos.PaginaGastosResponse listar(
            @RequestParam(required = false) String buscar,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate desde,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate hasta,
            @RequestParam(required = false) MetodoPago metodo,
            @RequestParam(required = false) TipoGasto tipo,
            @RequestParam(required = false) EstadoGastos estado,
            @RequestParam(defaultValue = "false") boolean eliminados,
            Pageable pageable) {
        // estado manda; sin él, eliminados=true da los eliminados y si no, los vigentes.
        EstadoGastos filtro = estado != null ? estado
                : (eliminados ? EstadoGastos.ELIMINADOS : EstadoGastos.VIGENTES);
        // service.suma gets exactly the same filters as service.listar but not the Pageable, so
        // the figure it gives covers every matching expense, not only the rows on this page.
        return GastoDtos.PaginaGastosResponse.de(
                service.listar(buscar, desde, hasta, metodo, tipo, filtro, pageable),
                service.suma(buscar, desde, hasta, metodo, tipo, filtro));
    }

    @Operation(summary = "Comprobante de un pago a persona",
            description = "COMPROBANTE_NO_ENCONTRADO si el gasto no es un pago a persona.")
    @GetMapping("/{id}/comprobante")
    public GastoDtos.ComprobanteResponse comprobante(@PathVariable UUID id) {
        // The id must belong to a person payment; the description above names the error returned
        // otherwise.
        return service.comprobante(id);
    }

    @Operation(summary = "Obtiene un gasto")
    @GetMapping("/{id}")
    public GastoDtos.GastoResponse obtener(@PathVariable UUID id) {
        return service.obtener(id);
    }

    @Operation(summary = "Corrige un gasto",
            description = "Exige If-Match con la versión; el cambio queda en el historial.")
    @PutMapping("/{id}")
    @PreAuthorize("@permisos.tiene('CORREGIR_GASTOS')")
    public GastoDtos.GastoResponse corregir(@PathVariable UUID id,
            @RequestHeader(value = "If-Match", required = false) String ifMatch,
            @Valid @RequestBody GastoDtos.GuardarGastoRequest req) {
        // If-Match is optional to Spring, so a missing header reaches IfMatch.version as null; the
        // version it yields goes to the service along with the new data.
        return service.corregir(id, IfMatch.version(ifMatch), req);
    }

    @Operation(summary = "Elimina un gasto (borrado lógico; queda en el historial)")
    @DeleteMapping("/{id}")
    @PreAuthorize("@permisos.tiene('ELIMINAR_GASTOS')")
    public ResponseEntity<Void> eliminar(@PathVariable UUID id) {
        // Answers 204 with no body; the expense is only marked as deleted.
        service.eliminar(id);
        return ResponseEntity.noContent().build();
    }

    @Operation(summary = "Restaura un gasto eliminado",
            description = "Vuelve a contar en el Resumen; queda en su historial y en Actividad.")
    @PostMapping("/{id}/restaurar")
    @PreAuthorize("@permisos.tiene('ELIMINAR_GASTOS')")
    public GastoDtos.GastoResponse restaurar(@PathVariable UUID id) {
        // Needs the same permission as deleting and returns the restored expense.
        return service.restaurar(id);
    }

    @Operation(summary = "Historial de cambios de un gasto (quién, cuándo, antes y después)")
    @GetMapping("/{id}/historial")
    public List<GastoDtos.GastoCambioResponse> historial(@PathVariable UUID id) {
        // The entries come from the service for this id; GastoCambioRepository keeps them oldest
        // first.
        return service.historial(id);
    }
}
