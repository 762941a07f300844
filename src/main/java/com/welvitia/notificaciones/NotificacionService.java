/*
 * Serves the signed-in user's notifications: the bell page, a filtered history, the unread count,
 * self-written notes, marking as read and archiving, plus the purge of entries older than
 * CONSERVACION. Every per-user call scopes the repository by TenantContext.getUsuarioId() together
 * with tenant(), which turns the SIN_TENANT marker into null. The class-level @Transactional runs
 * the writes in a transaction, while the query methods override it as read-only. borrarViejas is
 * the only method that reads nothing from the context; the daily task drives it.
 */
package com.welvitia.notificaciones;

import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.SolicitudInvalidaException;
import com.welvitia.common.tenant.TenantContext;
import com.welvitia.common.tiempo.Fechas;
import com.welvitia.common.web.Ordenamiento;
import com.welvitia.notificaciones.dto.NotificacionDtos;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lo que el usuario ve y hace con sus notificaciones: la campana, el historial y marcarlas.
 * El historial se conserva 90 días: lo más viejo se borra con la tarea diaria.
 */
@Service
@Transactional
public class NotificacionService {

  /** Cuánto tiempo se guarda una notificación antes de borrarse. */
  public static final Duration CONSERVACION = Duration.ofDays(90);

  private final NotificacionRepository repo;

  public NotificacionService(NotificacionRepository repo) {
    this.repo = repo;
  }

  /** La campana. */
  @Transactional(readOnly = true)
  public Page<NotificacionDtos.NotificacionResponse> campana(Pageable pageable) {
    // An empty set is passed, so no sort property is listed as allowed here.
    Ordenamiento.validar(pageable, Set.of());
    return repo.campana(TenantContext.getUsuarioId(), tenant(), pageable);
  }

  /** El historial, con búsqueda, filtros y rango de fechas (en la zona de {@link Fechas#ZONA}). */
  @Transactional(readOnly = true)
  public Page<NotificacionDtos.NotificacionResponse> historial(
      String buscar,
      NotificacionDtos.TipoNotificacion tipo,
      Boolean leida,
      LocalDate desde,
      LocalDate hasta,
      Pageable pageable) {
    Ordenamiento.validar(pageable, Set.of());
    // The range is checked only when both ends are given; either end may be null to leave that
    // side open.
    if (desde != null && hasta != null && desde.isAfter(hasta)) {
      throw new SolicitudInvalidaException(
          CodigoError.RANGO_FECHAS_INVALIDO, "La fecha \"desde\" no puede ser posterior a \"hasta\".");
    }
    Instant inicio =
        desde != null ? desde.atStartOfDay(Fechas.ZONA).toInstant() : null;
    // The upper bound is the first instant of the day after hasta, so every moment of hasta lies
    // before it; desde and hasta on the same day give a span of exactly one local day.
    Instant fin =
        hasta != null
            ? hasta.plusDays(1).atStartOfDay(Fechas.ZONA).toInstant()
            : null;
    return repo.historial(TenantContext.getUsuarioId(), tenant(), buscar, tipo, leida, inicio, fin, pageable);
  }

  /** El puntico de la campana. */
  @Transactional(readOnly = true)
  public NotificacionDtos.NoLeidasResponse noLeidas() {
    return new NotificacionDtos.NoLeidasResponse(repo.noLeidas(TenantContext.getUsuarioId(), tenant()));
  }

  /** Nota PROPIA que el usuario se escribe a sí mismo. */
  public NotificacionDtos.NotificacionResponse crearPropia(NotificacionDtos.CrearNotificacionRequest req) {
    // The type is always PROPIA and the link always null, and the title is trimmed before it is
    // passed to crear.
    return repo.crear(
        TenantContext.getUsuarioId(),
        tenant(),
        NotificacionDtos.TipoNotificacion.PROPIA,
        req.tono(),
        req.titulo().trim(),
        null);
  }

  /** Marca una como leída. */
  public void marcarLeida(UUID id) {
    repo.marcarLeida(id, TenantContext.getUsuarioId(), tenant());
  }

  public void marcarTodas() {
    repo.marcarTodas(TenantContext.getUsuarioId(), tenant());
  }

  /** Manda una a Archivadas. */
  public void archivar(UUID id) {
    repo.archivar(id, TenantContext.getUsuarioId(), tenant());
  }

  /** Archiva todas. */
  public void archivarTodas() {
    repo.archivarTodas(TenantContext.getUsuarioId(), tenant());
  }

  /** Borra las notificaciones de más de 90 días. Lo llama la tarea diaria. */
  public int borrarViejas(Instant ahora) {
    // The cutoff is ahora minus 90 days, and the int the repository returns is handed back
    // unchanged to the caller.
    return repo.borrarAnteriores(ahora.minus(CONSERVACION));
  }

  /** Tenant activo, o null si el contexto es {@code SIN_TENANT} (no es un negocio). */
  private static UUID tenant() {
    UUID tenant = TenantContext.getTenantId();
    // Null marks a call that is not tied to a business, and that null is what the repository
    // methods receive.
    return TenantContext.SIN_TENANT.equals(tenant) ? null : tenant;
  }
}
