/*
 * Handles listing requests for the activity log. It rejects a reversed date range, turns
 * business-zone calendar dates (Fechas.ZONA) into a half-open Instant range, and hands the request
 * to ActividadRepository.listar together with the tenant from TenantContext.
 */
package com.welvitia.actividad;

import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.SolicitudInvalidaException;
import com.welvitia.common.tenant.TenantContext;
import com.welvitia.common.tiempo.Canal;
import com.welvitia.common.tiempo.Fechas;
import com.welvitia.common.web.Ordenamiento;

import java.time.Instant;
import java.time.LocalDate;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ActividadService {

    private final ActividadRepository repo;

    public ActividadService(ActividadRepository repo) {
        this.repo = repo;
    }

    /** Página del registro de actividad del tenant, filtrable por texto, categoría, persona, entidad y fecha. */
    @Transactional(readOnly = true)
    public Page<ActividadDtos.ActividadResponse> listar(String buscar, AccionActividad.Categoria categoria,
                                                        UUID persona, Canal canal, UUID entidad,
                                                        LocalDate desde, LocalDate hasta, Pageable pageable) {
        // An empty set of allowed sort fields is passed; in any case, the repository always orders
        // newest first.
        Ordenamiento.validar(pageable, Set.of());
        // Las fechas vienen en la zona del negocio; las acotaciones son medio-abiertas ([desde, hasta+1)).
        if (desde != null && hasta != null && desde.isAfter(hasta)) {
            // Equal dates are accepted and select that single day.
            throw new SolicitudInvalidaException(CodigoError.RANGO_FECHAS_INVALIDO,
                    "La fecha \"desde\" no puede ser posterior a \"hasta\".");
        }
        // For desde and hasta both set to the same day D, the range runs from midnight of D to
        // midnight of D+1 in the business zone, which covers all of D and nothing of the next day.
        Instant inicio = desde != null ? desde.atStartOfDay(Fechas.ZONA).toInstant() : null;
        Instant fin = hasta != null ? hasta.plusDays(1).atStartOfDay(Fechas.ZONA).toInstant() : null;
        return repo.listar(TenantContext.getTenantId(), buscar, categoria, persona, canal,
                entidad, inicio, fin, pageable);
    }
}
