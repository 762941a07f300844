/*
 * Runs tenant-scoped aggregate SQL through NamedParameterJdbcTemplate to feed the reports. Most
 * queries prepend the TOTALES common table expression, and the receivables queries also append
 * ABONADO. Order totals and paid amounts are computed once in SQL, and the final SELECT only
 * filters, groups and orders. Every query binds :tenant from TenantContext through base(), so
 * callers must run on a thread where the tenant is set. Rows map directly into InformeDtos
 * records, and order numbers are rendered by Pedido.numeroVisible.
 */
package com.welvitia.informes;

import com.welvitia.common.tenant.TenantContext;
import com.welvitia.common.tiempo.Fechas;
import com.welvitia.informes.dto.InformeDtos;
import com.welvitia.pedidos.domain.Pedido;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Consultas agregadas para los informes. El total de un pedido es
 * precio × cantidad de sus prendas menos el descuento (sin bajar de cero),
 * más su cargo de garantía.
 */
@Repository
public class InformeRepository {

    /** Total por pedido (no eliminados). */
    private static final String TOTALES = """
            WITH tot AS (
                SELECT p.id, p.numero_global, p.numero, p.fecha, p.fecha_entrega, p.cliente_id,
                       p.anulado, p.creado_en,
                       GREATEST(COALESCE(SUM(pr.precio_unitario * pr.cantidad), 0) - p.descuento, 0)
                         + p.cargo_garantia
                           AS total
                  FROM pedidos p
                  LEFT JOIN prendas pr ON pr.pedido_id = p.id AND NOT pr.eliminado
                 WHERE p.tenant_id = :tenant AND NOT p.eliminado
                 GROUP BY p.id
            )
            """;

    /** Abonado por pedido (abonos no anulados). */
    private static final String ABONADO = """
            , ab AS (
                SELECT a.pedido_id, SUM(a.monto) AS abonado
                  FROM abonos a
                 WHERE a.tenant_id = :tenant AND NOT a.anulado
                 GROUP BY a.pedido_id
            )
            """;

    /**
     * This fragment is spliced into the SQL text rather than bound as a parameter. It only works
     * in queries that join clientes under the alias c.
     */
    private static final String CLIENTE = "c.nombre || ' ' || c.apellido";

    private final NamedParameterJdbcTemplate jdbc;

