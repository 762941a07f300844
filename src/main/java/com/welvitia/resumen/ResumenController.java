/*
 * Exposes two read-only GET endpoints for a period's totals and its movements, each forwarding its
 * optional date bounds and filters straight to ResumenService and returning what it builds. The
 * class-level PreAuthorize check applies to both endpoints, so a caller without VER_RESUMEN is
 * rejected before any service call.
 */
package com.welvitia.resumen;

import com.welvitia.common.web.PaginaResponse;
import com.welvitia.pedidos.domain.MetodoPago;
import com.welvitia.resumen.dto.ResumenDtos;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.LocalDate;

import org.springframework.data.domain.Pageable;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Resumen")
@SecurityRequirement(name = "Bearer")
@RestController
@RequestMapping("/api/v1/resumen")
@PreAuthorize("@permisos.tiene('VER_RESUMEN')")
public class ResumenController {

    private final ResumenService service;

    public ResumenController(ResumenService service) {
        this.service = service;
    }

    /**
     * Both dates are optional and parsed as ISO yyyy-MM-dd. A missing value reaches the service as
     * null, unchanged.
     */
    @Operation(summary = "Totales de ingresos y egresos de un periodo",
            description = "Sin parámetros: hoy. desde y hasta (yyyy-MM-dd) incluidos, máximo 366 días. "
                    + "Totales en efectivo y transferencias (con detalle por método) y desglose por día. "
                    + "Los movimientos van en /movimientos.")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Resumen del periodo"),
            @ApiResponse(responseCode = "400", description = "RANGO_FECHAS_INVALIDO (desde posterior a hasta o más de 366 días)"),
            @ApiResponse(responseCode = "401", description = "NO_AUTENTICADO"),
            @ApiResponse(responseCode = "403", description = "SIN_PERMISO (sin VER_RESUMEN)")
    })
    @GetMapping
    public ResumenDtos.ResumenResponse resumen(
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate desde,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate hasta) {
        return service.resumen(desde, hasta);
    }

    /**
     * tipo and metodo bind by enum constant name, so an unknown value fails request binding before
     * the method body runs. buscar is forwarded here exactly as received.
     */
    @Operation(summary = "Movimientos de un periodo (paginado y filtrable)",
            description = "Abonos, devoluciones y gastos del periodo (mismas reglas que el resumen). "
                    + "Filtros opcionales: tipo, metodo y buscar (cliente, razón del gasto o número del "
                    + "pedido, sin tildes ni mayúsculas). Orden: sort=momento,desc (por defecto, lo más "
                    + "reciente primero) o sort=momento,asc.")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Página de movimientos"),
            @ApiResponse(responseCode = "400", description = "RANGO_FECHAS_INVALIDO u ORDENAMIENTO_NO_PERMITIDO"),
            @ApiResponse(responseCode = "401", description = "NO_AUTENTICADO"),
            @ApiResponse(responseCode = "403", description = "SIN_PERMISO (sin VER_RESUMEN)")
    })
    @GetMapping("/movimientos")
    public PaginaResponse<ResumenDtos.MovimientoResponse> movimientos(
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate desde,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate hasta,
            @RequestParam(required = false) ResumenDtos.TipoMovimiento tipo,
            @RequestParam(required = false) MetodoPago metodo,
            @RequestParam(required = false) String buscar,
            Pageable pageable) {
        // Spring resolves Pageable from the page, size and sort query parameters. The Page
        // returned by the service is wrapped by PaginaResponse.de to form the response body.
        return PaginaResponse.de(service.movimientos(desde, hasta, tipo, metodo, buscar, pageable));
    }
}
