/*
 * Serves the business's activity log as a paged, filterable list under /api/v1/actividad, gated by
 * the VER_ACTIVIDAD permission through the permisos bean. Every filter is optional and is passed
 * unchanged to ActividadService together with the paging request. The resulting page is wrapped
 * into PaginaResponse. A 400 with RANGO_FECHAS_INVALIDO is declared for a bad date range.
 */
package com.welvitia.actividad;

import com.welvitia.common.tiempo.Canal;
import com.welvitia.common.web.PaginaResponse;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.LocalDate;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Actividad")
@SecurityRequirement(name = "Bearer")
@RestController
@RequestMapping("/api/v1/actividad")
@PreAuthorize("@permisos.tiene('VER_ACTIVIDAD')")
public class ActividadController {

    private final ActividadService service;

    public ActividadController(ActividadService service) {
        this.service = service;
    }

    /**
     * Dates bind as ISO yyyy-MM-dd LocalDate values with no time. Categoria and Canal bind by
     * constant name, so an unknown name is rejected before the service runs. Any absent filter
     * arrives as null. Page, size and sort come from the standard Pageable request parameters.
     */
    @Operation(summary = "Registro de actividad del negocio (paginado y filtrable)",
            description = "Lo más reciente primero. Filtros opcionales: buscar (en el resumen o el "
                    + "nombre de quien lo hizo, sin tildes), categoria (PEDIDOS, EQUIPO, DATOS, "
                    + "NEGOCIO), persona (id de la cuenta), canal (WEB, APP, APP_SIN_CONEXION, "
                    + "DESKTOP, DESKTOP_SIN_CONEXION), entidad (id del registro: su historial), "
                    + "desde y hasta (yyyy-MM-dd). No se borra nunca.")
    @ApiResponse(responseCode = "400", description = "RANGO_FECHAS_INVALIDO")
    @GetMapping
    public PaginaResponse<ActividadDtos.ActividadResponse> listar(
            @RequestParam(required = false) String buscar,
            @RequestParam(required = false) AccionActividad.Categoria categoria,
            @RequestParam(required = false) UUID persona,
            @RequestParam(required = false) Canal canal,
            @RequestParam(required = false) UUID entidad,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate desde,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate hasta,
            Pageable pageable) {
        // All filters are passed on as received, nulls included; the service alone decides how
        // nulls are ignored and how the date range is checked.
        return PaginaResponse.de(service.listar(buscar, categoria, persona, canal, entidad, desde, hasta, pageable));
    }
}
