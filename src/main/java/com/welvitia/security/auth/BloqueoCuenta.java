/*
 * Counts failed sign-ins per login identifier (e-mail or user name) in memory and, past
 * welvitia.rate-limit.intentos-fallidos-por-cuenta, locks that identifier for
 * bloqueo-cuenta-minutos and tells the owner by the CuentaBloqueada event. A successful sign-in or
 * a new password resets the count.
 */
package com.welvitia.security.auth;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.welvitia.security.cuenta.Cuenta;
import com.welvitia.security.cuenta.CuentaBloqueada;
import com.welvitia.security.filtro.RateLimitProperties;

import java.time.Duration;
import java.util.Locale;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/** Bloqueo temporal tras varios intentos fallidos. */
@Component
public class BloqueoCuenta {

  private final RateLimitProperties props;
  private final ApplicationEventPublisher eventos;
  private final Cache<String, Intentos> intentos;

  public BloqueoCuenta(RateLimitProperties props, ApplicationEventPublisher eventos) {
    this.props = props;
    this.eventos = eventos;
    this.intentos = Caffeine.newBuilder()
        .expireAfterAccess(Duration.ofMinutes(Math.max(props.bloqueoCuentaMinutos(), 1) * 2L))
        .maximumSize(100_000)
        .build();
  }

  /** Segundos que faltan de bloqueo; 0 si el identificador puede intentar. */
  public long segundosBloqueado(String identificador) {
    Intentos actual = intentos.getIfPresent(clave(identificador));
    long ahora = System.currentTimeMillis();
    if (actual == null || actual.hastaMillis() <= ahora) {
      return 0;
    }
    return (actual.hastaMillis() - ahora + 999) / 1000;
  }

  /** Cuenta un intento fallido; al llegar al máximo bloquea y avisa al dueño de la cuenta. */
  public void fallo(String identificador, Cuenta cuenta) {
    long ahora = System.currentTimeMillis();
    Intentos nuevo = intentos.asMap().compute(clave(identificador), (k, actual) -> {
      int fallos = actual == null || (actual.hastaMillis() != 0 && actual.hastaMillis() <= ahora)
          ? 1 : actual.fallos() + 1;
      long hasta = fallos >= props.intentosFallidosPorCuenta()
          ? ahora + Duration.ofMinutes(props.bloqueoCuentaMinutos()).toMillis() : 0;
      return new Intentos(fallos, hasta);
    });
    if (nuevo.fallos() == props.intentosFallidosPorCuenta() && cuenta != null && cuenta.getEmail() != null) {
      eventos.publishEvent(new CuentaBloqueada(cuenta.getEmail(), cuenta.getNombre(),
          props.bloqueoCuentaMinutos()));
    }
  }

  public void reiniciar(String identificador) {
    if (identificador != null) {
      intentos.invalidate(clave(identificador));
    }
  }

  private static String clave(String identificador) {
    return identificador.trim().toLowerCase(Locale.ROOT);
  }

  private record Intentos(int fallos, long hastaMillis) {}
}
