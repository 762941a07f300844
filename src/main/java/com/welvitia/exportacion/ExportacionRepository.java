/*
 * Builds the export data for one tenant by running a fixed sequence of read-only SQL queries. Each
 * result goes to a caller-supplied consumer as a Tabla named after its CSV file. The small helpers
 * return SQL fragments that are spliced into the query text. leer turns each result set into
 * column labels plus raw row arrays. Every query filters on the tenant.
 */
package com.welvitia.exportacion;

import com.welvitia.common.tiempo.Fechas;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Lee el negocio para exportarlo: una tabla por archivo CSV, con los nombres de columna
 * que dan las consultas. Nada escribe.
 */
@Repository
public class ExportacionRepository {

    private final NamedParameterJdbcTemplate jdbc;

    /**
     * archivo is the CSV file name. columnas and every filas array share one order, taken from the
     * query's select list.
     */
    public record Tabla(String archivo, List<String> columnas, List<Object[]> filas) {}

    public ExportacionRepository(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    // ── Vocabulario de las consultas ────────────────────────────────────
    //
    // Todo momento del negocio sale en la zona horaria de Fechas.ZONA.

    private static String momento(String columna) {
        // Converts a timestamp column to local time in the :zona zone. It formats it as
        // year-month-day hour:minute in 24-hour form, as text.
        return "to_char(" + columna + " AT TIME ZONE :zona, 'YYYY-MM-DD HH24:MI')";
    }

    private static String dia(String columna) {
        // Same conversion as momento but keeps only the date, so the day is the one in :zona, not
        // in the database session's zone.
        return "to_char(" + columna + " AT TIME ZONE :zona, 'YYYY-MM-DD')";
    }

    /** Nombre y apellido de una cuenta. */
    private static String persona(String alias) {
        // PostgreSQL's || yields NULL if either side is NULL. When a LEFT JOIN finds no account,
        // the cell is therefore empty instead of a lone space.
        return alias + ".nombre || ' ' || " + alias + ".apellido";
    }

    /** Minutos desde la medianoche como HH:MM. */
    private static String hora(String minutos) {
        // Integer division and remainder split the minutes, and each part is padded to two digits.
        // For example, 510 gives 8 and 30, hence "08:30".
        return "lpad((" + minutos + " / 60)::text, 2, '0') || ':' || lpad((" + minutos + " % 60)::text, 2, '0')";
    }

    /**
     * Order numbers are exported as text with a hash prefix, so order 15 appears as "#15" in every
     * table that refers to an order.
     */
    private static final String NUMERO = "'#' || p.numero";

    /**
     * Runs the queries in the order written and calls destino once per table. Each Tabla is fully
     * read into memory before the next query starts. A SQL error propagates and skips the
     * remaining tables.
     */
    public void tablas(UUID tenant, Consumer<Tabla> destino) {

        // The pieces are joined with plain +, so each must end or begin with a space or newline,
        // as the text blocks here do. The inner JOIN on licencias_negocio gives only a header when
        // the tenant has no license row.
        destino.accept(leer(tenant, "negocio.csv", """
                SELECT nombre, tipo_negocio, nit, direccion, telefono, plan,
                """ + dia("creado_en") + " AS registrado, " + dia("prueba_hasta") + " AS prueba_hasta, " + dia("licencia_hasta") + " AS licencia_hasta, "
                + hora("inicio_caja_min") + " AS inicio_resumen, " + hora("fin_caja_min") + " AS fin_resumen"
                + """

                FROM tenants t
                JOIN licencias_negocio l ON l.tenant_id = t.id
                WHERE t.id = :tenant"""));

        // Lists every access of the tenant, active or not. The two subqueries fold roles and
        // permissions into comma-separated, alphabetical text, which is NULL, and so an empty
        // cell, when there are none.
        destino.accept(leer(tenant, "equipo.csv", """
                SELECT c.nombre, c.apellido, c.email AS correo, c.telefono, c.numero_documento AS documento,
                       (SELECT string_agg(r.nombre, ', ' ORDER BY r.nombre)
                          FROM acceso_roles ar
                          JOIN roles r ON r.id = ar.rol_id
                         WHERE ar.acceso_id = a.id) AS roles,
                       (SELECT string_agg(ap.permiso, ', ' ORDER BY ap.permiso)
                          FROM acceso_permisos ap
                         WHERE ap.acceso_id = a.id) AS permisos,
                       a.activo, """ + dia("a.creado_en") + """
                       AS desde
                FROM accesos a
                JOIN cuentas c ON c.id = a.cuenta_id
                WHERE a.tenant_id = :tenant
                ORDER BY c.apellido, c.nombre"""));

        // Deleted clients are kept with their eliminado flag. fecha_registro does not go through
        // dia, so its cell is the toString of the JDBC value.
        destino.accept(leer(tenant, "clientes.csv", """
                SELECT id, nombre, apellido, telefono, fecha_registro AS registrado, eliminado
                FROM clientes
                WHERE tenant_id = :tenant
                ORDER BY apellido, nombre"""));

        // Deleted garment types are left out entirely, unlike deleted clients.
        destino.accept(leer(tenant, "tipos_de_prenda.csv", """
                SELECT codigo, nombre, precio_base, activo
                FROM tipos_prenda
                WHERE tenant_id = :tenant AND NOT eliminado
                ORDER BY nombre"""));

        destino.accept(leer(tenant, "abreviaturas.csv", """
                SELECT clave, valor
                FROM abreviaturas
                WHERE tenant_id = :tenant
                ORDER BY clave"""));

        // Un pedido = una fila. El total es precio × cantidad de las prendas menos el
        // descuento (sin bajar de cero), más el cargo de garantía; el abonado, sin los
        // anulados; el saldo es el total menos lo abonado.
        destino.accept(leer(tenant, "pedidos.csv", """
                WITH tot AS (
                    SELECT p.id,
                           GREATEST(COALESCE(SUM(pr.precio_unitario * pr.cantidad), 0)
                                    - p.descuento, 0) + p.cargo_garantia AS total
                      FROM pedidos p
                      LEFT JOIN prendas pr ON pr.pedido_id = p.id AND NOT pr.eliminado
                     WHERE p.tenant_id = :tenant AND NOT p.eliminado
                     GROUP BY p.id
                ), ab AS (
                    SELECT pedido_id, SUM(monto) AS abonado
                      FROM abonos WHERE tenant_id = :tenant AND NOT anulado
                     GROUP BY pedido_id
                )
                SELECT """ + NUMERO + " AS numero, p.fecha AS recibido, p.fecha_entrega AS entrega,"
                + " p.cliente_id, " + persona("c") + " AS cliente, c.telefono AS telefono_cliente,"
                + """

                       p.descuento, p.cargo_garantia, t.total, COALESCE(ab.abonado, 0) AS abonado,
                       t.total - COALESCE(ab.abonado, 0) AS saldo,
                       p.anulado, p.razon_anulacion,
                """ + momento("p.creado_en") + """
                AS creado
                FROM pedidos p
                JOIN tot t ON t.id = p.id
                JOIN clientes c ON c.id = p.cliente_id
                LEFT JOIN ab ON ab.pedido_id = p.id
                ORDER BY p.numero"""));

        // One row per garment of an order that is not deleted, with subtotal recomputed as price
        // times quantity. responsable stays empty when the garment has no responsible access.
        destino.accept(leer(tenant, "prendas.csv",
                "SELECT " + NUMERO + " AS pedido, pr.posicion, tp.nombre AS tipo, pr.cantidad, pr.descripcion AS detalles,"
                + " pr.precio_unitario, pr.precio_unitario * pr.cantidad AS subtotal, pr.estado, " + persona("sc")
                + " AS responsable FROM prendas pr"
                + " JOIN pedidos p ON p.id = pr.pedido_id AND NOT p.eliminado"
                + " JOIN tipos_prenda tp ON tp.id = pr.tipo_prenda_id"
                + " LEFT JOIN accesos sa ON sa.id = pr.responsable_id"
                + " LEFT JOIN cuentas sc ON sc.id = sa.cuenta_id"
                + " WHERE pr.tenant_id = :tenant AND NOT pr.eliminado"
                + " ORDER BY p.numero, pr.posicion"));

        // Only the order's eliminado flag is checked, so history of deleted garments is kept. Rows
        // are grouped by order number and then listed in change order.
        destino.accept(leer(tenant, "historial_de_estados.csv",
                "SELECT " + NUMERO + " AS pedido, tp.nombre AS tipo, pr.descripcion AS detalles, h.estado, "
                + momento("h.fecha_cambio") + " AS fecha, " + persona("uc")
                + " AS quien FROM estado_prenda_historial h"
                + " JOIN prendas pr ON pr.id = h.prenda_id"
                + " JOIN pedidos p ON p.id = pr.pedido_id AND NOT p.eliminado"
                + " JOIN tipos_prenda tp ON tp.id = pr.tipo_prenda_id"
                + " LEFT JOIN cuentas uc ON uc.id = h.usuario_id"
                + " WHERE h.tenant_id = :tenant"
                + " ORDER BY p.numero, h.fecha_cambio"));

        // The prendas column joins "cantidad x tipo" per garment by position, such as "2 x Camisa,
        // 1 x Pantalón". The order join here has no eliminado filter.
        destino.accept(leer(tenant, "garantias.csv",
                "SELECT " + NUMERO + " AS pedido, " + momento("g.creado_en")
                + " AS fecha, g.motivo, g.cobro,"
                + " (SELECT string_agg(pr.cantidad || ' x ' || tp.nombre, ', ' ORDER BY pr.posicion)"
                + " FROM garantia_prendas gp"
                + " JOIN prendas pr ON pr.id = gp.prenda_id"
                + " JOIN tipos_prenda tp ON tp.id = pr.tipo_prenda_id"
                + " WHERE gp.garantia_id = g.id) AS prendas, " + persona("cc")
                + " AS abierta_por FROM garantias g"
                + " JOIN pedidos p ON p.id = g.pedido_id"
                + " LEFT JOIN cuentas cc ON cc.id = g.creado_por"
                + " WHERE g.tenant_id = :tenant"
                + " ORDER BY g.creado_en"));

        // Los abonos anulados también van, con su motivo, su razón y su fecha de anulación.
        destino.accept(leer(tenant, "abonos.csv",
                "SELECT " + NUMERO + " AS pedido, a.monto, a.metodo, " + momento("a.creado_en") + " AS fecha, "
                + persona("cc") + " AS registrado_por, a.anulado, a.motivo_anulacion, a.razon_anulacion, "
                + momento("a.anulado_en")
                + " AS anulado_en FROM abonos a"
                + " JOIN pedidos p ON p.id = a.pedido_id"
                + " LEFT JOIN cuentas cc ON cc.id = a.creado_por"
                + " WHERE a.tenant_id = :tenant"
                + " ORDER BY a.creado_en"));

        // El comprobante, el beneficiario y el documento vienen de pagos_persona, que
        // comparte el id del gasto.
        destino.accept(leer(tenant, "gastos.csv",
                "SELECT g.fecha, g.razon, g.monto, g.metodo, g.tipo,"
                + " pp.numero AS comprobante, pp.beneficiario, pp.documento, "
                + momento("g.creado_en") + " AS registrado, " + persona("cc")
                + " AS registrado_por, g.eliminado FROM gastos g"
                + " LEFT JOIN cuentas cc ON cc.id = g.creado_por"
                + " LEFT JOIN pagos_persona pp ON pp.id = g.id"
                + " WHERE g.tenant_id = :tenant"
                + " ORDER BY g.fecha, g.creado_en"));

        // Inactive materials are kept with their activo flag. Deleted ones are omitted.
        destino.accept(leer(tenant, "materiales.csv", """
                SELECT nombre, unidad, cantidad, stock_minimo, activo
                FROM materiales
                WHERE tenant_id = :tenant AND NOT eliminado
                ORDER BY nombre"""));

        // Every stock movement in creation order, with the resulting quantity read from each
        // movement rather than recomputed.
        destino.accept(leer(tenant, "movimientos_de_inventario.csv",
                "SELECT m.nombre AS material, mv.tipo, mv.cantidad, mv.unidad, mv.razon, mv.cantidad_resultante, "
                + momento("mv.creado_en") + " AS fecha, " + persona("cc")
                + " AS quien FROM material_movimientos mv"
                + " JOIN materiales m ON m.id = mv.material_id"
                + " LEFT JOIN cuentas cc ON cc.id = mv.creado_por"
                + " WHERE mv.tenant_id = :tenant"
                + " ORDER BY mv.creado_en"));
    }

    /**
     * Ejecuta una consulta y toma los nombres de las columnas de los metadatos del
     * resultado.
     */
    private Tabla leer(UUID tenant, String archivo, String sql) {
        // Both parameters are bound for every query, including those without :zona, and the
        // named-parameter template ignores unused entries. The zone goes in as its id string for
        // AT TIME ZONE.
        MapSqlParameterSource params = new MapSqlParameterSource()
                .addValue("tenant", tenant)
                .addValue("zona", Fechas.ZONA.getId());
        // The extractor runs once over the whole result set and returns the single Tabla.
        return jdbc.query(sql, params, rs -> {
            // Metadata is read before the first next(), so a query with no rows still yields its
            // header columns.
            ResultSetMetaData meta = rs.getMetaData();
            List<String> columnas = new ArrayList<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                // The label is the AS alias when present, such as correo for c.email, and that
                // label becomes the CSV header.
                columnas.add(meta.getColumnLabel(i));
            }
            List<Object[]> filas = new ArrayList<>();
            while (rs.next()) {
                Object[] fila = new Object[columnas.size()];
                // JDBC columns are numbered from 1 while the array starts at 0, hence i + 1.
                for (int i = 0; i < fila.length; i++) {
                    // getObject keeps the driver's Java type, which ArchivoCsv then formats, for
                    // example booleans as sí or no.
                    fila[i] = rs.getObject(i + 1);
                }
                filas.add(fila);
            }
            return new Tabla(archivo, columnas, filas);
        });
    }
}
