/*
 * Other modules call this class to create notifications for one member, for a business's admins
 * except one account, or for all super admins. Each method shortens the title with recortar first
 * and returns the int the repository gives back.
 */
package com.welvitia.notificaciones;

import com.welvitia.notificaciones.dto.NotificacionDtos;

import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Los módulos le avisan cosas al usuario llamando aquí. Crea las notificaciones de los
 * destinatarios que corresponda.
 */
@Component
public class Notificador {

  private final NotificacionRepository repo;

  // Tope del título: más de 300 caracteres se cortan.
  static final int MAX_TITULO = 300;

  public Notificador(NotificacionRepository repo) {
    this.repo = repo;
  }

  /** A todos los ADMIN del negocio, salvo {@code excepto}. */
  public int aAdmins(
      UUID tenant,
      UUID excepto,
      NotificacionDtos.TipoNotificacion tipo,
      NotificacionDtos.TonoNotificacion tono,
      String titulo,
      String enlace) {
    return repo.crearParaAdmins(tenant, excepto, tipo, tono, recortar(titulo), enlace);
  }

  /** Solo a un miembro concreto del negocio. */
  public int aMiembro(
      UUID cuenta,
      UUID tenant,
      NotificacionDtos.TipoNotificacion tipo,
      NotificacionDtos.TonoNotificacion tono,
      String titulo,
      String enlace) {
    return repo.crearParaMiembro(cuenta, tenant, tipo, tono, recortar(titulo), enlace);
  }

  /** A todos los SUPER_ADMIN. */
  public int aSuperAdmins(
      NotificacionDtos.TipoNotificacion tipo, NotificacionDtos.TonoNotificacion tono, String titulo, String enlace) {
    return repo.crearParaSuperAdmins(tipo, tono, recortar(titulo), enlace);
  }

  /** Corta el título al tope, terminando en "…" si se cortó. */
  static String recortar(String titulo) {
    // The title must not be null. A 301-character title becomes its first 299 characters plus "…",
    // which is 300 in total, and a title of 300 or fewer passes unchanged.
    return titulo.length() <= MAX_TITULO ? titulo : titulo.substring(0, MAX_TITULO - 1) + "…";
  }
}
