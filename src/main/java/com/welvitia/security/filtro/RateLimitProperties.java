package com.welvitia.security.filtro;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Topes del limitador de tasa, leídos de la configuración.
 *
 * @param authPorMinuto          solicitudes anónimas (registro, login) por minuto
 * @param refreshPorMinuto       renovaciones por minuto
 * @param intentosFallidosPorCuenta fallos de login antes del bloqueo
 * @param bloqueoCuentaMinutos   duración del bloqueo de cuenta tras agotar los intentos
 * @param publicoPorMinuto       superficies públicas anónimas por minuto
 */
@ConfigurationProperties(prefix = "welvitia.rate-limit")
public record RateLimitProperties(
        int authPorMinuto,
        int refreshPorMinuto,
        int intentosFallidosPorCuenta,
        int bloqueoCuentaMinutos,
        int publicoPorMinuto) {
}
