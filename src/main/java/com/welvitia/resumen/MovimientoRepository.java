/*
 * Builds the cash-movement queries behind the summary: one UNION ALL of payments, refunds and
 * expenses is wrapped as a subquery, then grouped by day, type and method, netted by hour, or
 * filtered and paged. Every query takes its tenant, time zone and date bounds from parametros, and
 * the paged query also adds the search values from busqueda, so both helpers must fill the
 * parameters before any SQL runs. Row mappers turn the tipo and metodo text columns back into enum
 * constants.
 */
package com.welvitia.resumen;

import com.welvitia.common.busqueda.SinTildes;
import com.welvitia.common.tenant.TenantContext;
import com.welvitia.common.tiempo.Fechas;
import com.welvitia.pedidos.domain.MetodoPago;
import com.welvitia.pedidos.domain.Pedido;
import com.welvitia.resumen.dto.ResumenDtos;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Abonos, devoluciones y gastos del periodo, reunidos en una sola UNION ALL que
 * alimenta todas las consultas.
 *
 * <p>Las devoluciones aparecen como un movimiento más en el día en que se anuló
 * el abono, con su pedido y el monto completo del abono.
 */
@Repository
public class MovimientoRepository {

    /**
     * Payments and refunds are filtered on timestamps with the half-open range desde to hasta,
     * while expenses use their fecha column with an inclusive BETWEEN inicio AND fin. A payment
     * voided for DEVOLUCION stays as ABONO on its creation day and also appears as DEVOLUCION on
     * its void day, so a 100 payment that is later refunded nets to zero across the period.
     * Payments voided for any other reason appear in neither branch. All three branches must keep
     * the same column count and order for the UNION ALL.
     */
    private static final String MOVIMIENTOS = """
            SELECT 'ABONO' AS tipo, a.id, CAST(a.creado_en AT TIME ZONE :zona AS DATE) AS fecha,
                   a.creado_en AS momento, a.metodo, a.monto, NULL AS razon, p.id AS pedido_id,
                   p.numero_global, p.numero, c.nombre || ' ' || c.apellido AS cliente
              FROM abonos a
              JOIN pedidos p ON p.id = a.pedido_id
              JOIN clientes c ON c.id = p.cliente_id
             WHERE a.tenant_id = :tenant AND a.creado_en >= :desde AND a.creado_en < :hasta
               AND (NOT a.anulado OR a.motivo_anulacion = 'DEVOLUCION')
            UNION ALL
            SELECT 'DEVOLUCION', a.id, CAST(a.anulado_en AT TIME ZONE :zona AS DATE),
                   a.anulado_en, a.metodo, a.monto, NULL, p.id,
                   p.numero_global, p.numero, c.nombre || ' ' || c.apellido
              FROM abonos a
              JOIN pedidos p ON p.id = a.pedido_id
              JOIN clientes c ON c.id = p.cliente_id
             WHERE a.tenant_id = :tenant AND a.anulado AND a.motivo_anulacion = 'DEVOLUCION'
               AND a.anulado_en >= :desde AND a.anulado_en < :hasta
            UNION ALL
            SELECT 'GASTO', g.id, g.fecha, g.creado_en, g.metodo, g.monto, g.razon, NULL,
                   NULL, NULL, NULL
              FROM gastos g
             WHERE g.tenant_id = :tenant AND NOT g.eliminado AND g.fecha BETWEEN :inicio AND :fin
            """;

    /** Filtros por tipo, método y búsqueda sin tildes por cliente, razón o número de pedido. */
    private static final String FILTROS = """
             WHERE (CAST(:tipo AS VARCHAR) IS NULL OR m.tipo = :tipo)
               AND (CAST(:metodo AS VARCHAR) IS NULL OR m.metodo = :metodo)
               AND (CAST(:patron AS VARCHAR) IS NULL
                    OR translate(lower(m.cliente), :conTilde, :sinTilde) LIKE :patron
                    OR translate(lower(m.razon), :conTilde, :sinTilde) LIKE :patron
                    OR (m.numero = CAST(:numero AS BIGINT)
                        AND (CAST(:numeroGlobal AS BIGINT) IS NULL OR m.numero_global = CAST(:numeroGlobal AS BIGINT))))
            """;

