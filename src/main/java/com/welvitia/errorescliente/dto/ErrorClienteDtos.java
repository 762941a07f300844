/*
 * Holds the request record for browser error reports. mensaje and ruta are required, while detalle
 * and correlationId are optional and only capped, at 4000 and 100 characters.
 */
package com.welvitia.errorescliente.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

public final class ErrorClienteDtos {

    private ErrorClienteDtos() {}

    /**
     * {@code detalle} no se persiste: sale al log, sangrado bajo la línea del error.
     */
    public record ReportarErrorRequest(
            @NotBlank @Size(max = 1000) String mensaje,
            @Size(max = 4000) String detalle,
            @NotBlank @Size(max = 300) String ruta,
            @Size(max = 100) String correlationId) {}
}
