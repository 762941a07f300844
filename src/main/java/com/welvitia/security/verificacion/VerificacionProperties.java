/*
 * Binds welvitia.verificacion: code validity, attempt limit, hourly request limit and the wait
 * before changing business.
 */
package com.welvitia.security.verificacion;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "welvitia.verificacion")
public record VerificacionProperties(
    int minutosValidez,
    int intentosMaximos,
    int solicitudesPorHora,
    /** Horas que deben pasar para que el negocio pueda volver a cambiarse. */
    int horasParaCambiarNegocio
) {}
