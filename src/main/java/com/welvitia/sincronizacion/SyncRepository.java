/*
 * Finds, with SQL, which rows of one tenant changed after a marker instant. It returns ids with
 * their soft-delete flag, and for paged queries also the change instant, but never full rows.
 * Every query gets :tenant and :desde from parametros, and paged queries also get :limite. A null
 * desde turns each query into a full listing of the live rows. Paged queries ask for one row more
 * than the limit so the caller can tell whether another page exists.
 */
package com.welvitia.sincronizacion;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.UUID;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Diferencial de bajada: arranca del marcador {@code desde} (el {@code ahora} que la
 * app guardó del sync anterior) y junta, en SQL, todo lo cambiado desde entonces.
 * {@code ahora} sale de {@code clock_timestamp()} (reloj de la BD, compartido por
 * todas las instancias): así no depende del reloj de la app ni del reparto de
 * peticiones.
 *
 * <p><b>Pedidos:</b> un hijo también cambia sin tocar {@code pedidos} (editar una
 * prenda, registrar un abono), así que "cambiado" es el máximo del propio pedido y
 * el de sus prendas y abonos ({@code GREATEST(...)}).
 *
 * <p><b>Borrado lógico:</b> un pedido recién borrado tiene un {@code cambio_en} alto,
 * así que sale por ese mismo marcador y la app lo recibe ya marcado como eliminado.
 */
@Repository
class SyncRepository {

    private final NamedParameterJdbcTemplate jdbc;

