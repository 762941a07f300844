package com.welvitia.security.sesion;

import java.time.Instant;
import java.util.UUID;

/**
 * Una sesión abierta: solo sus metadatos.
 */
public record SesionActivaResponse(
    UUID id,
    String dispositivo,
    String ip,
    Instant creadaEn,
    Instant ultimoUso,
    boolean actual
) {
}
