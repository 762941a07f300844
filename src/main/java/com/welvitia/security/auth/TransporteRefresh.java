/*
 * Chooses how the refresh token travels based on X-Cliente. An exact "android" or "windows" marks
 * a native app that uses the X-Refresh-Token header, and any other value, or none, uses the cookie
 * built by CookieRefresh. entregar, recibir and olvidar all branch on the same esApp test. A
 * client must therefore send the same X-Cliente on every call for the token to be looked for where
 * it was put.
 */
package com.welvitia.security.auth;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * Dónde viaja el <em>refresh token</em>: cookie para la web, cabecera para las
 * apps nativas. Quién es «la app nativa» se declara por la cabecera
 * {@code X-Cliente} y, faltando, se vuelve a la cookie.
 */
@Component
public class TransporteRefresh {

  /** La cabecera por la que un cliente nativo manda y recibe el refresh. */
  public static final String CABECERA = "X-Refresh-Token";

  /**
   * La cabecera con que una app nativa declara qué es. Las del navegador no la
   * mandan, y por eso reciben su refresh en cookie.
   */
  public static final String CABECERA_CLIENTE = "X-Cliente";

  /** Cliente Android. */
  public static final String CLIENTE_ANDROID = "android";

  /** Cliente Windows. */
  public static final String CLIENTE_WINDOWS = "windows";

  private final CookieRefresh cookieRefresh;

  public TransporteRefresh(CookieRefresh cookieRefresh) {
    this.cookieRefresh = cookieRefresh;
  }

  /** ¿Es la app de Windows, según la cabecera que declara el cliente? */
  public static boolean esWindows(HttpServletRequest request) {
    // The comparison is exact and case-sensitive, so "Windows" is false.
    return CLIENTE_WINDOWS.equals(request.getHeader(CABECERA_CLIENTE));
  }

  /** ¿Es una app nativa, que recibe el refresh por cabecera? */
  public static boolean esApp(HttpServletRequest request) {
    String cliente = request.getHeader(CABECERA_CLIENTE);
    // A missing header gives null, which fails both equals and counts as web.
    return CLIENTE_ANDROID.equals(cliente) || CLIENTE_WINDOWS.equals(cliente);
  }

  /** Pone el refresh en la respuesta: cabecera para la app nativa, cookie si no. */
  public void entregar(ResponseEntity.HeadersBuilder<?> respuesta, HttpServletRequest request, String token) {
    // A null token leaves the response untouched, with no header and no cookie.
    if (token == null) {
      return;
    }
    if (esApp(request)) {
      respuesta.header(CABECERA, token);
    } else {
      respuesta.header(HttpHeaders.SET_COOKIE, cookieRefresh.crear(token).toString());
    }
  }

  /**
   * El refresh, de la cabecera o de la cookie según el cliente que declare la
   * petición.
   */
  public String recibir(HttpServletRequest request, String deLaCookie) {
    // For apps the cookie is ignored, and an absent header yields null.
    return esApp(request) ? request.getHeader(CABECERA) : deLaCookie;
  }

  /**
   * Borra la cookie del refresh. En los clientes nativos no hay cookie que borrar.
   */
  public void olvidar(ResponseEntity.HeadersBuilder<?> respuesta, HttpServletRequest request) {
    // Native clients get no header here, and only web responses carry the expiring cookie from
    // CookieRefresh.borrar.
    if (!esApp(request)) {
      respuesta.header(HttpHeaders.SET_COOKIE, cookieRefresh.borrar().toString());
    }
  }
}