    SyncRepository(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** Reloj de la BD: el marcador de este sync. */
    Instant ahora() {
        // clock_timestamp() gives the real current time even inside the read-only transaction that
        // the service opens, where now() would stay fixed at the transaction start.
        return jdbc.getJdbcTemplate()
                .queryForObject("SELECT clock_timestamp()", OffsetDateTime.class)
                .toInstant();
    }

    /** Desde cuándo el tenant pidió una copia completa, o null si no la pidió. */
    Instant copiaCompletaDesde(UUID tenant) {
        List<OffsetDateTime> rows = jdbc.queryForList(
                "SELECT sync_completo_desde FROM tenants WHERE id = :tenant",
                new MapSqlParameterSource("tenant", tenant), OffsetDateTime.class);
        // An empty list means there is no tenant row, and a null column means no copy was
        // requested. Both return null, which callers read as "never requested".
        if (rows.isEmpty() || rows.getFirst() == null) return null;
        return rows.getFirst().toInstant();
    }

    /** IDs cambiados (con su borrado lógico, si la tabla lo tiene) de una lista simple. */
    List<Cambio> catalogo(Tabla tabla, UUID tenant, Instant desde) {
        // Tables without soft delete get the literal FALSE, so the shared mapper can always read
        // an eliminado column. For ABREVIATURAS every row reaches the service as live.
        String eliminado = tabla.conBorradoLogico ? "eliminado" : "FALSE";
        // The table name is spliced in from the enum because table names can't be bound
        // parameters. A full listing skips soft-deleted rows, while a differential keeps them so
        // the app receives them as deletions.
        String sql = "SELECT id, " + eliminado + " AS eliminado FROM " + tabla.nombre
                + " WHERE tenant_id = :tenant"
                + (desde == null ? (tabla.conBorradoLogico ? " AND NOT eliminado" : "")
                                 : " AND cambio_en > :desde");
        return jdbc.query(sql, parametros(tenant, desde), SyncRepository::cambio);
    }

    /** Los IDs cambiados de gastos (activos y borrados: el borrado lógico va por el marcador). */
    List<Cambio> gastos(UUID tenant, Instant desde) {
        // The same rule as catalogo: a full copy has only live gastos, and a differential also
        // brings the soft-deleted ones.
        String sql = "SELECT id, eliminado FROM gastos WHERE tenant_id = :tenant"
                + (desde == null ? " AND NOT eliminado" : " AND cambio_en > :desde");
        return jdbc.query(sql, parametros(tenant, desde), SyncRepository::cambio);
    }

    /**
     * Shared mapper for catalogo and gastos. The instant is left null because those lists are not
     * paged and no cursor is taken from them.
     */
    private static Cambio cambio(ResultSet rs, int fila) throws SQLException {
        return new Cambio(rs.getObject("id", UUID.class), rs.getBoolean("eliminado"), null);
    }

    /**
     * Pedidos cambiados, página por página: el cambio_en efectivo (pedido +
     * prendas + abonos) lo calcula la BD y ahí mismo filtra, ordena y corta.
     * Devuelve un registro más de la cuenta para saber si hay más páginas.
     */
    List<Cambio> pedidos(UUID tenant, Instant desde, int limite) {
        // The inner select computes each pedido's effective change and the outer one filters on
        // it. With a marker, the inner select first narrows to the CANDIDATOS ids, so the GREATEST
        // subqueries only run for touched pedidos. Example: pedido cambio_en 10:00, a prenda at
        // 10:05 and no abonos gives GREATEST(10:00, 10:05, 10:00) = 10:05. Ordering by cambio and
        // then id gives a total order, so the last row of a page is a well-defined cursor.
        String sql = """
                SELECT id, eliminado, cambio FROM (
                    SELECT p.id, p.eliminado, %s AS cambio
                      FROM pedidos p
                     WHERE p.tenant_id = :tenant %s
                ) c
                 WHERE %s
                 ORDER BY cambio, id
                 LIMIT :limite
                """.formatted(CAMBIO_PEDIDO,
                desde == null ? "" : "AND p.id IN (" + CANDIDATOS + ")",
                desde == null ? "NOT eliminado" : "cambio > :desde");
        // limite + 1: with limite 300 the query returns up to 301 rows, and the 301st only signals
        // that more exist.
        return jdbc.query(sql, parametros(tenant, desde).addValue("limite", limite + 1),
                (rs, i) -> new Cambio(rs.getObject("id", UUID.class),
                        rs.getBoolean("eliminado"),
                        rs.getObject("cambio", OffsetDateTime.class).toInstant()));
    }

    /** Movimientos de material nuevos tras el marcador, página por página. */
    List<Cambio> movimientos(UUID tenant, Instant desde, int limite) {
        return historial("material_movimientos", tenant, desde, limite);
    }

    /** Cambios de gastos nuevos tras el marcador, página por página. */
    List<Cambio> cambiosGastos(UUID tenant, Instant desde, int limite) {
        return historial("gasto_cambios", tenant, desde, limite);
    }

    /**
     * tabla only ever comes from the two string constants above. History rows carry no delete
     * flag, so eliminado is always false. The order and the extra row work as in pedidos.
     */
    private List<Cambio> historial(String tabla, UUID tenant, Instant desde, int limite) {
        String sql = "SELECT id, cambio_en FROM " + tabla + " WHERE tenant_id = :tenant"
                + (desde == null ? "" : " AND cambio_en > :desde")
                + " ORDER BY cambio_en, id LIMIT :limite";
        return jdbc.query(sql, parametros(tenant, desde).addValue("limite", limite + 1),
                (rs, i) -> new Cambio(rs.getObject("id", UUID.class), false,
                        rs.getObject("cambio_en", OffsetDateTime.class).toInstant()));
    }

    /** Cuántos pedidos vigentes cambiaron tras el marcador (todos, si no hay marcador). Sin tope. */
    long contarPedidos(UUID tenant, Instant desde) {
        // Uses the same candidate set and effective change as pedidos but excludes deleted
        // pedidos, because the service subtracts only the live ones it delivered.
        String sql = desde == null
                ? "SELECT COUNT(*) FROM pedidos p WHERE p.tenant_id = :tenant AND NOT p.eliminado"
                : """
                SELECT COUNT(*) FROM pedidos p
                 WHERE p.tenant_id = :tenant AND NOT p.eliminado
                   AND p.id IN (%s)
                   AND %s > :desde
                """.formatted(CANDIDATOS, CAMBIO_PEDIDO);
        Long n = jdbc.queryForObject(sql, parametros(tenant, desde), Long.class);
        // COUNT always yields a row, and the null check only covers the boxed result.
        return n == null ? 0 : n;
    }

    /** El cambio_en efectivo de un pedido: el propio o el de sus prendas y abonos. */
    private static final String CAMBIO_PEDIDO = """
            GREATEST(p.cambio_en,
                     COALESCE((SELECT MAX(pr.cambio_en) FROM prendas pr
                                WHERE pr.pedido_id = p.id), p.cambio_en),
                     COALESCE((SELECT MAX(a.cambio_en) FROM abonos a
                                WHERE a.pedido_id = p.id), p.cambio_en))
            """;

    /** Pedidos afectados por cambios nuevos, por cualquiera de sus tablas. */
    private static final String CANDIDATOS = """
            SELECT id FROM pedidos WHERE tenant_id = :tenant AND cambio_en > :desde
            UNION
            SELECT pedido_id FROM prendas WHERE tenant_id = :tenant AND cambio_en > :desde
            UNION
            SELECT pedido_id FROM abonos WHERE tenant_id = :tenant AND cambio_en > :desde
            """;

    /** Registros borrados físicamente tras el marcador. */
    List<Borrado> borrados(UUID tenant, Instant desde) {
        // The service only calls this with a non-null marker. A null :desde would make the
        // comparison match no row.
        return jdbc.query("SELECT tabla, registro_id FROM sync_eliminados"
                        + " WHERE tenant_id = :tenant AND eliminado_en > :desde",
                parametros(tenant, desde),
                (rs, i) -> new Borrado(rs.getString(1), rs.getObject(2, UUID.class)));
    }

    /**
     * tabla is the value stored in sync_eliminados and is passed straight into the response.
     */
    record Borrado(String tabla, UUID id) {}

    /**
     * The instant is bound as an OffsetDateTime at UTC for the timestamp comparisons. It is added
     * even when null, because queries without a marker simply don't reference :desde.
     */
    private static MapSqlParameterSource parametros(UUID tenant, Instant desde) {
        return new MapSqlParameterSource("tenant", tenant)
                .addValue("desde", desde == null ? null : OffsetDateTime.ofInstant(desde, ZoneOffset.UTC));
    }

    /** Un registro cambiado y, si su tabla lo tiene, si quedó borrado lógicamente. */
    record Cambio(UUID id, boolean eliminado, Instant cambio) {}

    /**
     * Catalog tables synced through catalogo. conBorradoLogico tells whether the table has an
     * eliminado column.
     */
    enum Tabla {
        CLIENTES("clientes", true),
        TIPOS_PRENDA("tipos_prenda", true),
        ABREVIATURAS("abreviaturas", false),
        MATERIALES("materiales", true);

        final String nombre;
        final boolean conBorradoLogico;

        Tabla(String nombre, boolean conBorradoLogico) {
            this.nombre = nombre;
            this.conBorradoLogico = conBorradoLogico;
        }
    }
}
