/*
 * Request and response records for the cloud backup endpoints. The request records carry Bean
 * Validation constraints that turn away a malformed key, name or size before any service code
 * runs. NOMBRE feeds both the @Pattern annotations and the service's own name check, so changing
 * it changes what the API accepts and also how stored copies sort.
 */
package com.welvitia.licencialocal.dto;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.time.Instant;
import java.util.List;

/**
 * DTOs de la copia automática en la nube, autenticada con la llave firmada de
 * la licencia.
 */
public final class CopiaNubeDtos {

    /** Nombre que debe tener una copia; cualquier otro se rechaza. */
    public static final String NOMBRE = "WelviTia-copia-\\d{4}-\\d{2}-\\d{2}-auto\\.welvitia";

    /** Tamaño máximo aceptado por la nube (1 GB). */
    public static final long MAXIMO_BYTES = 1L << 30;

    /**
     * Holds only constants and nested records and is never instantiated.
     */
    private CopiaNubeDtos() { }

    /** Autenticar sin pedir nada más que la llave firmada. */
    public record LlaveRequest(
            @NotBlank @Size(max = 4000) String llave) { }

    /** Llave, nombre y tamaño de la copia que se va a subir. */
    public record SubidaRequest(
            @NotBlank @Size(max = 4000) String llave,
            @NotBlank @Pattern(regexp = NOMBRE) String nombre,
            @Min(1) @Max(MAXIMO_BYTES) long bytes) { }

    /** Una copia concreta, identificada por su nombre. */
    public record CopiaRequest(
            @NotBlank @Size(max = 4000) String llave,
            @NotBlank @Pattern(regexp = NOMBRE) String nombre) { }

    /**
     * One listed copy: the name without the licence prefix, the store's last-modified time and the
     * size.
     */
    public record CopiaNube(String nombre, Instant fecha, long bytes) { }

    /**
     * copiaHasta is null when cloud backup was never contracted, and copias is then empty.
     */
    public record EstadoNubeResponse(Instant copiaHasta, boolean vigente,
                                     List<CopiaNube> copias) { }

    public record UrlCopiaResponse(String url, Instant vence) { }

    /** Última copia que hay en la nube de esta licencia. */
    public record UltimaCopiaNubeResponse(Instant fecha, Long bytes, int cantidad) { }
}
