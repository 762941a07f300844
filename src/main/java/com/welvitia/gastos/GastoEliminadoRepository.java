/*
 * Reads expense rows straight from the gastos table with JDBC, so rows marked eliminado are
 * visible, and clears that mark to restore one. listar builds a WHERE clause and its named
 * parameters together from whichever Criterios fields are set, always scoped to the tenant. It
 * then runs a count and a page query over that same clause to fill a PageImpl. Text search folds
 * accents in SQL with translate and may also match an ID prefix. Ordering is limited to the
 * columns in COLUMNAS.
 */
package com.welvitia.gastos;

import com.welvitia.gastos.domain.TipoGasto;
import com.welvitia.pedidos.domain.MetodoPago;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Los gastos que se eliminaron, y la restauración. Consulta la tabla directamente
 * con JDBC, incluidos los eliminados. Búsqueda sin tildes.
 */
@Repository
public class GastoEliminadoRepository {

    /**
     * Maps the sort property names the API accepts to column names. Any other property is dropped
     * in orden, so request text never enters the ORDER BY.
     */
    private static final Map<String, String> COLUMNAS =
            Map.of("fecha", "fecha", "monto", "monto", "creadoEn", "creado_en", "razon", "razon");

    private final NamedParameterJdbcTemplate jdbc;

    /**
     * One row as read by fila, with version and eliminado taken straight from their columns.
     */
    public record Fila(UUID id, String razon, BigDecimal monto, MetodoPago metodo, LocalDate fecha,
            Instant creadoEn, UUID creadoPor, TipoGasto tipo, long version, boolean eliminado) {}

    /** Los filtros del listado. */
    public record Criterios(String patron, String provisional, LocalDate desde, LocalDate hasta,
            MetodoPago metodo, TipoGasto tipo, Boolean eliminado) {}

    public GastoEliminadoRepository(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** Una página con los criterios aplicados ({@code eliminado} null = todos). */
    public Page<Fila> listar(UUID tenant, Criterios c, Pageable pageable) {
        // Every query is limited to the tenant. The other conditions are appended with AND, so the
        // clause stays valid whatever subset of filters is present.
        StringBuilder where = new StringBuilder(" WHERE g.tenant_id = :tenant");
        MapSqlParameterSource params = new MapSqlParameterSource("tenant", tenant);
        // A null eliminado adds no condition, which lists deleted and current rows alike; true or
        // false keeps one side only.
        if (c.eliminado() != null) {
            where.append(" AND g.eliminado = :eliminado");
            params.addValue("eliminado", c.eliminado());
        }
        String patron = c.patron();
        LocalDate desde = c.desde();
        LocalDate hasta = c.hasta();
        MetodoPago metodo = c.metodo();
        TipoGasto tipo = c.tipo();
        // The provisional prefix is only used inside the text search, so with a null patron it is
        // ignored even if set. The parentheses keep the OR from escaping the tenant condition.
        if (patron != null) {
            where.append(" AND (translate(lower(g.razon), :conTilde, :sinTilde) LIKE :patron");
            // También por número provisional (prefijo del ID).
            if (c.provisional() != null) {
                where.append(" OR CAST(g.id AS text) LIKE :provisional");
                // The prefix becomes a starts-with match on the ID's text form; for example,
                // provisional 1a2b3c gives 1a2b3c%.
                params.addValue("provisional", c.provisional() + "%");
            }
            where.append(")");
            // translate swaps each character of the first string for the one at the same position
            // in the second, after lowercasing the column. A patron with capitals or accents
            // therefore would not match, and both strings must stay the same length to keep the
            // pairs aligned.
            params.addValue("conTilde", "áàäâãéèëêíìïîóòöôõúùüûñç")
                    .addValue("sinTilde", "aaaaaeeeeiiiiooooouuuunc")
                    .addValue("patron", patron);
        }
        // Both date bounds are inclusive and are sent as java.sql.Date; metodo and tipo are
        // compared by their enum name().
        if (desde != null) { where.append(" AND g.fecha >= :desde"); params.addValue("desde", Date.valueOf(desde)); }
        if (hasta != null) { where.append(" AND g.fecha <= :hasta"); params.addValue("hasta", Date.valueOf(hasta)); }
        if (metodo != null) { where.append(" AND g.metodo = :metodo"); params.addValue("metodo", metodo.name()); }
        if (tipo != null) { where.append(" AND g.tipo = :tipo"); params.addValue("tipo", tipo.name()); }

        // The count runs before limite and desde_fila are added and uses the same WHERE, so total
        // counts every matching row, not just this page.
        Long total = jdbc.queryForObject("SELECT count(*) FROM gastos g" + where, params, Long.class);
        // The offset is page number times page size; for example, page 2 with size 20 skips 40
        // rows.
        params.addValue("limite", pageable.getPageSize()).addValue("desde_fila", pageable.getOffset());
        List<Fila> filas = jdbc.query(
                "SELECT g.id, g.razon, g.monto, g.metodo, g.fecha, g.creado_en, g.creado_por, g.tipo,"
                        + " g.version, g.eliminado FROM gastos g" + where + orden(pageable.getSort())
                        + " LIMIT :limite OFFSET :desde_fila",
                params, (rs, n) -> fila(rs));
        // A null count becomes 0, so PageImpl always gets a number.
        return new PageImpl<>(filas, pageable, total == null ? 0L : total);
    }

    /** Restaura un gasto eliminado. */
    public boolean restaurar(UUID tenant, UUID id) {
        // Only a row of this tenant that is currently deleted is touched, so the result is true
        // only when exactly one row changed. An unknown id, another tenant's id or an already
        // current row all give false.
        return jdbc.update("UPDATE gastos SET eliminado = false WHERE id = :id AND tenant_id = :tenant AND eliminado = true",
                new MapSqlParameterSource("id", id).addValue("tenant", tenant)) == 1;
    }

    /** Traduce el orden pedido a SQL; solo admite las columnas conocidas. */
    private static String orden(Sort sort) {
        StringBuilder sql = new StringBuilder();
        // Orders are applied in the sequence requested; for example, sort=monto,desc plus sort=foo
        // gives ORDER BY g.monto DESC.
        for (Sort.Order o : sort) {
            String columna = COLUMNAS.get(o.getProperty());
            if (columna != null) {
                sql.append(sql.isEmpty() ? " ORDER BY " : ", ").append("g.").append(columna)
                        .append(o.isAscending() ? " ASC" : " DESC");
            }
        }
        // With no usable order, rows go by newest date and then newest creation, so rows from the
        // same day keep a fixed order across pages.
        return sql.isEmpty() ? " ORDER BY g.fecha DESC, g.creado_en DESC" : sql.toString();
    }

    private static Fila fila(ResultSet rs) throws SQLException {
        // A null creado_en maps to a null Instant. metodo and tipo must hold names of existing
        // enum constants, or valueOf throws.
        Timestamp creado = rs.getTimestamp("creado_en");
        return new Fila(rs.getObject("id", UUID.class), rs.getString("razon"), rs.getBigDecimal("monto"),
                MetodoPago.valueOf(rs.getString("metodo")), rs.getDate("fecha").toLocalDate(),
                creado == null ? null : creado.toInstant(), rs.getObject("creado_por", UUID.class),
                TipoGasto.valueOf(rs.getString("tipo")), rs.getLong("version"), rs.getBoolean("eliminado"));
    }
}
