/*
 * Writes the welvitia/ folder of an export zip: a raw copy of one business meant for re-import,
 * plus a manifest. agregar drives everything in a fixed order: negocio.json with its counters, an
 * optional logo, the referenced accounts, every tenant table, and three child tables reached
 * through their parents. escribir writes each file as a zip entry, computes a SHA-256 over its
 * bytes and appends an entry to the shared archivos array. lineas streams query rows as JSON Lines
 * through fila and adds the row count to that entry afterwards. The manifest comes last because it
 * needs every hash and count.
 */
package com.welvitia.exportacion;

import com.welvitia.common.edicion.Edicion;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * El paquete para volver a importar el negocio: las tablas en bruto, como
 * JSON Lines y con sus tipos, más un manifiesto con el formato, el esquema,
 * la edición y un hash SHA-256 por archivo.
 */
@Component
public class PaqueteWelvitia {

    /** Versión del formato del paquete. */
    public static final int FORMATO = 1;

    /**
     * Prefix of every entry this class writes, the manifest included.
     */
    public static final String CARPETA = "welvitia/";

    /** Las tablas con tenant_id que se copian enteras. */
    public static final List<String> TABLAS = List.of(
            "accesos",
            "clientes",
            "tipos_prenda",
            "abreviaturas",
            "pedidos",
            "prendas",
            "estado_prenda_historial",
            "garantias",
            "abonos",
            "gastos",
            "gasto_cambios",
            "pagos_persona",
            "materiales",
            "material_movimientos",
            "actividad"
            // garantia_prendas, acceso_roles y acceso_permisos se copian
            // por su tabla padre (ver agregar).
    );

    /** Columnas que apuntan a cuentas, además de la autoría de CON_AUTORIA. */
    private static final List<String[]> REFERENCIAS_A_CUENTAS = List.of(
            new String[]{"accesos", "cuenta_id"},
            new String[]{"actividad", "cuenta_id"},
            new String[]{"estado_prenda_historial", "usuario_id"},
            new String[]{"abonos", "anulado_por"}
    );

    /** Tablas con columnas creado_por y actualizado_por. */
    private static final List<String> CON_AUTORIA = List.of(
            "clientes", "tipos_prenda", "abreviaturas", "pedidos", "prendas",
            "garantias", "abonos", "gastos", "gasto_cambios", "pagos_persona",
            "materiales", "material_movimientos"
    );

    /** Los campos de cuentas que entran: datos de la persona y sus preferencias, sin credenciales. */
    private static final String COLUMNAS_PERSONA =
            "c.id, c.email, c.usuario, c.nombre, c.apellido, c.numero_documento, "
            + "c.telefono, c.activo, c.super_admin, c.enter_siguiente_campo, "
            + "c.nombre_un_campo, c.enter_crear_imprimir, c.creado_en";

    /** Las columnas de tenants que van a negocio.json. */
    private static final String COLUMNAS_NEGOCIO =
            "id, nombre, tipo_negocio, nit, direccion, telefono, "
            + "condiciones_ticket, inicio_caja_min, fin_caja_min, "
            + "finalizado_automatico, dias_garantia, dueno_cuenta_id, creado_en";

    private final NamedParameterJdbcTemplate jdbc;
    private final ObjectMapper json;
    private final Edicion edicion;

    public PaqueteWelvitia(NamedParameterJdbcTemplate jdbc, ObjectMapper json, Edicion edicion) {
        this.jdbc = jdbc;
        this.json = json;
        this.edicion = edicion;
    }

