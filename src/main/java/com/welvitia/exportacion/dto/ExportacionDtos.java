/*
 * Request body for the data export: a confirmation text and an optional Google ID token, both
 * length-capped by @Size.
 */
package com.welvitia.exportacion.dto;

import jakarta.validation.constraints.Size;

/** DTOs de la exportación de los datos. */
public final class ExportacionDtos {

    private ExportacionDtos() {}

    /** Confirmación de la exportación y, opcionalmente, el ID token de Google. */
    public record ExportarRequest(
            @Size(max = 200) String confirmacion,
            @Size(max = 8192) String googleIdToken) {
    }
}
