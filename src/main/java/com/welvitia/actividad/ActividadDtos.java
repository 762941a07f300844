/*
 * Holds the read shape of one activity entry as returned by the activity listing.
 */
package com.welvitia.actividad;

import com.welvitia.common.tiempo.Canal;

import java.time.Instant;
import java.util.UUID;

/**
 * fecha and sincronizadoEn are separate instants, so an entry's own time is kept apart from when
 * it was synchronized. categoria and accion are both sent, sparing clients from deriving the area
 * themselves.
 */
public final class ActividadDtos {

    private ActividadDtos() {}

    /**
     * Una entrada de la actividad: qué acción se hizo, de qué categoría, su {@code resumen},
     * quién la hizo, cuándo y por qué {@code canal}.
     */
    public record ActividadResponse(
            UUID id,
            AccionActividad.Categoria categoria,
            AccionActividad accion,
            String resumen,
            /** Quién lo hizo: su cuenta y su nombre. */
            UUID cuentaId,
            String persona,
            /** Cuándo ocurrió; {@code sincronizadoEn} cuándo se sincronizó. */
            Instant fecha,
            Canal canal,
            Instant sincronizadoEn,
            /** Qué registro se tocó. */
            UUID entidadId
    ) {
    }
}
