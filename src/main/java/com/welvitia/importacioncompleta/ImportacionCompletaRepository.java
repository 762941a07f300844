/*
 * Gives a full import into one business all its database access, through Spring's named-parameter
 * JDBC template. It reads the applied schema version and each table's columns, and locks and
 * probes the tenant. It maps source ids to records created before and runs batch inserts. It
 * builds lookups used to reuse existing parents and keeps number sequences. It merges imported
 * people into existing accounts, wipes business data and records the import. Almost every
 * statement is scoped by the tenant, bound as :t or as a positional parameter. The only state held
 * between calls is the column cache. The row lock taken by bloquearNegocio lasts only as long as
 * the caller's transaction, which this class never opens itself.
 */
package com.welvitia.importacioncompleta;

import java.sql.Types;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Registered as a Spring bean; its only dependency, the named-parameter template, comes in through
 * the constructor.
 */
@Repository
public class ImportacionCompletaRepository {

    /**
     * A column name and its information_schema data_type text, as listed by columnas in the
     * table's ordinal order.
     */
    record Columna(String nombre, String tipo) {
    }

    /**
     * Named-parameter template used for :name queries; t() reaches the plain template under it for
     * positional ? queries and typed batches.
     */
    private final NamedParameterJdbcTemplate jdbc;

    /** Columnas de cada tabla, cacheadas: son iguales para todas las copias. */
    private final Map<String, List<Columna>> columnas = new ConcurrentHashMap<>();

