/*
 * Reads clients and their order balances for the current tenant. Derived queries look clients up
 * by phone and check that a phone is unique. The native SQL reads the pedidos, prendas and abonos
 * tables directly and filters each table by the tenant id it receives. An order's total is unit
 * price times quantity over its non-deleted garments, minus the discount, plus the guarantee
 * charge. Paid is the sum of non-voided payments, and coalesce turns "no rows" into 0.
 */
package com.welvitia.clientes;

import com.welvitia.clientes.domain.Cliente;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * JpaSpecificationExecutor supplies findAll(Specification, Pageable), which listar uses with
 * ClienteFiltros. In saldosPendientes each order's debt is clamped at zero before summing, so
 * overpayment on one order does not offset another: one order owing 50 and one overpaid by 20 give
 * 50, not 30. tienePedidosActivos is true if any live order has a garment not ENTREGADO, or a
 * total above what was paid. Results of Object[] queries follow their select column order.
 */
public interface ClienteRepository
    extends JpaRepository<Cliente, UUID>, JpaSpecificationExecutor<Cliente> {

  /** Id, nombre, apellido y teléfono de varios clientes en una sola consulta. */
  @Query(
      value =
          """
          select c.id, c.nombre, c.apellido, c.telefono from clientes c
          where c.tenant_id = :tenantId and c.id in (:ids)
          """,
      nativeQuery = true)
  List<Object[]> datosParaPedidos(
      @Param("tenantId") UUID tenantId, @Param("ids") Collection<UUID> ids);

  /** El cliente dueño de un teléfono. */
  Optional<Cliente> findByTelefono(String telefono);

  /** Hasta 8 clientes cuyo teléfono <em>empieza</em> por esos dígitos, ordenados por teléfono. */
  List<Cliente> findTop8ByTelefonoStartingWithOrderByTelefonoAsc(String telefono);

  /** ¿Hay ya un cliente con este teléfono? */
  boolean existsByTelefono(String telefono);

  /** ¿Tiene otro cliente, distinto de {@code id}, este teléfono? */
  boolean existsByTelefonoAndIdNot(String telefono, UUID id);

  /**
   * ¿Hay pedidos que impidan borrarlo? Activos: sin entregar, o con plata por cobrar. No se puede
   * borrar a quien le debe a la tienda.
   */
  @Query(
      value =
          """
          select exists (
            select 1 from pedidos p
            where p.tenant_id = :tenantId and p.cliente_id = :clienteId
              and p.eliminado = false and p.anulado = false
              and (
                exists (select 1 from prendas pr
                        where pr.tenant_id = :tenantId and pr.pedido_id = p.id
                          and pr.eliminado = false and pr.estado <> 'ENTREGADO')
                or coalesce((select sum(pr.precio_unitario * pr.cantidad) from prendas pr
                             where pr.tenant_id = :tenantId and pr.pedido_id = p.id
                               and pr.eliminado = false), 0)
                   - p.descuento + p.cargo_garantia
                   > coalesce((select sum(a.monto) from abonos a
                               where a.tenant_id = :tenantId and a.pedido_id = p.id
                                 and a.anulado = false), 0)
              )
          )
          """,
      nativeQuery = true)
  boolean tienePedidosActivos(@Param("tenantId") UUID tenantId, @Param("clienteId") UUID clienteId);

  /**
   * Saldo pendiente por cliente; los que no deben nada no aparecen. Pedidos anulados o eliminados
   * no suman.
   */
  @Query(
      value =
          """
          select t.cliente_id, sum(greatest(t.total - t.abonado, 0))
          from (
            select p.cliente_id,
                   coalesce((select sum(pr.precio_unitario * pr.cantidad) from prendas pr
                             where pr.tenant_id = :tenantId and pr.pedido_id = p.id
                               and pr.eliminado = false), 0)
                     - p.descuento + p.cargo_garantia as total,
                   coalesce((select sum(a.monto) from abonos a
                             where a.tenant_id = :tenantId and a.pedido_id = p.id
                               and a.anulado = false), 0) as abonado
            from pedidos p
            where p.tenant_id = :tenantId and p.cliente_id in (:ids)
              and p.eliminado = false and p.anulado = false
          ) t
          group by t.cliente_id
          having sum(greatest(t.total - t.abonado, 0)) > 0
          """,
      nativeQuery = true)
  List<Object[]> saldosPendientes(
      @Param("tenantId") UUID tenantId, @Param("ids") Collection<UUID> ids);
}
