/*
 * Holds an optional per-thread Instant that replaces the real clock. fijar sets it, ahora() and
 * deLaCola() read it, and limpiar removes it; passing null to fijar behaves like having nothing
 * fixed.
 */
package com.welvitia.common.tiempo;

import java.time.Instant;

/**
 * Reloj por hilo para los cambios que llegan de la cola: ahora() devuelve
 * el momento fijado para la petición en curso; sin nada fijado, la hora real.
 */
public final class MomentoHecho {

    /**
     * If a thread is reused, a moment left set carries over to its next task. Every fijar
     * therefore needs a matching limpiar once the request ends.
     */
    private static final ThreadLocal<Instant> ACTUAL = new ThreadLocal<>();

    private MomentoHecho() {
    }

    /** El reloj de la petición en curso; la hora real si no hay ninguno fijado. */
    public static Instant ahora() {
        var fijado = ACTUAL.get();
        return fijado != null ? fijado : Instant.now();
    }

    /**
     * Si la hora de esta petición no es la real sino la fijada desde la cola.
     */
    public static boolean deLaCola() {
        return ACTUAL.get() != null;
    }

    public static void fijar(Instant momento) {
        ACTUAL.set(momento);
    }

    public static void limpiar() {
        ACTUAL.remove();
    }
}
