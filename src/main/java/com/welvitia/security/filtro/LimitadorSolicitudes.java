/*
 * Fixed-window rate limiter keyed by any string. Each call counts one request and decides whether
 * it is allowed from the same atomic update.
 */
package com.welvitia.security.filtro;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;

import org.springframework.stereotype.Component;

/** Contador de ventana fija con decisión atómica. */
@Component
public class LimitadorSolicitudes {

    /**
     * Idle keys expire after ten minutes, with at most 100,000 keys; eviction resets that key's
     * count.
     */
    private final Cache<String, Ventana> ventanas = Caffeine.newBuilder()
            .expireAfterAccess(Duration.ofMinutes(10))
            .maximumSize(100_000)
            .build();

    /** @return {@code 0} si se permite; si no, los segundos sugeridos para reintentar. */
    public long consumir(String clave, int maximo, Duration duracion) {
        long ahora = System.currentTimeMillis();
        // `compute` on the map view runs atomically per key, so concurrent calls don't lose
        // increments. A new window starts when none exists or the old one has ended.
        Ventana ventana = ventanas.asMap().compute(clave, (k, actual) ->
                actual == null || actual.finMillis <= ahora
                        ? new Ventana(ahora + duracion.toMillis(), 1)
                        : new Ventana(actual.finMillis, actual.cuenta + 1));
        // With a maximum of 5, the sixth call sees count 6 and is rejected. Rejected calls still
        // count.
        if (ventana.cuenta <= maximo) {
            return 0;
        }
        // Rounds up: 1500 ms left gives (1500+999)/1000 = 2 seconds.
        return Math.max(1, (ventana.finMillis - ahora + 999) / 1000);
    }

    private record Ventana(long finMillis, int cuenta) {}
}
