package com.welvitia.sincronizacion;

import com.welvitia.common.edicion.Edicion;
import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.SolicitudInvalidaException;
import com.welvitia.common.tiempo.Canal;
import com.welvitia.common.tiempo.MomentoHecho;
import com.welvitia.common.tiempo.OrigenCambio;
import com.welvitia.security.auth.TransporteRefresh;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Antes de cada petición, lee la hora en que la operación ocurrió en el teléfono
 * ("X-Ocurrido-En") y la deja en {@link MomentoHecho}. Sin la cabecera, queda vacío
 * y la operación corre en línea.
 *
 * <p>Valida contra la hora de este servidor.
 */
@Component
public class InterceptorMomentoHecho implements HandlerInterceptor, WebMvcConfigurer {

  public static final String CABECERA = "X-Ocurrido-En";

  /** Adelanto que se acepta: margen para relojes que no calzan. */
  static final Duration ADELANTO_MAXIMO = Duration.ofMinutes(5);
  /** Más viejo, no se sube. */
  static final Duration ANTIGUEDAD_MAXIMA = Duration.ofDays(8);
  /**
   * Atraso desde el que el cambio cuenta como hecho sin conexión: por encima se anota
   * también el momento en que el servidor lo recibió.
   */
  static final Duration UMBRAL_SIN_CONEXION = Duration.ofMinutes(1);

  private final Edicion edicion;

  public InterceptorMomentoHecho(Edicion edicion) {
    this.edicion = edicion;
  }

  @Override
  public void addInterceptors(InterceptorRegistry registry) {
    registry.addInterceptor(this).addPathPatterns("/api/**");
  }

  @Override
  public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
    String valor = request.getHeader(CABECERA);
    // Windows is tested before app, so a client that matches both gets DESKTOP, not APP.
    boolean app = TransporteRefresh.esApp(request);
    // En la edición local no se registra canal.
    Canal canal = edicion.esLocal() ? null
        : TransporteRefresh.esWindows(request) ? Canal.DESKTOP
        : (app ? Canal.APP : Canal.WEB);
    // A blank header counts as absent: the channel is still recorded, MomentoHecho is left unset,
    // and the second OrigenCambio value is null.
    if (valor == null || valor.isBlank()) {
      OrigenCambio.fijar(canal, null);
      return true;
    }
    // Checked before parsing, so a well-formed time from a web or desktop client is still
    // rejected.
    if (!app) {
      throw invalida("Solo la app puede enviar la hora en que ocurrió una operación.");
    }

    Instant momento;
    try {
      // trim lets surrounding spaces through; the text must be an ISO-8601 instant in UTC form
      // ending in Z, as Instant.parse requires.
      momento = Instant.parse(valor.trim());
    } catch (DateTimeParseException e) {
      throw invalida("La hora en que ocurrió la operación no es válida.");
    }

    // One reading of the clock is shared by all three comparisons so they agree with each other.
    Instant ahora = Instant.now();
    // Strictly after: a time exactly 5 minutes ahead is accepted, while one 6 minutes ahead is
    // rejected.
    if (momento.isAfter(ahora.plus(ADELANTO_MAXIMO))) {
      throw invalida("La hora del teléfono está adelantada. Corrígela en los ajustes del teléfono y vuelve a sincronizar.");
    }
    // Every throw comes before anything is set, so a rejected request leaves no values behind even
    // though Spring skips this afterCompletion when preHandle throws.
    if (momento.isBefore(ahora.minus(ANTIGUEDAD_MAXIMA))) {
      throw invalida("Este cambio se hizo hace más de 7 días sin conexión y ya no se puede subir.");
    }

    MomentoHecho.fijar(momento);
    // Example: a time 30 seconds old keeps the plain channel and a null receipt time, while one 10
    // minutes old records canal.sinConexion() and ahora as the receipt time; times slightly in the
    // future count as online.
    boolean sinConexion = momento.isBefore(ahora.minus(UMBRAL_SIN_CONEXION));
    // The channel is null only in the local edition, so there the origin stays empty even with a
    // valid time.
    if (canal == null) {
      OrigenCambio.fijar(null, null);
    } else {
      OrigenCambio.fijar(sinConexion ? canal.sinConexion() : canal, sinConexion ? ahora : null);
    }
    return true;
  }

  @Override
  public void afterCompletion(HttpServletRequest request, HttpServletResponse response,
                              Object handler, Exception ex) {
    // Runs after every request whose preHandle returned true, including when the handler threw.
    MomentoHecho.limpiar();
    OrigenCambio.limpiar();
  }

  /**
   * Every rejection shares this error code and differs only in its message.
   */
  private static SolicitudInvalidaException invalida(String mensaje) {
    return new SolicitudInvalidaException(CodigoError.MOMENTO_HECHO_INVALIDO, mensaje);
  }
}