    /** Un número de pedido solo se acepta con el formato exacto: #numero o #global-numero. */
    private static final Pattern NUMERO = Pattern.compile("^#?(?:(\\d{1,18})-)?(\\d{1,18})$");

    private final NamedParameterJdbcTemplate jdbc;

    public MovimientoRepository(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * Una fila por día × tipo × método.
     */
    public List<ResumenDtos.SumaMovimientos> sumas(LocalDate inicio, LocalDate fin) {
        // Grouping the union yields one row per day, type and method combination that actually
        // occurred; combinations with no movements produce no row at all.
        String sql = "SELECT m.fecha, m.tipo, m.metodo, SUM(m.monto) AS monto FROM ("
                + MOVIMIENTOS + ") m GROUP BY m.fecha, m.tipo, m.metodo";
        // valueOf throws IllegalArgumentException if a stored tipo or metodo text does not exactly
        // match a constant name.
        return jdbc.query(sql, parametros(inicio, fin), (rs, fila) -> new ResumenDtos.SumaMovimientos(
                rs.getObject("fecha", LocalDate.class),
                ResumenDtos.TipoMovimiento.valueOf(rs.getString("tipo")),
                MetodoPago.valueOf(rs.getString("metodo")),
                rs.getBigDecimal("monto")));
    }

    /** Neto por hora del día: abono suma, devolución resta, gasto no es ingreso. */
    public Map<Integer, BigDecimal> ingresosPorHora(LocalDate inicio, LocalDate fin) {
        // The hour comes from momento converted to the configured zone, so a payment at 14:30
        // local time lands in key 14. Refunds subtract their full amount in the hour they were
        // voided: a 100 payment at hour 9 refunded at hour 16 gives 9 -> 100 and 16 -> -100.
        String sql = "SELECT CAST(EXTRACT(HOUR FROM m.momento AT TIME ZONE :zona) AS INT) AS hora,"
                + " SUM(CASE WHEN m.tipo = 'ABONO' THEN m.monto ELSE -m.monto END) AS neto"
                + " FROM (" + MOVIMIENTOS + ") m WHERE m.tipo <> 'GASTO' GROUP BY 1";
        // Hours with no payments or refunds are absent from the map, not mapped to zero.
        Map<Integer, BigDecimal> porHora = new HashMap<>();
        jdbc.query(sql, parametros(inicio, fin),
                (RowCallbackHandler) rs -> porHora.put(rs.getInt("hora"), rs.getBigDecimal("neto")));
        return porHora;
    }

    public Page<ResumenDtos.MovimientoResponse> pagina(LocalDate inicio, LocalDate fin,
            ResumenDtos.TipoMovimiento tipo, MetodoPago metodo, String buscar, boolean recientesPrimero,
            Pageable pageable) {
        // One parameter set serves both the count and the page query, so their filters and bounds
        // always match. A null tipo or metodo becomes SQL NULL, which FILTROS treats as no filter.
        MapSqlParameterSource params = busqueda(parametros(inicio, fin), buscar)
                .addValue("tipo", tipo != null ? tipo.name() : null)
                .addValue("metodo", metodo != null ? metodo.name() : null)
                .addValue("limite", pageable.getPageSize())
                .addValue("desplazamiento", pageable.getOffset());
        String donde = " FROM (" + MOVIMIENTOS + ") m" + FILTROS;

        // The count runs over the same filtered subquery without LIMIT, so PageImpl reports the
        // full number of matches rather than this page's size.
        Long total = jdbc.queryForObject("SELECT COUNT(*)" + donde, params, Long.class);
        // The direction comes only from the boolean, so only ASC or DESC is ever concatenated into
        // the SQL.
        String orden = recientesPrimero ? "DESC" : "ASC";
        // Ordering by date, then timestamp, then id gives a total order, so rows with equal
        // timestamps keep the same position from page to page under LIMIT and OFFSET.
        String sql = "SELECT * FROM (" + MOVIMIENTOS + ") m" + FILTROS
                + " ORDER BY m.fecha " + orden + ", m.momento " + orden + ", m.id"
                + " LIMIT :limite OFFSET :desplazamiento";
        List<ResumenDtos.MovimientoResponse> contenido = jdbc.query(sql, params,
                (rs, fila) -> movimiento(rs));
        return new PageImpl<>(contenido, pageable, total != null ? total : 0L);
    }

    /**
     * When inicio equals fin, desde is that day's midnight in Fechas.ZONA and hasta the next day's
     * midnight, both converted to UTC, so the timestamp range covers exactly one local day. inicio
     * and fin themselves bound the expense dates.
     */
    private static MapSqlParameterSource parametros(LocalDate inicio, LocalDate fin) {
        return new MapSqlParameterSource()
                .addValue("tenant", TenantContext.getTenantId())
                .addValue("zona", Fechas.ZONA.getId())
                .addValue("inicio", inicio)
                .addValue("fin", fin)
                .addValue("desde", utc(inicio.atStartOfDay(Fechas.ZONA).toInstant()))
                .addValue("hasta", utc(fin.plusDays(1).atStartOfDay(Fechas.ZONA).toInstant()));
    }

    /**
     * A null or blank search gives a null patron, which switches off the text and number clauses
     * together. A search matching NUMERO also sets numero, plus numeroGlobal when present:
     * '#12-345' gives numeroGlobal 12 and numero 345, '345' gives numero 345 under any global
     * number, and 'abc' leaves both null, so only the text comparison can match. The 18-digit cap
     * keeps parseLong from overflowing. The two translate strings have equal length and pair each
     * accented letter with its plain one.
     */
    private static MapSqlParameterSource busqueda(MapSqlParameterSource params, String buscar) {
        String limpio = buscar == null ? "" : buscar.trim();
        Matcher numero = NUMERO.matcher(limpio);
        boolean esNumero = numero.matches();
        return params
                .addValue("patron", limpio.isEmpty() ? null : SinTildes.patron(limpio))
                .addValue("conTilde", "áàäâãéèëêíìïîóòöôõúùüûñç")
                .addValue("sinTilde", "aaaaaeeeeiiiiooooouuuunc")
                .addValue("numero", esNumero ? Long.parseLong(numero.group(2)) : null)
                .addValue("numeroGlobal", esNumero && numero.group(1) != null
                        ? Long.parseLong(numero.group(1)) : null);
    }

    private static OffsetDateTime utc(Instant instante) {
        return instante.atOffset(ZoneOffset.UTC);
    }

    /**
     * Maps one union row to a response. Expense rows carry a null pedido_id, numero and cliente.
     */
    private static ResumenDtos.MovimientoResponse movimiento(ResultSet rs) throws SQLException {
        // getLong returns 0 for SQL NULL, so wasNull is what separates an expense row, which has
        // no order number, from a real number.
        long local = rs.getLong("numero");
        String numero = rs.wasNull() ? null : Pedido.numeroVisible(local);
        return new ResumenDtos.MovimientoResponse(
                ResumenDtos.TipoMovimiento.valueOf(rs.getString("tipo")),
                rs.getObject("id", UUID.class),
                rs.getObject("fecha", LocalDate.class),
                rs.getObject("momento", OffsetDateTime.class).toInstant(),
                MetodoPago.valueOf(rs.getString("metodo")),
                rs.getBigDecimal("monto"),
                rs.getString("razon"),
                rs.getObject("pedido_id", UUID.class),
                numero,
                rs.getString("cliente"));
    }
}
