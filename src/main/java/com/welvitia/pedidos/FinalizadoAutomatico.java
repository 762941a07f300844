/*
 * One JDBC read collects every eligible prenda across all businesses, and ejecutar groups the rows
 * by business and then by pedido. enNegocio then switches TenantContext to each business in turn
 * and runs PedidoService.finalizarPorEntrega for that group in a transaction of its own. The
 * per-business results are summed into a count of finalized pedidos, and a business that fails
 * counts as zero. Both the midnight schedule and the startup hook go through the same ejecutar.
 */
package com.welvitia.pedidos;

import com.welvitia.common.tenant.TenantContext;
import com.welvitia.common.tiempo.Fechas;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * El pase de medianoche (00:00) que finaliza las prendas EN_PROCESO de los pedidos que se entregan
 * HOY. Es por negocio, salteando a los que tienen el finalizado automático apagado.
 *
 * Se saltea el pedido que tuvo algún cambio de estado de prenda desde la medianoche, el creado hoy,
 * y los negocios inactivos, con eliminación solicitada o con licencia vencida.
 *
 * Cada negocio se procesa con {@link PedidoService#finalizarPorEntrega} en su propia transacción
 * nueva, y el contexto de tenant del hilo queda como estaba.
 */
@Component
public class FinalizadoAutomatico {

  private static final Logger log = LoggerFactory.getLogger(FinalizadoAutomatico.class);

  /** UNA consulta para todos los negocios: cada prenda elegible, su pedido y su negocio. */
  private static final String PENDIENTES =
      """
      SELECT p.tenant_id, p.id AS pedido_id, pr.id AS prenda_id
        FROM pedidos p
        JOIN prendas pr ON pr.pedido_id = p.id AND NOT pr.eliminado
        JOIN tenants t ON t.id = p.tenant_id
        JOIN licencias_negocio l ON l.tenant_id = t.id
       WHERE NOT p.eliminado AND NOT p.anulado
         AND pr.estado = 'EN_PROCESO'
         AND p.fecha_entrega = :hoy
         AND p.creado_en < :inicio
         AND NOT EXISTS (SELECT 1 FROM estado_prenda_historial h
                           JOIN prendas otra ON otra.id = h.prenda_id
                          WHERE otra.pedido_id = p.id AND h.fecha_cambio >= :inicio)
         AND t.finalizado_automatico
         AND t.activo AND t.eliminacion_solicitada_en IS NULL
         AND COALESCE(l.vence, 'infinity') > :ahora
      """;

  private final NamedParameterJdbcTemplate jdbc;
  private final PedidoService service;
  private final TransactionTemplate transaccion;
  /**
   * This flag controls only the startup run; the midnight schedule calls ejecutar whether it is
   * set or not.
   */
  private final boolean activa;

  public FinalizadoAutomatico(
      NamedParameterJdbcTemplate jdbc,
      PedidoService service,
      PlatformTransactionManager txManager,
      @Value("${welvitia.programacion.activa:true}") boolean activa) {
    this.jdbc = jdbc;
    this.service = service;
    // Built once from the transaction manager, so enNegocio can open transactions in code rather
    // than through annotations.
    this.transaccion = new TransactionTemplate(txManager);
    // Cada negocio en su propia transacción nueva.
    this.transaccion.setPropagationBehavior(TransactionTemplate.PROPAGATION_REQUIRES_NEW);
    this.activa = activa;
  }

  /** Medianoche en America/Bogota: entra el día y se pasan las prendas que se entregan hoy. */
  @Scheduled(cron = "0 0 0 * * *", zone = "America/Bogota")
  public void medianoche() {
    ejecutar(Instant.now());
  }

  /** Al arrancar, si la programación está activa, corre el pase una vez. */
  @EventListener(ApplicationReadyEvent.class)
  public void alArrancar() {
    if (activa) {
      // This is the same pass as at midnight, so a start later in the day finalizes whatever
      // prendas still match the query at that moment.
      ejecutar(Instant.now());
    }
  }

  /** Cuerpo del pase. Devuelve cuántos pedidos se finalizaron. */
  public int ejecutar(Instant ahora) {
    // Both hoy and inicio are computed in Fechas.ZONA. A run at 00:00:05 local time gives hoy as
    // that day and inicio five seconds earlier.
    LocalDate hoy = ahora.atZone(Fechas.ZONA).toLocalDate();
    Instant inicio = hoy.atStartOfDay(Fechas.ZONA).toInstant();

    // negocio → pedido → prendas elegibles (una sola lectura de todos los negocios elegibles).
    Map<UUID, Map<UUID, Set<UUID>>> porNegocio = new HashMap<>();
    // hoy is matched against the delivery date. inicio bounds both the creation time and the
    // state-history entries. ahora is compared with the license expiry, and a null expiry counts
    // as never expiring. Rows are folded into business → pedido → prenda ids, and the HashSet
    // keeps a prenda once even if it comes back in more than one row.
    jdbc.query(
        PENDIENTES,
        new MapSqlParameterSource("hoy", hoy)
            .addValue("inicio", Timestamp.from(inicio))
            .addValue("ahora", Timestamp.from(ahora)),
        (RowCallbackHandler)
            rs ->
                porNegocio
                    .computeIfAbsent(rs.getObject("tenant_id", UUID.class), t -> new HashMap<>())
                    .computeIfAbsent(rs.getObject("pedido_id", UUID.class), k -> new HashSet<>())
                    .add(rs.getObject("prenda_id", UUID.class)));

    int pedidos = 0;
    // HashMap iteration gives no fixed business order, and the businesses run one after another on
    // this thread.
    for (Map.Entry<UUID, Map<UUID, Set<UUID>>> e : porNegocio.entrySet()) {
      pedidos += enNegocio(e.getKey(), e.getValue(), hoy);
    }
    if (pedidos > 0) {
      log.info("Finalizado automático: {} pedido(s) que se entregan hoy", pedidos);
    }
    return pedidos;
  }

  /** Cierra las prendas elegibles de UN negocio. La excepción de un negocio no rompe a los demás. */
  private int enNegocio(UUID tenant, Map<UUID, Set<UUID>> prendasPorPedido, LocalDate hoy) {
    // The current tenant and user are saved so that the finally block can restore them after the
    // switch.
    UUID tenantPrevio = TenantContext.getTenantId();
    UUID usuarioPrevio = TenantContext.getUsuarioId();
    // Only the tenant is set; the user id stays null for the whole finalizarPorEntrega call.
    TenantContext.set(tenant, null);
    try {
      // null cuenta como cero pedidos.
      List<String> numeros = transaccion.execute(estado -> service.finalizarPorEntrega(prendasPorPedido, hoy));
      // The size of the returned list is what is counted as finalized pedidos.
      return numeros == null ? 0 : numeros.size();
    } catch (RuntimeException ex) {
      // A RuntimeException makes TransactionTemplate roll back this business's transaction. Here
      // it is logged with the tenant, and the loop goes on with the next business.
      log.error("Finalizado automático falló en el negocio {}", tenant, ex);
      return 0;
    } finally {
      // When no business was set before, the context is cleared instead of being set back to
      // SIN_TENANT with the old user.
      if (TenantContext.SIN_TENANT.equals(tenantPrevio)) {
        TenantContext.clear();
      } else {
        TenantContext.set(tenantPrevio, usuarioPrevio);
      }
    }
  }
}