    /**
     * Copia el negocio completo dentro del zip ya abierto (carpeta welvitia/) y
     * escribe su manifiesto al final, cuando ya sabe el hash y cuántos
     * registros salieron en cada archivo.
     */
    public void agregar(ZipOutputStream zip, UUID tenant, UUID cuenta, Instant ahora) throws IOException {
        // The single named parameter :tenant is shared by every query below.
        MapSqlParameterSource params = new MapSqlParameterSource("tenant", tenant);
        // Collects one object per written file (name, hash and optional count). escribir appends
        // to it and lineas amends its last element.
        ArrayNode archivos = json.createArrayNode();

        // The tenant row must exist: unRegistro fails on an empty result, which aborts the export.
        ObjectNode negocio = unRegistro(
                "SELECT " + COLUMNAS_NEGOCIO + " FROM tenants WHERE id = :tenant", params);
        // Los consecutivos del negocio viajan dentro de negocio.json.
        ArrayNode consecutivos = json.createArrayNode();
        // Ordered by tipo so the counters come out in the same order on every export.
        jdbc.query("SELECT tipo, ultimo FROM consecutivos WHERE tenant_id = :tenant ORDER BY tipo",
                params, (RowCallbackHandler) rs -> consecutivos.add(fila(rs)));
        negocio.set("consecutivos", consecutivos);
        // Declared as 1 record because the file holds a single JSON object, written in compact
        // form.
        escribir(zip, "negocio.json", 1, salida -> salida.write(json.writeValueAsBytes(negocio)), archivos);

        // El logo va como archivo aparte, con sus bytes tal cual.
        List<byte[]> logo = jdbc.query(
                "SELECT contenido FROM logos_negocio WHERE tenant_id = :tenant", params,
                (rs, i) -> rs.getBytes("contenido"));
        // With several rows only the first is used. With none, logo.png is left out and does not
        // appear in the manifest.
        if (!logo.isEmpty()) {
            escribir(zip, "logo.png", 1, salida -> salida.write(logo.getFirst()), archivos);
        }

        // Accounts are written before the tables that reference them.
        lineas(zip, "personas.jsonl", personas(), params, archivos);
        for (String tabla : TABLAS) {
            // Table names come only from the constant TABLAS. orden picks a deterministic sort, so
            // repeated exports of unchanged data produce identical files and hashes.
            lineas(zip, tabla + ".jsonl",
                    "SELECT * FROM " + tabla + " WHERE tenant_id = :tenant ORDER BY " + orden(tabla),
                    params, archivos);
        }
        // garantia_prendas is scoped through its parent garantias rather than its own tenant
        // column.
        lineas(zip, "garantia_prendas.jsonl",
                "SELECT gp.* FROM garantia_prendas gp"
                + " JOIN garantias g ON g.id = gp.garantia_id"
                + " WHERE g.tenant_id = :tenant ORDER BY gp.garantia_id, gp.prenda_id",
                params, archivos);
        // Exports the role name instead of rol_id, joining through accesos to keep only this
        // business's accesses.
        lineas(zip, "acceso_roles.jsonl",
                "SELECT ar.acceso_id, r.nombre AS rol FROM acceso_roles ar"
                + " JOIN roles r ON r.id = ar.rol_id"
                + " JOIN accesos a ON a.id = ar.acceso_id"
                + " WHERE a.tenant_id = :tenant ORDER BY ar.acceso_id, r.nombre",
                params, archivos);
        // El join con accesos amarra los permisos a los accesos de este negocio.
        lineas(zip, "acceso_permisos.jsonl",
                "SELECT ap.acceso_id, ap.permiso FROM acceso_permisos ap"
                + " JOIN accesos a ON a.id = ap.acceso_id"
                + " WHERE a.tenant_id = :tenant ORDER BY ap.acceso_id, ap.permiso",
                params, archivos);

        // El manifiesto se escribe al final: los hashes y recuentos solo
        // existen después de escribir cada archivo.
        ObjectNode manifiesto = json.createObjectNode();
        manifiesto.put("formato", FORMATO);
        manifiesto.put("esquema", versionEsquema());
        // A fresh random id on every export, unlike the deterministic file contents.
        manifiesto.put("exportacionId", UUID.randomUUID().toString());
        // The instant reserved by ExportacionService, as an ISO-8601 instant in UTC.
        manifiesto.put("exportadoEn", ahora.toString());
        manifiesto.put("exportadoPor", cuenta.toString());
        manifiesto.put("edicion", edicion.nombre());
        ObjectNode delNegocio = manifiesto.putObject("negocio");
        delNegocio.put("id", tenant.toString());
        // Copies the name node straight from negocio.json, a JSON null included.
        delNegocio.set("nombre", negocio.get("nombre"));

        manifiesto.set("archivos", archivos);
        // Written straight into the zip, pretty-printed, and not through escribir, so the manifest
        // has no hash and no entry in its own archivos list.
        zip.putNextEntry(new ZipEntry(CARPETA + "manifiesto.json"));
        zip.write(json.writerWithDefaultPrettyPrinter().writeValueAsBytes(manifiesto));
        zip.closeEntry();
    }

