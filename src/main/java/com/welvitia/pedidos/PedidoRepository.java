/*
 * Order persistence: Spring Data CRUD and specification queries, plus a fetch that loads garments
 * together with the order, a lookup by idempotency key, a pessimistic row lock and one aggregate
 * query for the dashboard counters. The lock is held only inside the caller's transaction and is
 * released when it ends. The counters come back through the Contadores projection, whose getters
 * are matched to the query's aliases by name. The garment states the query compares against are
 * passed in as parameters rather than written into the query.
 */
package com.welvitia.pedidos;

import com.welvitia.pedidos.domain.EstadoPrenda;
import com.welvitia.pedidos.domain.Pedido;

import jakarta.persistence.LockModeType;

import java.time.LocalDate;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PedidoRepository
    extends JpaRepository<Pedido, UUID>, JpaSpecificationExecutor<Pedido> {

  /** Carga el pedido con sus prendas en una sola consulta. */
  @EntityGraph(attributePaths = "prendas")
  Optional<Pedido> findWithPrendasById(UUID id);

  /** Busca el pedido registrado con la clave de idempotencia dada. */
  Optional<Pedido> findByClaveIdempotencia(UUID claveIdempotencia);

  /** El pedido de la garantía registrada con esa clave de idempotencia. */
  @Query("select g.pedido from Garantia g where g.claveIdempotencia = :clave")
  Optional<Pedido> porClaveDeGarantia(@Param("clave") UUID clave);

  /**
   * Bloqueo pesimista de fila. Serializa los cambios concurrentes a un mismo
   * pedido y evita que dos operaciones lean el mismo estado y se pisen.
   */
  @Lock(LockModeType.PESSIMISTIC_WRITE)
  @Query("select p from Pedido p where p.id = :id")
  Optional<Pedido> bloquear(@Param("id") UUID id);

  /** Los contadores de pedidos por estado: una sola consulta agregada. */
  @Query(
      """
      select
        count(p) filter (where p.anulado = false
          and exists (select 1 from Prenda pr where pr.pedido = p and pr.estado = :enGarantia))
          as enGarantia,
        count(p) filter (where p.anulado = false
          and not exists (
            select 1 from Prenda pr where pr.pedido = p and pr.estado = :enGarantia)
          and exists (select 1 from Prenda pr where pr.pedido = p and pr.estado = :enProceso))
          as enProceso,
        count(p) filter (where p.anulado = false
          and not exists (select 1 from Prenda pr where pr.pedido = p
            and pr.estado in (:enProceso, :enGarantia))
          and exists (select 1 from Prenda pr where pr.pedido = p and pr.estado = :finalizado))
          as finalizados,
        count(p) filter (where p.anulado = false
          and not exists (
            select 1 from Prenda pr where pr.pedido = p and pr.estado <> :entregado))
          as entregados,
        count(p) filter (where p.anulado = true) as anulados,
        count(p) filter (where p.anulado = false and p.fechaEntrega < :hoy
          and exists (select 1 from Prenda pr where pr.pedido = p and pr.estado <> :entregado
            and pr.enGarantia = false))
          as vencidos,
        count(p) filter (where p.anulado = false and p.fechaEntrega = :hoy
          and exists (select 1 from Prenda pr where pr.pedido = p and pr.estado <> :entregado
            and pr.enGarantia = false))
          as paraHoy
      from Pedido p
      """)
  Contadores contar(
      @Param("hoy") LocalDate hoy,
      @Param("enGarantia") EstadoPrenda enGarantia,
      @Param("enProceso") EstadoPrenda enProceso,
      @Param("finalizado") EstadoPrenda finalizado,
      @Param("entregado") EstadoPrenda entregado);

  /**
   * Among non-cancelled orders, the first three buckets exclude each other. An order counts as
   * enGarantia if any garment is in EN_GARANTIA, otherwise as enProceso if any is in EN_PROCESO,
   * otherwise as finalizados if any is FINALIZADO. For example, garments in EN_PROCESO and
   * FINALIZADO count only under enProceso. Entregados needs every garment ENTREGADO, so an order
   * with no garments also counts there. Vencidos and paraHoy need a garment that is not delivered
   * and has enGarantia false, with the due date before today or equal to it.
   */
  interface Contadores {
    long getEnGarantia();

    long getEnProceso();

    long getFinalizados();

    long getEntregados();

    long getAnulados();

    long getVencidos();

    long getParaHoy();
  }
}
