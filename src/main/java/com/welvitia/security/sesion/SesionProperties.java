package com.welvitia.security.sesion;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Parámetros de la sesión y de su refresco rotativo.
 *
 * @param duracionDias            días de vigencia de la sesión.
 * @param cookieSegura            si la cookie lleva Secure.
 * @param graciaRotacionSegundos  segundos de tolerancia tras rotar el refresh.
 */
@ConfigurationProperties(prefix = "welvitia.sesion")
public record SesionProperties(
    long duracionDias,
    boolean cookieSegura,
    long graciaRotacionSegundos
) {
}