    public InformeRepository(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    // ── Ventas ───────────────────────────────────────────────────────────────

    /** Ventas por día de recibido en el periodo (inclusivo). */
    public List<InformeDtos.VentaDia> ventasPorDia(LocalDate inicio, LocalDate fin) {
        // Annulled orders are removed only after TOTALES has computed the totals. BETWEEN includes
        // both ends of the range. A day with no orders returns no row, so a three-day period
        // yields at most three rows; the service fills in the missing days.
        String sql = TOTALES + """
                SELECT fecha, COUNT(*) AS pedidos, SUM(total) AS ventas
                  FROM tot
                 WHERE NOT anulado AND fecha BETWEEN :inicio AND :fin
                 GROUP BY fecha
                """;
        return jdbc.query(sql, periodo(inicio, fin),
                (rs, i) -> new InformeDtos.VentaDia(
                        rs.getObject("fecha", LocalDate.class),
                        rs.getLong("pedidos"), rs.getBigDecimal("ventas")));
    }

    /** Ventas por hora (0-23) del día; solo registra las horas con ventas. */
    public Map<Integer, BigDecimal> ventasPorHora(LocalDate dia) {
        // The day is filtered on the fecha column, but the hour comes from creado_en converted to
        // the local zone. An order whose fecha is the requested day is therefore placed under the
        // hour it was created. The result is always in the range 0-23.
        String sql = TOTALES + """
                SELECT CAST(EXTRACT(HOUR FROM creado_en AT TIME ZONE :zona) AS INT) AS hora,
                       SUM(total) AS ventas
                  FROM tot
                 WHERE NOT anulado AND fecha = :inicio
                 GROUP BY 1
                """;
        // Hours with no sales get no entry. The caller substitutes zero for them.
        Map<Integer, BigDecimal> porHora = new HashMap<>();
        // periodo(dia, dia) also binds :fin, which this query does not reference. The zone is
        // bound as its id string so that AT TIME ZONE can use it.
        jdbc.query(sql, periodo(dia, dia).addValue("zona", Fechas.ZONA.getId()),
                (RowCallbackHandler) rs -> porHora.put(rs.getInt("hora"), rs.getBigDecimal("ventas")));
        return porHora;
    }

    // ── Cartera ──────────────────────────────────────────────────────────────

    public record ResumenCartera(long pedidos, BigDecimal adeudado) {
    }

    /** Foto actual de la cartera: total adeudado y cuántos pedidos lo deben. */
    public ResumenCartera resumenCartera() {
        // The balance is total minus abonado, and only positive balances are counted. A total of
        // 100 with 30 paid adds 70. A total of 100 with 120 paid is excluded rather than
        // subtracting 20. An aggregate without GROUP BY always returns exactly one row, and the
        // outer COALESCE makes it 0, so queryForObject never fails on an empty tenant.
        String sql = TOTALES + ABONADO + """
                SELECT COUNT(*) AS pedidos,
                       COALESCE(SUM(t.total - COALESCE(ab.abonado, 0)), 0) AS adeudado
                  FROM tot t LEFT JOIN ab ON ab.pedido_id = t.id
                 WHERE NOT t.anulado AND t.total - COALESCE(ab.abonado, 0) > 0
                """;
        return jdbc.queryForObject(sql, base(),
                (rs, i) -> new ResumenCartera(rs.getLong("pedidos"), rs.getBigDecimal("adeudado")));
    }

    /**
     * Uses the same positive-balance rule as resumenCartera. The inner join to clientes drops any
     * order without a matching client. Rows are ordered by largest balance first, with ties going
     * to the earliest delivery date. At most limite rows are returned.
     */
    public List<InformeDtos.PedidoConSaldo> mayoresSaldos(int limite) {
        String sql = TOTALES + ABONADO + """
                SELECT t.id, t.numero_global, t.numero, t.total, t.fecha_entrega,
                       t.total - COALESCE(ab.abonado, 0) AS saldo,
                       """ + CLIENTE + """
                 AS cliente
                  FROM tot t
                  LEFT JOIN ab ON ab.pedido_id = t.id
                  JOIN clientes c ON c.id = t.cliente_id
                 WHERE NOT t.anulado AND t.total - COALESCE(ab.abonado, 0) > 0
                 ORDER BY saldo DESC, t.fecha_entrega
                 LIMIT :limite
                """;
        return jdbc.query(sql, base().addValue("limite", limite),
                (rs, i) -> new InformeDtos.PedidoConSaldo(
                        rs.getObject("id", UUID.class), numero(rs),
                        rs.getString("cliente"), rs.getBigDecimal("total"),
                        rs.getBigDecimal("saldo"), rs.getObject("fecha_entrega", LocalDate.class)));
    }

    // ── Por entregar ─────────────────────────────────────────────────────────

    /** Pedidos con piezas sin entregar y fecha de entrega hasta hoy más los días dados. */
    public List<InformeDtos.PedidoPorEntregar> porEntregar(LocalDate hoy, int dias) {
        // This query does not use TOTALES. The inner join to prendas keeps only pieces that are
        // not deleted, not ENTREGADO and not en_garantia, so an order with no such piece does not
        // appear at all. pendientes sums quantities, not rows: two pieces of quantity 3 give 6.
        // There is no lower date bound, so every overdue order is included. c.nombre and
        // c.apellido are in GROUP BY because CLIENTE selects them.
        String sql = """
                SELECT p.id, p.numero_global, p.numero, p.fecha_entrega,
                       SUM(pr.cantidad) AS pendientes,
                       """ + CLIENTE + """
                 AS cliente
                  FROM pedidos p
                  JOIN prendas pr ON pr.pedido_id = p.id AND NOT pr.eliminado
                                 AND pr.estado <> 'ENTREGADO' AND NOT pr.en_garantia
                  JOIN clientes c ON c.id = p.cliente_id
                 WHERE p.tenant_id = :tenant AND NOT p.eliminado AND NOT p.anulado
                   AND p.fecha_entrega <= :limite
                 GROUP BY p.id, c.nombre, c.apellido
                 ORDER BY p.fecha_entrega, p.numero
                """;
        // With dias = 3, limite is today plus three days, so the list covers everything overdue,
        // today, and the next three days.
        return jdbc.query(sql, base().addValue("limite", hoy.plusDays(dias)),
                (rs, i) -> {
                    LocalDate entrega = rs.getObject("fecha_entrega", LocalDate.class);
                    // A NULL fecha_entrega fails the <= :limite filter, so entrega is never null
                    // here. Earlier than hoy is VENCIDO, equal to hoy is HOY, and anything up to
                    // the limit is PROXIMO.
                    InformeDtos.CategoriaEntrega categoria = entrega.isBefore(hoy)
                            ? InformeDtos.CategoriaEntrega.VENCIDO
                            : entrega.isEqual(hoy) ? InformeDtos.CategoriaEntrega.HOY
                                    : InformeDtos.CategoriaEntrega.PROXIMO;
                    return new InformeDtos.PedidoPorEntregar(rs.getObject("id", UUID.class), numero(rs),
                            rs.getString("cliente"), entrega, categoria, rs.getLong("pendientes"));
                });
    }

    /**
     * Builds a new parameter source on each call so that queries never share bound values. It
     * reads the tenant at the moment of the call.
     */
    private static MapSqlParameterSource base() {
        return new MapSqlParameterSource().addValue("tenant", TenantContext.getTenantId());
    }

    /**
     * Adds the :inicio and :fin bounds on top of the tenant parameter.
     */
    private static MapSqlParameterSource periodo(LocalDate inicio, LocalDate fin) {
        return base().addValue("inicio", inicio).addValue("fin", fin);
    }

    /** Inicio del día en la zona del local, expresado en UTC. */
    private static OffsetDateTime inicioDelDia(LocalDate dia) {
        return dia.atStartOfDay(Fechas.ZONA).toInstant().atOffset(ZoneOffset.UTC);
    }

    /**
     * Rows passed in must include the numero column. Its raw value is turned into the displayed
     * order number.
     */
    private static String numero(ResultSet rs) throws SQLException {
        return Pedido.numeroVisible(rs.getLong("numero"));
    }
}
