/*
 * Implements optimistic locking over the If-Match header. version() turns the header into the
 * numeric version the client last saw, and verificar() compares it with the stored version,
 * rejecting the request when they differ. A missing or unparsable header raises VERSION_REQUERIDA,
 * and a stale one raises CONFLICTO_CONCURRENCIA.
 */
package com.welvitia.common.web;

import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.ConflictoException;
import com.welvitia.common.exception.SolicitudInvalidaException;

/**
 * Control de concurrencia optimista por cabecera If-Match.
 */
public final class IfMatch {

    public static final String CABECERA = "If-Match";

    private IfMatch() {
    }

    /**
     * Extrae la versión enviada en la cabecera If-Match. Tolera valores con
     * comillas o con prefijo W/ (ETag débil).
     */
    public static long version(String cabecera) {
        if (cabecera == null || cabecera.isBlank()) {
            throw versionRequerida();
        }
        String valor = cabecera.trim();
        // For example, W/"7" first loses the W/ prefix and then its quotes, leaving 7. The prefix
        // check is case-sensitive and runs after the trim.
        if (valor.startsWith("W/")) {
            valor = valor.substring(2);
        }
        // Every quote is removed, not just the surrounding ones. What remains must parse as a
        // long, so a value like "abc" ends in VERSION_REQUERIDA.
        valor = valor.replace("\"", "");
        try {
            return Long.parseLong(valor);
        } catch (NumberFormatException ex) {
            throw versionRequerida();
        }
    }

    /**
     * Compara la versión que el cliente cree vigente contra la actual del
     * registro. Si no coinciden, otro la modificó y se lanza ConflictoException.
     */
    public static void verificar(long enviada, long actual) {
        if (enviada != actual) {
            throw new ConflictoException(CodigoError.CONFLICTO_CONCURRENCIA,
                    "Otra persona modificó este registro mientras lo editabas. "
                            + "Recarga e inténtalo de nuevo.");
        }
    }

    private static SolicitudInvalidaException versionRequerida() {
        return new SolicitudInvalidaException(CodigoError.VERSION_REQUERIDA,
                "Falta la versión del registro (cabecera If-Match). "
                        + "Recarga e inténtalo de nuevo.");
    }
}
