/*
 * The browser's refresh-token cookie: HttpOnly, only sent to /api/v1/auth (refresh and logout),
 * SameSite Strict, Secure per welvitia.sesion.cookie-segura, and as long-lived as the session.
 */
package com.welvitia.security.auth;

import com.welvitia.security.sesion.SesionProperties;

import java.time.Duration;

import org.springframework.http.ResponseCookie;
import org.springframework.stereotype.Component;

/** Cookie del refresh token. */
@Component
public class CookieRefresh {

  public static final String NOMBRE = "welvitia_refresh";
  private static final String RUTA = "/api/v1/auth";

  private final SesionProperties props;

  public CookieRefresh(SesionProperties props) {
    this.props = props;
  }

  public ResponseCookie crear(String token) {
    return base(token).maxAge(Duration.ofDays(props.duracionDias())).build();
  }

  public ResponseCookie borrar() {
    return base("").maxAge(Duration.ZERO).build();
  }

  private ResponseCookie.ResponseCookieBuilder base(String valor) {
    return ResponseCookie.from(NOMBRE, valor)
        .httpOnly(true)
        .secure(props.cookieSegura())
        .sameSite("Strict")
        .path(RUTA);
  }
}
