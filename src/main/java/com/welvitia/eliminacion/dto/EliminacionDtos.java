/*
 * Holds the request and response records for deleting an account. The request carries a
 * confirmation text, the business name (the only required field) and an optional Google ID token,
 * each capped in length by Bean Validation. The response returns the instant of final deletion.
 */
package com.welvitia.eliminacion.dto;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.time.Instant;

/** Datos para la eliminación de la cuenta. */
public final class EliminacionDtos {
    /**
     * Private constructor so the holder is never instantiated; only its nested records are used.
     */
    private EliminacionDtos() {}

    /**
     * @param confirmacion texto de confirmación.
     * @param nombre el nombre del negocio, tal cual.
     * @param googleIdToken token de Google, para cuentas hechas con Google.
     */
    public record EliminarRequest(
            @Size(max = 200) String confirmacion,
            @NotNull @Size(max = 200) String nombre,
            @Size(max = 8192) String googleIdToken) {}

    /**
     * @param seBorraEl el instante en que el tenant se borra de forma definitiva.
     */
    public record EliminacionResponse(Instant seBorraEl) {}
}