    public ImportacionCompletaRepository(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * Positional access, used for single-parameter queries and for batchUpdate calls that pass an
     * explicit SQL type per placeholder.
     */
    private JdbcTemplate t() {
        return jdbc.getJdbcTemplate();
    }

    // --- Esquema ----------------------------------------------------------

    /** La ultima migracion aplicada con exito ("0" si no hay ninguna). */
    String versionEsquema() {
        // Failed rows and rows with a null version are filtered out first, so with ranks 1 to 5
        // where rank 5 failed, rank 4's version is returned. queryForList gives an empty list
        // rather than throwing when nothing matches, which is how "0" is reached.
        List<String> ultima = t().queryForList(
                "SELECT version FROM flyway_schema_history "
                        + "WHERE success AND version IS NOT NULL ORDER BY installed_rank DESC LIMIT 1",
                String.class);
        return ultima.isEmpty() ? "0" : ultima.getFirst();
    }

    List<Columna> columnas(String tabla) {
        // The query runs only on the first request for a table. An unknown table caches an empty
        // list, and nothing in this class clears the cache, so later schema changes are not picked
        // up. current_schema() limits the lookup to the schema the connection is using.
        return columnas.computeIfAbsent(tabla, nombre -> t().query(
                "SELECT column_name, data_type FROM information_schema.columns "
                        + "WHERE table_schema = current_schema() AND table_name = ? "
                        + "ORDER BY ordinal_position",
                (rs, fila) -> new Columna(rs.getString(1), rs.getString(2)), nombre));
    }

    // --- Negocio y caja ---------------------------------------------------

    void bloquearNegocio(UUID tenant) {
        // FOR UPDATE holds the tenants row until the surrounding transaction ends, so a second
        // caller locking the same tenant waits. The returned ids are discarded, and a missing
        // tenant simply locks nothing without an error.
        t().queryForList("SELECT id FROM tenants WHERE id = ? FOR UPDATE", UUID.class, tenant);
    }

    boolean tieneDatos(UUID tenant) {
        // Only these five tables count as data: a tenant that has only tipos_prenda or
        // abreviaturas still reports false. Each EXISTS can stop at the first matching row.
        Boolean hay = jdbc.queryForObject("""
                SELECT EXISTS (SELECT 1 FROM clientes WHERE tenant_id = :t)
                    OR EXISTS (SELECT 1 FROM pedidos WHERE tenant_id = :t)
                    OR EXISTS (SELECT 1 FROM gastos WHERE tenant_id = :t)
                    OR EXISTS (SELECT 1 FROM materiales WHERE tenant_id = :t)
                    OR EXISTS (SELECT 1 FROM pagos_persona WHERE tenant_id = :t)
                """, new MapSqlParameterSource("t", tenant), Boolean.class);
        // Boolean.TRUE.equals also turns a null result into false.
        return Boolean.TRUE.equals(hay);
    }

    /** La fecha de importacion de un paquete ya importado a este negocio (null si es nuevo). */
    Instant yaImportado(UUID tenant, UUID exportacion) {
        // max() always yields one row, holding null when the package was never imported here. If
        // it was imported several times, the latest date is returned.
        List<OffsetDateTime> fechas = jdbc.queryForList(
                "SELECT max(importado_en) FROM importaciones WHERE tenant_id = :t AND exportacion_id = :e",
                new MapSqlParameterSource("t", tenant).addValue("e", exportacion), OffsetDateTime.class);
        return fechas.isEmpty() || fechas.getFirst() == null ? null : fechas.getFirst().toInstant();
    }

    // --- Origenes ---------------------------------------------------------

    /** origen_id -> id ya creado por un intento anterior, para no duplicarlo. Un origen cuyo
     *  registro ya no existe no cuenta: se importa de nuevo. */
    Map<UUID, Previo> origenes(UUID tenant, String tabla) {
        // Cuentas rows are checked only for existence, with no tenant condition. Every other table
        // must also hold the row under this tenant. The table name is pasted into the SQL text as
        // given.
        String existe = switch (tabla) {
            case "cuentas" -> "SELECT 1 FROM cuentas r WHERE r.id = o.registro_id";
            default -> "SELECT 1 FROM " + tabla + " r WHERE r.id = o.registro_id AND r.tenant_id = :t";
        };
        Map<UUID, Previo> mapa = new HashMap<>();
        // The EXISTS drops mappings whose target row was deleted, so the caller treats that origin
        // as new. The table name is also bound as :tabla to select the mapping rows. The upsert
        // key in guardarOrigenes keeps one row per origin, and put would overwrite a repeat
        // anyway.
        jdbc.query("""
                SELECT o.origen_id, o.registro_id, o.reutilizado
                FROM importacion_origenes o
                WHERE o.tenant_id = :t AND o.tabla = :tabla
                  AND EXISTS (%s)
                """.formatted(existe), new MapSqlParameterSource("t", tenant)
                        .addValue("tabla", tabla),
                (RowCallbackHandler) rs -> mapa.put(rs.getObject(1, UUID.class),
                        new Previo(rs.getObject(2, UUID.class), rs.getBoolean(3))));
        return mapa;
    }

    /**
     * The id that an origin was mapped to, and whether that id was an existing record taken over
     * rather than a newly inserted one.
     */
    record Previo(UUID registro, boolean reutilizado) {
    }

    /**
     * Each row must hold the six values in column order: tenant, import, table, origin, record and
     * reused. Types.OTHER lets the driver bind the UUIDs.
     */
    void guardarOrigenes(List<Object[]> filas) {
        // An empty list sends no statement at all.
        if (filas.isEmpty()) {
            return;
        }
        // The upsert on (tenant_id, tabla, origen_id) means re-importing the same origin repoints
        // it to the latest import and record instead of failing on a duplicate.
        t().batchUpdate("""
                INSERT INTO importacion_origenes
                    (tenant_id, importacion_id, tabla, origen_id, registro_id, reutilizado)
                VALUES (?, ?, ?, ?, ?, ?)
                ON CONFLICT (tenant_id, tabla, origen_id) DO UPDATE
                   SET importacion_id = EXCLUDED.importacion_id,
                       registro_id = EXCLUDED.registro_id,
                       reutilizado = EXCLUDED.reutilizado
                """, filas, new int[] {Types.OTHER, Types.OTHER, Types.VARCHAR,
                Types.OTHER, Types.OTHER, Types.BOOLEAN});
    }

    // --- Inserciones por lotes --------------------------------------------

    void insertar(String sql, List<Object[]> filas, int[] tipos) {
        // Generic batch: the caller supplies the SQL, the rows and one java.sql.Types code per
        // placeholder, all in matching order. An empty list issues nothing.
        if (!filas.isEmpty()) {
            t().batchUpdate(sql, filas, tipos);
        }
    }

    // --- Resolucion de reutilizados por los unicos de cada padre -----------

    Map<String, UUID> clientesPorTelefono(UUID tenant) {
        // Soft-deleted clients are left out, so a phone number used only by a deleted client maps
        // to nothing and can be created again.
        return mapa("SELECT telefono, id FROM clientes WHERE tenant_id = :t AND NOT eliminado",
                tenant);
    }

    Map<String, UUID> tiposPorNombre(UUID tenant) {
        return mapa("SELECT nombre, id FROM tipos_prenda WHERE tenant_id = :t AND NOT eliminado",
                tenant);
    }

    /**
     * IS NOT NULL matters because Set.copyOf throws on null elements. Repeated codes collapse into
     * one entry, and the returned set is immutable.
     */
    Set<Integer> codigosEnUso(UUID tenant) {
        return Set.copyOf(jdbc.queryForList("""
                SELECT codigo FROM tipos_prenda
                WHERE tenant_id = :t AND NOT eliminado AND codigo IS NOT NULL
                """, new MapSqlParameterSource("t", tenant), Integer.class));
    }

    Map<String, UUID> abreviaturasPorClave(UUID tenant) {
        // Abreviaturas have no eliminado filter, so every row of the tenant is returned.
        return mapa("SELECT clave, id FROM abreviaturas WHERE tenant_id = :t", tenant);
    }

    Map<String, UUID> materialesPorNombre(UUID tenant) {
        return mapa("SELECT nombre, id FROM materiales WHERE tenant_id = :t AND NOT eliminado",
                tenant);
    }

    /**
     * Column 1 becomes the key and column 2 the UUID. With no ORDER BY, when two rows share a key
     * the one read last wins.
     */
    private Map<String, UUID> mapa(String sql, UUID tenant) {
        Map<String, UUID> mapa = new HashMap<>();
        jdbc.query(sql, new MapSqlParameterSource("t", tenant),
                (RowCallbackHandler) rs -> mapa.put(rs.getString(1), rs.getObject(2, UUID.class)));
        return mapa;
    }

    // --- Consecutivos -------------------------------------------------------

    /** El mayor numero actual del negocio para este tipo, leido del consecutivo y de la tabla. */
    long ultimoNumero(UUID tenant, String tipo, String tablaNumerada) {
        // PostgreSQL's GREATEST skips NULLs, so a missing counter row or an empty table falls back
        // to the 0. For example, a counter at 40 and a max numero of 42 give 42. The table name is
        // formatted into the SQL text.
        Long ultimo = jdbc.queryForObject("""
                SELECT GREATEST((SELECT ultimo FROM consecutivos
                                 WHERE tenant_id = :t AND tipo = :tipo),
                                (SELECT max(numero) FROM %s WHERE tenant_id = :t), 0)
                """.formatted(tablaNumerada), new MapSqlParameterSource("t", tenant)
                        .addValue("tipo", tipo), Long.class);
        // Guards a null result anyway, returning 0.
        return ultimo == null ? 0 : ultimo;
    }

    void fijarConsecutivo(UUID tenant, String tipo, long valor, boolean soloSubir) {
        // Inserts valor when there is no row yet. With soloSubir the stored value can only rise:
        // stored 50 and valor 45 leave 50. Without it, the value is set to valor exactly, even
        // when that is lower.
        jdbc.update("""
                INSERT INTO consecutivos (tenant_id, tipo, ultimo) VALUES (:t, :tipo, :v)
                ON CONFLICT (tenant_id, tipo) DO UPDATE SET ultimo = %s
                """.formatted(soloSubir ? "GREATEST(consecutivos.ultimo, EXCLUDED.ultimo)" : ":v"),
                new MapSqlParameterSource("t", tenant).addValue("tipo", tipo)
                        .addValue("v", valor));
    }

    // --- Cantidades de materiales ---------------------------------------------

    void sumarCantidades(UUID tenant, List<Object[]> sumas) {
        // Nothing is sent for an empty list.
        if (sumas.isEmpty()) {
            return;
        }
        // Each input row is {materialId, amount}; it is reordered to match the placeholders
        // (amount, id, tenant). Every hit also raises version by one. An id outside the tenant
        // matches no row and is skipped silently.
        t().batchUpdate("UPDATE materiales SET cantidad = cantidad + ?, version = version + 1 "
                        + "WHERE id = ? AND tenant_id = ?",
                sumas.stream().map(s -> new Object[] {s[1], s[0], tenant}).toList(),
                new int[] {Types.NUMERIC, Types.OTHER, Types.OTHER});
    }

    // --- Cuentas reutilizadas por su identificador -------------------------------

    /** La cuenta mas antigua del equipo con ese email o usuario, o null si no hay. */
    UUID cuentaDelEquipo(UUID tenant, String identificador) {
        // Only accounts with an access in this tenant and no eliminada_en qualify. The identifier
        // is compared against both email and usuario, and the earliest creado_en wins when several
        // match.
        List<UUID> ids = jdbc.queryForList("""
                SELECT c.id FROM cuentas c JOIN accesos a ON a.cuenta_id = c.id
                WHERE a.tenant_id = :t AND (c.email = :x OR c.usuario = :x)
                  AND c.eliminada_en IS NULL
                ORDER BY c.creado_en LIMIT 1
                """, new MapSqlParameterSource("t", tenant).addValue("x", identificador),
                UUID.class);
        return ids.isEmpty() ? null : ids.getFirst();
    }

    /** Una cuenta inactiva sin contraseña, sin Google ni email. Solo estas se absorben al unir;
     *  una cuenta con identidad propia no se toca nunca. */
    boolean esCuentaSinAcceso(UUID cuenta) {
        // All four conditions must hold: inactive, no password hash, no Google subject and no
        // email. An unknown or null id yields false.
        Boolean sinAcceso = jdbc.queryForObject("""
                SELECT EXISTS (SELECT 1 FROM cuentas WHERE id = :c AND NOT activo
                               AND password_hash IS NULL AND google_sub IS NULL
                               AND email IS NULL)
                """, new MapSqlParameterSource("c", cuenta), Boolean.class);
        return Boolean.TRUE.equals(sinAcceso);
    }

    /** Si el acceso tiene una invitacion sin usar y sin vencer en este negocio. */
    boolean invitacionVinculadaVigente(UUID tenant, UUID acceso) {
        // Compares expira with the database's now(), so the server clock decides whether the
        // invitation has expired.
        Boolean vigente = jdbc.queryForObject("""
                SELECT EXISTS (SELECT 1 FROM invitaciones WHERE tenant_id = :t
                               AND acceso_id = :a AND usado_en IS NULL
                               AND expira > now())
                """, new MapSqlParameterSource("t", tenant).addValue("a", acceso), Boolean.class);
        return Boolean.TRUE.equals(vigente);
    }

    /** Unifica a la persona: sus referencias (prendas, pagos, actividad, reusos registrados)
     *  pasan al acceso final y el importado se borra. Una cuenta sin acceso tambien cede sus
     *  autorias a la cuenta real y se borra si queda sin referencias. */
    void unirPersona(UUID tenant, UUID accesoImportado, UUID accesoFinal,
                     UUID cuentaAnterior, UUID cuentaReal) {
        // One parameter source carries all five values, and each statement below binds only the
        // ones it names.
        MapSqlParameterSource p = new MapSqlParameterSource("t", tenant)
                .addValue("importado", accesoImportado).addValue("final", accesoFinal)
                .addValue("anterior", cuentaAnterior).addValue("real", cuentaReal);
        // When the imported access is already the final one, the references are not moved, but the
        // account step below still runs.
        if (!accesoImportado.equals(accesoFinal)) {
            jdbc.update("UPDATE prendas SET responsable_id = :final "
                    + "WHERE tenant_id = :t AND responsable_id = :importado", p);
            jdbc.update("UPDATE pagos_persona SET acceso_id = :final "
                    + "WHERE tenant_id = :t AND acceso_id = :importado", p);
            jdbc.update("UPDATE actividad SET entidad_id = :final "
                    + "WHERE tenant_id = :t AND entidad_id = :importado", p);
            // Reuse records that pointed at the imported access now point at the surviving one,
            // flagged as reused, so a later import maps that origin there.
            jdbc.update("UPDATE importacion_origenes SET registro_id = :final, reutilizado = TRUE "
                    + "WHERE tenant_id = :t AND tabla = 'accesos' AND registro_id = :importado", p);
            // Las invitaciones del acceso importado quedan sin acceso antes de borrarlo.
            jdbc.update("UPDATE invitaciones SET acceso_id = NULL WHERE acceso_id = :importado", p);
            // Runs only after every reference above has been moved off the imported access.
            jdbc.update("DELETE FROM accesos WHERE id = :importado AND tenant_id = :t", p);
        }
        // An account with any identity of its own stops here, and its authorship stays untouched.
        if (!esCuentaSinAcceso(cuentaAnterior)) {
            return;
        }
        // For each table and column pair in AUTORIA, the previous account is replaced by the real
        // one within the tenant; the names are concatenated into the SQL.
        for (String[] columna : AUTORIA) {
            jdbc.update("UPDATE " + columna[0] + " SET " + columna[1] + " = :real "
                    + "WHERE tenant_id = :t AND " + columna[1] + " = :anterior", p);
        }
        // Activity entries about the previous account move to the real one.
        jdbc.update("UPDATE actividad SET entidad_id = :real "
                + "WHERE tenant_id = :t AND entidad_id = :anterior", p);
        // Reuse records for the previous account are repointed to the real one, so the delete
        // below sees no mapping still referring to it.
        jdbc.update("UPDATE importacion_origenes SET registro_id = :real, reutilizado = TRUE "
                + "WHERE tenant_id = :t AND tabla = 'cuentas' AND registro_id = :anterior", p);
        // Solo desaparece la fila vacia que nadie mas referencia.
        jdbc.update("""
                DELETE FROM cuentas c
                WHERE c.id = :anterior AND NOT c.activo AND c.password_hash IS NULL
                  AND c.google_sub IS NULL AND c.email IS NULL
                  AND NOT EXISTS (SELECT 1 FROM accesos a WHERE a.cuenta_id = c.id)
                  AND NOT EXISTS (SELECT 1 FROM importacion_origenes o
                                   WHERE o.registro_id = c.id)
                """, p);
    }

    /** Las autorias que pueden apuntar a una cuenta sin acceso: las columnas creado/actualizado
     *  de sus tablas, mas los campos de autoria simple. */
    private static final List<String[]> AUTORIA = autoria(List.of(
            "clientes", "tipos_prenda", "abreviaturas", "pedidos", "prendas", "garantias",
            "abonos", "gastos", "gasto_cambios", "pagos_persona", "materiales",
            "material_movimientos"));

    /**
     * Adds creado_por and actualizado_por for each listed table, then three single authorship
     * columns: 12 tables give 24 pairs plus 3, so 27. The result is an unmodifiable list.
     */
    private static List<String[]> autoria(List<String> conAutoria) {
        List<String[]> columnas = new ArrayList<>();
        for (String tabla : conAutoria) {
            columnas.add(new String[] {tabla, "creado_por"});
            columnas.add(new String[] {tabla, "actualizado_por"});
        }
        columnas.add(new String[] {"estado_prenda_historial", "usuario_id"});
        columnas.add(new String[] {"abonos", "anulado_por"});
        columnas.add(new String[] {"actividad", "cuenta_id"});
        return List.copyOf(columnas);
    }

    // --- Cuentas y accesos --------------------------------------------------------

    void crearCuentaLocal(UUID id, String usuario, String hash, String nombre, String apellido,
                          String documento, String telefono, PreferenciasCuenta p) {
        // A local login account: no email, active, verified and made to change its password. p.en
        // adds the three preference values under the names the SQL uses.
        jdbc.update("""
                INSERT INTO cuentas (id, email, usuario, password_hash, nombre, apellido,
                                     numero_documento, telefono, activo, verificada,
                                     debe_cambiar_contrasena, enter_siguiente_campo,
                                     nombre_un_campo, enter_crear_imprimir)
                VALUES (:id, NULL, :usuario, :hash, :nombre, :apellido, :documento, :telefono,
                        TRUE, TRUE, TRUE, :enterSiguiente, :nombreUnCampo, :enterImprimir)
                """, p.en(new MapSqlParameterSource("id", id).addValue("usuario", usuario)
                .addValue("hash", hash).addValue("nombre", nombre).addValue("apellido", apellido)
                .addValue("documento", documento).addValue("telefono", telefono)));
    }

    /**
     * An unknown account id updates no row.
     */
    void fijarPreferenciasCuenta(UUID cuenta, PreferenciasCuenta p) {
        jdbc.update("""
                UPDATE cuentas SET enter_siguiente_campo = :enterSiguiente,
                                   nombre_un_campo = :nombreUnCampo,
                                   enter_crear_imprimir = :enterImprimir
                 WHERE id = :c
                """, p.en(new MapSqlParameterSource("c", cuenta)));
    }

    /** Ninguna cuenta usa este identificador como usuario ni como email. */
    boolean usuarioLibre(String usuario) {
        // Checks all accounts, not only this tenant's, and matches the value against both usuario
        // and email.
        Boolean libre = jdbc.queryForObject(
                "SELECT NOT EXISTS (SELECT 1 FROM cuentas WHERE usuario = :u OR email = :u)",
                new MapSqlParameterSource("u", usuario), Boolean.class);
        return Boolean.TRUE.equals(libre);
    }

    /** Cuenta sin credenciales para una persona del negocio: desactivada, sin password, sin
     *  Google ni email. */
    void crearCuentaSinAcceso(UUID id, String usuario, String nombre, String apellido,
                              String documento, String telefono, PreferenciasCuenta p) {
        // Writes exactly the shape that esCuentaSinAcceso tests for: inactive, with null password
        // hash, Google subject and email. That is what lets unirPersona absorb such an account
        // later.
        jdbc.update("""
                INSERT INTO cuentas (id, email, usuario, password_hash, google_sub, nombre, apellido,
                                     numero_documento, telefono, activo, enter_siguiente_campo,
                                     nombre_un_campo, enter_crear_imprimir)
                VALUES (:id, NULL, :usuario, NULL, NULL, :nombre, :apellido, :documento, :telefono,
                        FALSE, :enterSiguiente, :nombreUnCampo, :enterImprimir)
                """, p.en(new MapSqlParameterSource("id", id).addValue("usuario", usuario)
                .addValue("nombre", nombre).addValue("apellido", apellido)
                .addValue("documento", documento).addValue("telefono", telefono)));
    }

    /** Las preferencias de teclado que acompañan a la cuenta importada. */
    record PreferenciasCuenta(boolean enterSiguienteCampo, boolean nombreUnCampo,
                              boolean enterCrearImprimir) {
        /**
         * Adds the three values to the given source and returns that same source, so it can be
         * chained. The parameter names must match the placeholders in the SQL that uses them.
         */
        MapSqlParameterSource en(MapSqlParameterSource params) {
            return params
                    .addValue("enterSiguiente", enterSiguienteCampo)
                    .addValue("nombreUnCampo", nombreUnCampo)
                    .addValue("enterImprimir", enterCrearImprimir);
        }
    }

    /** El acceso de una cuenta en este negocio, si ya existe. */
    UUID accesoDe(UUID tenant, UUID cuenta) {
        // Returns the first id when several come back, and null when there is none.
        List<UUID> ids = jdbc.queryForList(
                "SELECT id FROM accesos WHERE tenant_id = :t AND cuenta_id = :c",
                new MapSqlParameterSource("t", tenant).addValue("c", cuenta), UUID.class);
        return ids.isEmpty() ? null : ids.getFirst();
    }

    void crearAcceso(UUID id, UUID cuenta, UUID tenant, boolean activo, Instant eliminadoEn,
                     Instant creadoEn) {
        // COALESCE falls back to the database's now() when creadoEn is null. The explicit
        // timestamp-with-zone type lets a null bind with a known type, and utc converts the
        // instants to UTC offsets.
        jdbc.update("""
                INSERT INTO accesos (id, cuenta_id, tenant_id, activo, eliminado_en, creado_en)
                VALUES (:id, :c, :t, :activo, :eliminado, COALESCE(:creado, now()))
                """, new MapSqlParameterSource("id", id).addValue("activo", activo)
                .addValue("c", cuenta).addValue("t", tenant)
                .addValue("eliminado", utc(eliminadoEn), Types.TIMESTAMP_WITH_TIMEZONE)
                .addValue("creado", utc(creadoEn), Types.TIMESTAMP_WITH_TIMEZONE));
    }

    /**
     * Every role in the table with no tenant filter, keyed by name; a repeated name keeps the row
     * read last.
     */
    Map<String, UUID> roles() {
        Map<String, UUID> roles = new HashMap<>();
        t().query("SELECT nombre, id FROM roles",
                (RowCallbackHandler) rs -> roles.put(rs.getString(1), rs.getObject(2, UUID.class)));
        return roles;
    }

    void agregarRoles(List<Object[]> filas) {
        // ON CONFLICT DO NOTHING turns a role already granted into a no-op instead of an error.
        insertar("INSERT INTO acceso_roles (acceso_id, rol_id) VALUES (?, ?) ON CONFLICT DO NOTHING",
                filas, new int[] {Types.OTHER, Types.OTHER});
    }

    void agregarPermisos(List<Object[]> filas) {
        // Same as roles: a duplicate access and permiso pair is skipped silently.
        insertar("INSERT INTO acceso_permisos (acceso_id, permiso) VALUES (?, ?) ON CONFLICT DO NOTHING",
                filas, new int[] {Types.OTHER, Types.VARCHAR});
    }

    // --- Limpieza -------------------------------------------------------------------

    /** Borra los datos del negocio y sus origenes importados; las cuentas y accesos quedan. */
    void vaciar(UUID tenant) {
        // Deleting garantia_prendas first goes through the tenant's garantias, because it is
        // matched by garantia_id and not by tenant.
        MapSqlParameterSource t = new MapSqlParameterSource("t", tenant);
        jdbc.update("DELETE FROM garantia_prendas "
                + "WHERE garantia_id IN (SELECT id FROM garantias WHERE tenant_id = :t)", t);
        // Tables are emptied in the order of DATOS_DEL_NEGOCIO, children before parents.
        for (String tabla : DATOS_DEL_NEGOCIO) {
            jdbc.update("DELETE FROM " + tabla + " WHERE tenant_id = :t", t);
        }
        // Mappings for cuentas and accesos are kept because those rows survive, so a later import
        // can reuse them.
        jdbc.update("DELETE FROM importacion_origenes "
                + "WHERE tenant_id = :t AND tabla NOT IN ('cuentas', 'accesos')", t);
    }

    /** Quita el catalogo inicial: tipos de prenda sin prendas y todas las abreviaturas. */
    void quitarCatalogoInicial(UUID tenant) {
        MapSqlParameterSource t = new MapSqlParameterSource("t", tenant);
        // Types still referenced by any prenda stay, while abreviaturas are all removed.
        jdbc.update("DELETE FROM tipos_prenda tp WHERE tp.tenant_id = :t "
                + "AND NOT EXISTS (SELECT 1 FROM prendas p WHERE p.tipo_prenda_id = tp.id)", t);
        jdbc.update("DELETE FROM abreviaturas WHERE tenant_id = :t", t);
    }

    /** Datos del negocio que cuelgan del tenant, en orden de borrado: hijos antes que padres. */
    private static final List<String> DATOS_DEL_NEGOCIO = List.of(
            "estado_prenda_historial", "abonos", "garantias", "prendas", "pedidos",
            "pagos_persona", "gasto_cambios", "gastos", "material_movimientos", "materiales",
            "clientes", "tipos_prenda", "abreviaturas", "actividad", "logos_negocio",
            "consecutivos");

    // --- Preferencias y logo ------------------------------------------------------

    /** COALESCE conserva el valor actual cuando el manifiesto no trae la preferencia. */
    void fijarPreferencias(UUID tenant, Map<String, Object> valores) {
        // Keys missing from the map bind as null, and each is given an explicit SQL type.
        // tipo_negocio and the numeric and boolean fields then keep their current value. nit,
        // direccion, telefono and condiciones_ticket have no COALESCE, so a missing key writes
        // null to them.
        MapSqlParameterSource params = new MapSqlParameterSource("id", tenant);
        for (String campo : List.of("inicio_caja_min", "fin_caja_min", "dias_garantia")) {
            params.addValue(campo, valores.get(campo), Types.INTEGER);
        }
        params.addValue("finalizado_automatico", valores.get("finalizado_automatico"),
                Types.BOOLEAN);
        for (String campo : List.of("tipo_negocio", "nit", "direccion", "telefono",
                "condiciones_ticket")) {
            params.addValue(campo, valores.get(campo), Types.VARCHAR);
        }
        jdbc.update("""
                UPDATE tenants
                   SET tipo_negocio = COALESCE(:tipo_negocio, tipo_negocio),
                       nit = :nit, direccion = :direccion, telefono = :telefono,
                       condiciones_ticket = :condiciones_ticket,
                       inicio_caja_min = COALESCE(:inicio_caja_min, inicio_caja_min),
                       fin_caja_min = COALESCE(:fin_caja_min, fin_caja_min),
                       finalizado_automatico = COALESCE(:finalizado_automatico,
                                                        finalizado_automatico),
                       dias_garantia = COALESCE(:dias_garantia, dias_garantia)
                 WHERE id = :id
                """, params);
    }

    void guardarLogo(UUID tenant, byte[] contenido) {
        // One logo per tenant: the upsert on tenant_id replaces the content and refreshes
        // actualizado_en.
        jdbc.update("""
                INSERT INTO logos_negocio (tenant_id, contenido, actualizado_en)
                VALUES (:t, :c, now())
                ON CONFLICT (tenant_id) DO UPDATE SET contenido = EXCLUDED.contenido,
                                                      actualizado_en = now()
                """, new MapSqlParameterSource("t", tenant).addValue("c", contenido));
    }

    /** Marca el negocio para una copia completa desde este momento. */
    void pedirCopiaCompleta(UUID tenant) {
        // clock_timestamp() is the wall-clock time when the statement runs, whereas now() is fixed
        // when the transaction starts.
        jdbc.update("UPDATE tenants SET sync_completo_desde = clock_timestamp() WHERE id = :t",
                new MapSqlParameterSource("t", tenant));
    }

    // --- Traza --------------------------------------------------------------------

    void registrarImportacion(UUID id, UUID tenant, PaqueteLeido.Manifiesto m, String modo,
                              UUID cuenta, String resumen) {
        // negocio is cut to 120 characters and edicion to 10. importado_en comes from the
        // database's now(), and exportadoEn is stored as UTC.
        jdbc.update("""
                INSERT INTO importaciones (id, tenant_id, exportacion_id, negocio_origen,
                                           edicion_origen, exportado_en, modo, importado_por,
                                           importado_en, resumen)
                VALUES (:id, :t, :e, :negocio, :edicion, :exportado, :modo, :cuenta, now(),
                        :resumen)
                """, new MapSqlParameterSource("id", id).addValue("t", tenant)
                .addValue("e", m.exportacionId()).addValue("negocio", recortar(m.negocio(), 120))
                .addValue("edicion", recortar(m.edicion(), 10))
                .addValue("exportado", utc(m.exportadoEn()))
                .addValue("modo", modo).addValue("cuenta", cuenta).addValue("resumen", resumen));
    }

    void actualizarResumen(UUID id, String resumen) {
        // Rewrites only the summary of an import row that already exists; an unknown id changes
        // nothing.
        jdbc.update("UPDATE importaciones SET resumen = :r WHERE id = :id",
                new MapSqlParameterSource("id", id).addValue("r", resumen));
    }

    /**
     * Keeps the first largo characters, so a 130-character name becomes its first 120; shorter
     * text is returned unchanged.
     */
    private static String recortar(String texto, int largo) {
        return texto.length() > largo ? texto.substring(0, largo) : texto;
    }

    /**
     * Null passes through as null, and anything else becomes the same instant at offset UTC.
     */
    private static OffsetDateTime utc(Instant momento) {
        return momento == null ? null : OffsetDateTime.ofInstant(momento, ZoneOffset.UTC);
    }
}
