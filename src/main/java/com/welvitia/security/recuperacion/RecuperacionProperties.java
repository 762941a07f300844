/*
 * Binds welvitia.recuperacion: frontend base URL, link validity in minutes and allowed requests per
 * hour.
 */
package com.welvitia.security.recuperacion;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "welvitia.recuperacion")
public record RecuperacionProperties(
    String urlFrontend,
    int minutosValidez,
    int solicitudesPorHora
) {}
