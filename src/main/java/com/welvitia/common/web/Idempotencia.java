/*
 * Parses the Idempotency-Key header into a UUID. A missing, blank or malformed value all raise the
 * same IDEMPOTENCIA_REQUERIDA error.
 */
package com.welvitia.common.web;

import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.SolicitudInvalidaException;

import java.util.UUID;

/**
 * Lee la clave de operación de la cabecera Idempotency-Key.
 */
public final class Idempotencia {

    public static final String CABECERA = "Idempotency-Key";

    private Idempotencia() {
    }

    public static UUID clave(String cabecera) {
        if (cabecera == null || cabecera.isBlank()) {
            throw claveRequerida();
        }
        try {
            // Surrounding whitespace is trimmed before parsing. A value that is not a UUID throws
            // IllegalArgumentException, which is caught below so the client gets one message for
            // every bad case.
            return UUID.fromString(cabecera.trim());
        } catch (IllegalArgumentException ex) {
            throw claveRequerida();
        }
    }

    private static SolicitudInvalidaException claveRequerida() {
        return new SolicitudInvalidaException(CodigoError.IDEMPOTENCIA_REQUERIDA,
                "Falta la clave de la operación (cabecera Idempotency-Key, un UUID).");
    }
}
