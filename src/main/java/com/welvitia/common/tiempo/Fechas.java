/*
 * Gives the current calendar day in the America/Bogota zone. It reads MomentoHecho's per-thread
 * clock, so a change from the queue gets the day of its fixed moment.
 */
package com.welvitia.common.tiempo;

import java.time.LocalDate;
import java.time.ZoneId;

/**
 * Los días en la zona horaria de Colombia.
 */
public final class Fechas {

    public static final ZoneId ZONA = ZoneId.of("America/Bogota");

    private Fechas() {
    }

    /**
     * El día de Colombia en este instante. Respeta el momento fijado en
     * MomentoHecho para la petición en curso.
     */
    public static LocalDate hoy() {
        return LocalDate.ofInstant(MomentoHecho.ahora(), ZONA);
    }
}
