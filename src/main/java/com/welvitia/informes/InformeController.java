/*
 * Exposes two read-only GET endpoints under /api/v1/informes, and each one delegates straight to
 * InformeService. The first is a sales and income report for an optional date range. The second is
 * a snapshot of receivables and upcoming deliveries. The permission check is declared once at
 * class level and applies to both methods.
 */
package com.welvitia.informes;

import com.welvitia.informes.dto.InformeDtos;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.LocalDate;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Informes")
@SecurityRequirement(name = "Bearer")
@RestController
@RequestMapping("/api/v1/informes")
@PreAuthorize("@permisos.tiene('VER_INFORMES')")
@ApiResponses({
        @ApiResponse(responseCode = "401", description = "NO_AUTENTICADO"),
        @ApiResponse(responseCode = "403", description = "SIN_PERMISO (sin VER_INFORMES)")
})
public class InformeController {

    private final InformeService service;

    public InformeController(InformeService service) {
        this.service = service;
    }

    // Both dates are optional ISO values such as yyyy-MM-dd. The defaults and the range validation
    // happen in the service, which throws RANGO_FECHAS_INVALIDO; that is the 400 documented here.
    @Operation(summary = "Ventas e ingresos del periodo",
            description = "Ventas = total de los pedidos no anulados por fecha"
                    + " de recibido (con ticket promedio y desglose por día)."
                    + " Ingresos = abonos − devoluciones, por método.")
    @ApiResponse(responseCode = "400", description = "RANGO_FECHAS_INVALIDO")
    @GetMapping("/ventas")
    public InformeDtos.VentasResponse ventas(
            @RequestParam(required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate desde,
            @RequestParam(required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate hasta) {
        // Absent parameters are passed on as null. The service turns a missing desde into today
        // and a missing hasta into desde, so a request with no parameters reports today alone.
        return service.ventas(desde, hasta);
    }

    // Takes no parameters, because the service works out "today" itself when it builds the
    // snapshot.
    @Operation(summary = "Cartera y entregas (foto de hoy)",
            description = "Total adeudado y pedidos con más saldo; pedidos vencidos,"
                    + " de hoy y de los próximos 3 días con piezas sin entregar.")
    @GetMapping("/cartera")
    public InformeDtos.CarteraResponse cartera() {
        // The whole response, including the counts per delivery category, is assembled by the
        // service.
        return service.cartera();
    }
}