    /**
     * Las cuentas que copiar en el paquete: la unión de todo lo que el negocio
     * guarda apuntando a cuentas, más su dueño.
     */
    private static String personas() {
        // One subquery per referencing column. UNION merges them and removes duplicates, and NULL
        // references match no account.
        List<String> origenes = new ArrayList<>();
        for (String[] r : REFERENCIAS_A_CUENTAS) {
            origenes.add("SELECT " + r[1] + " FROM " + r[0] + " WHERE tenant_id = :tenant");
        }
        for (String tabla : CON_AUTORIA) {
            // Las dos: quien creó la fila y quien la cambió por última vez.
            origenes.add("SELECT creado_por FROM " + tabla + " WHERE tenant_id = :tenant");
            // Count of subqueries: 4 listed references, plus 2 for each of the 12 authored tables,
            // plus the owner, gives 29.
            origenes.add("SELECT actualizado_por FROM " + tabla + " WHERE tenant_id = :tenant");
        }
        origenes.add("SELECT dueno_cuenta_id FROM tenants WHERE id = :tenant");
        // Only the COLUMNAS_PERSONA fields are selected, ordered by creation time and then id for
        // a stable order.
        return "SELECT " + COLUMNAS_PERSONA + " FROM cuentas c"
                + " WHERE c.id IN (" + String.join(" UNION ", origenes) + ")"
                + " ORDER BY c.creado_en, c.id";
    }

    /**
     * Orden estable por fecha y, para desempatar, por id: así dos
     * exportaciones del mismo negocio sacan las filas en el mismo orden.
     */
    private static String orden(String tabla) {
        // Every table in TABLAS except estado_prenda_historial therefore needs creado_en and id
        // columns, or its query fails and the export aborts.
        return switch (tabla) {
            case "estado_prenda_historial" -> "fecha_cambio, id";
            default -> "creado_en, id";
        };
    }

    /** La última migración aplicada con éxito, o vacío si no hay. */
    private String versionEsquema() {
        // Takes the latest successful versioned Flyway migration by installed_rank. Repeatable
        // migrations have a null version and are skipped.
        List<String> versiones = jdbc.query(
                "SELECT version FROM flyway_schema_history"
                + " WHERE success AND version IS NOT NULL ORDER BY installed_rank DESC LIMIT 1",
                new MapSqlParameterSource(), (rs, i) -> rs.getString(1));
        // Without such a row, the manifest's esquema field is the empty string.
        return versiones.isEmpty() ? "" : versiones.getFirst();
    }

    /** La primera fila de la consulta, como objeto (negocio.json). */
    private ObjectNode unRegistro(String sql, MapSqlParameterSource params) {
        List<ObjectNode> filas = new ArrayList<>();
        jdbc.query(sql, params, (RowCallbackHandler) rs -> filas.add(fila(rs)));
        // getFirst throws NoSuchElementException on an empty list, and any extra rows are ignored.
        return filas.getFirst();
    }

    private void lineas(ZipOutputStream zip, String nombre, String sql,
                        MapSqlParameterSource params, ArrayNode archivos) throws IOException {
        // A one-element array so the row callback can increment it from inside the lambda.
        long[] cuantos = {0};
        // Passing -1 keeps escribir from writing a count that is unknown until the query finishes.
        // Once escribir returns, the entry it just appended is the last element of archivos, and
        // the count is added to it.
        escribir(zip, nombre, -1, salida -> jdbc.query(sql, params, rs -> {
            try {
                salida.write(json.writeValueAsBytes(fila(rs)));
                // One JSON object per line, each ended by a newline, the last one included.
                salida.write('\n');
            } catch (IOException e) {
                // Wrapped so it can cross the row callback; escribir unwraps it back into an
                // IOException.
                throw new UncheckedIOException(e);
            }
            // Incremented only after the row's line was written.
            cuantos[0]++;
        }), archivos);
        ((ObjectNode) archivos.get(archivos.size() - 1)).put("registros", cuantos[0]);
    }

