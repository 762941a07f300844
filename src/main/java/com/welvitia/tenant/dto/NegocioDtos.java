/*
 * Request and response records for the business API, grouped in a holder that cannot be
 * instantiated. Requests use Jakarta validation, where null passes @Min, @Max and @Size. So
 * PreferenciasNegocioRequest lets either field be omitted, and it checks diasGarantia against 1 to
 * 365 only when the field is present.
 */
package com.welvitia.tenant.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.welvitia.common.validation.TelefonoColombia;
import com.welvitia.tenant.domain.TipoNegocio;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.time.Instant;
import java.time.LocalTime;
import java.util.UUID;

public final class NegocioDtos {

    private NegocioDtos() {}

    /** Estado de la licencia y del soporte del negocio. */
    public record EstadoNegocioResponse(
            String plan, Instant vence, Long diasRestantes,
            boolean soloLectura, boolean porVencer, boolean soporte,
            Instant visitaSoporte, boolean visitaSoporteSinVer,
            String edicion, boolean licenciaTrasladada) {}

    /**
     * Times are written as HH:mm with seconds dropped, matching the minute precision Tenant stores
     * through MinutosDelDia.
     */
    public record NegocioResponse(UUID id, String nombre, TipoNegocio tipoNegocio,
                                  String nit, String direccion, String telefono,
                                  String condicionesTicket, String logo, String plan,
                                  Instant licenciaHasta, boolean activo,
                                  @JsonFormat(pattern = "HH:mm")
                                  LocalTime horaInicioCaja,
                                  @JsonFormat(pattern = "HH:mm")
                                  LocalTime horaFinCaja,
                                  boolean finalizadoAutomatico, int diasGarantia) {}

    /** Preferencias del negocio: finalizado automático y días de garantía. */
    public record PreferenciasNegocioRequest(
            Boolean finalizadoAutomatico,
            @Min(1)
            @Max(365) Integer diasGarantia) {}

    /**
     * Only nombre is required, capped at 120 characters; tipoNegocio and both times may be null,
     * and times must be sent as HH:mm.
     */
    public record ActualizarNegocioRequest(
            @NotBlank @Size(max = 120) String nombre,
            TipoNegocio tipoNegocio,
            @Size(max = 30) String nit,
            @Size(max = 200) String direccion,
            @TelefonoColombia String telefono,
            @Size(max = 300) String condicionesTicket,
            @JsonFormat(pattern = "HH:mm") LocalTime horaInicioCaja,
            @JsonFormat(pattern = "HH:mm") LocalTime horaFinCaja) {}

    /**
     * imagen only has to contain some non-whitespace text; its content is not checked here.
     */
    public record GuardarLogoRequest(
            @NotBlank String imagen) {}
}
