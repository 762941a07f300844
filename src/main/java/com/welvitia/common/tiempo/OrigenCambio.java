/*
 * Keeps a per-thread record of the channel and sync time for the change being handled. fijar sets
 * both values together and limpiar clears them, in the same way MomentoHecho handles its moment.
 */
package com.welvitia.common.tiempo;

import java.time.Instant;

/**
 * Por dónde entró la petición en curso y cuándo se sincronizó. Sin nada
 * fijado, ambos valores son null.
 */
public final class OrigenCambio {

    /**
     * Bundling both values in one record means they are always replaced and removed together.
     * Either one can still be null if it was passed as null.
     */
    private record Origen(Canal canal, Instant sincronizadoEn) {}

    private static final ThreadLocal<Origen> ACTUAL = new ThreadLocal<>();

    private OrigenCambio() {
    }

    public static Canal canal() {
        var o = ACTUAL.get();
        return o != null ? o.canal() : null;
    }

    public static Instant sincronizadoEn() {
        var o = ACTUAL.get();
        return o != null ? o.sincronizadoEn() : null;
    }

    public static void fijar(Canal canal, Instant sincronizadoEn) {
        ACTUAL.set(new Origen(canal, sincronizadoEn));
    }

    public static void limpiar() {
        ACTUAL.remove();
    }
}