    /**
     * Escribe un archivo de welvitia/ como una entrada del zip, calculando su
     * SHA-256 mientras se escribe, y lo anota en la lista del manifiesto.
     * @param registros -1 para no anotar los registros aquí
     */
    private void escribir(ZipOutputStream zip, String nombre, long registros,
                          Contenido contenido, ArrayNode archivos) throws IOException {
        MessageDigest huella;
        try {
            huella = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // toda JVM trae SHA-256
        }
        // Entry names are the folder prefix plus the file name, for example
        // welvitia/clientes.jsonl.
        zip.putNextEntry(new ZipEntry(CARPETA + nombre));
        // Cerrar la salida no debe cerrar el zip: los siguientes archivos van en él.
        OutputStream sinCerrar = new FilterOutputStream(zip) {
            // FilterOutputStream's inherited array write forwards one byte at a time; this
            // override passes the whole block on.
            @Override public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len); // el bloque entero, no byte a byte
            }
            // Flushing instead of closing leaves the ZipOutputStream open for the next entry.
            @Override public void close() throws IOException {
                flush();
            }
        };
        // The digest is updated with the uncompressed bytes as they pass through, so the hash
        // matches the entry content after extraction, not the compressed data.
        try (DigestOutputStream salida = new DigestOutputStream(sinCerrar, huella)) {
            contenido.escribir(salida);
        } catch (UncheckedIOException e) {
            // Restores the checked IOException that writing lambdas such as the row callback in
            // lineas had wrapped.
            throw e.getCause();
        }
        zip.closeEntry();

        // The file is recorded in archivos only after its content was written without error.
        ObjectNode archivo = archivos.addObject();
        archivo.put("nombre", CARPETA + nombre);
        if (registros >= 0) {
            archivo.put("registros", registros);
        }
        // Lowercase hexadecimal of the 32-byte digest, 64 characters long.
        archivo.put("sha256", HexFormat.of().formatHex(huella.digest()));
    }

    /**
     * La fila entera, con sus tipos: los números como números, las fechas en
     * ISO, los bytes en base64 y el resto como texto.
     */
    private ObjectNode fila(ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        ObjectNode objeto = json.createObjectNode();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            // Uses the column label, so aliases such as rol in acceso_roles become the JSON keys.
            String columna = meta.getColumnLabel(i);
            Object valor = rs.getObject(i);
            // Dispatches on the runtime type the JDBC driver returned, and case null maps SQL NULL
            // to JSON null.
            switch (valor) {
                case null -> objeto.putNull(columna);
                case Boolean b -> objeto.put(columna, b);
                case Short n -> objeto.put(columna, n);
                case Integer n -> objeto.put(columna, n);
                case Long n -> objeto.put(columna, n);
                // Decimals stay numeric rather than becoming text.
                case BigDecimal n -> objeto.put(columna, n);
                // Timestamps and offset date-times both become Instant.toString output: an
                // ISO-8601 instant in UTC ending in Z.
                case Timestamp t -> objeto.put(columna, t.toInstant().toString());
                case OffsetDateTime t -> objeto.put(columna, t.toInstant().toString());
                // java.sql.Date and LocalDate become plain ISO dates with no time part.
                case Date d -> objeto.put(columna, d.toLocalDate().toString());
                case LocalDate d -> objeto.put(columna, d.toString());
                // Binary columns become standard Base64 text.
                case byte[] bytes -> objeto.put(columna, Base64.getEncoder().encodeToString(bytes));
                // Any other type, such as UUIDs and strings, is written through toString.
                default -> objeto.put(columna, valor.toString());
            }
        }
        return objeto;
    }

    @FunctionalInterface
    private interface Contenido {
        /**
         * Like a Consumer of the stream but allowed to throw IOException, so escribir can take
         * writing lambdas directly.
         */
        void escribir(OutputStream salida) throws IOException;
    }
}
