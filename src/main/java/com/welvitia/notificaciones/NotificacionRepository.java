/*
 * JDBC access to the notificaciones table on PostgreSQL, with named parameters throughout. An
 * inbox is an account plus a tenant, and a null tenant means the tenantless inbox that super
 * admins receive into. The bell is the inbox without archived rows, and the history is the whole
 * inbox. Single inserts are read back, while INSERT ... SELECT fan-outs to a tenant's admins, to
 * all super admins or to one member return how many rows they wrote. Reads go through pagina,
 * which runs a count and a page query over the same WHERE text, and fila maps each row.
 */
package com.welvitia.notificaciones;

import com.welvitia.notificaciones.dto.NotificacionDtos;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Repositorio de {@code notificaciones}: inserción, bandeja, marcar leídas y limpieza. La bandeja
 * de una cuenta = sus filas de ese tenant ({@code tenant} nulo para la bandeja sin tenant).
 */
@Repository
public class NotificacionRepository {

    /**
     * IS NOT DISTINCT FROM lets a null tenant match rows whose tenant_id is NULL, which plain =
     * never does. The CAST gives the bound parameter a UUID type even when its value is null. The
     * leading space and WHERE let the fragment be appended directly after the table name.
     */
    private static final String DE_LA_BANDEJA =
            " WHERE cuenta_id = :cuenta AND tenant_id IS NOT DISTINCT FROM CAST(:tenant AS UUID)";
    /**
     * Adding archivada_en IS NULL narrows the inbox to the bell; the history uses DE_LA_BANDEJA
     * alone.
     */
    private static final String EN_LA_CAMPANA = DE_LA_BANDEJA + " AND archivada_en IS NULL";

    private final NamedParameterJdbcTemplate jdbc;

    public NotificacionRepository(NamedParameterJdbcTemplate jdbc) { this.jdbc = jdbc; }

    /** Inserta una notificación a una cuenta en su tenant y la devuelve. */
    public NotificacionDtos.NotificacionResponse crear(UUID cuenta, UUID tenant,
                                                       NotificacionDtos.TipoNotificacion tipo,
                                                       NotificacionDtos.TonoNotificacion tono,
                                                       String titulo, String enlace) {
        // The id is generated here so the row can be read back by it right after the insert.
        var id = UUID.randomUUID();
        jdbc.update("""
                INSERT INTO notificaciones (id, cuenta_id, tenant_id, tipo, tono, titulo, enlace)
                VALUES (:id, :cuenta, :tenant, :tipo, :tono, :titulo, :enlace)
                """, new MapSqlParameterSource().addValue("id", id).addValue("cuenta", cuenta)
                .addValue("tenant", tenant).addValue("tipo", tipo.name()).addValue("tono", tono.name())
                .addValue("titulo", titulo).addValue("enlace", enlace));
        // The re-read picks up the columns the INSERT leaves to the table, such as creado_en. fila
        // calls toInstant on creado_en, so that column must come back non-null.
        return jdbc.queryForObject("SELECT * FROM notificaciones WHERE id = :id",
                new MapSqlParameterSource("id", id), (rs, i) -> fila(rs));
    }

    /** Aviso a todos los administradores activos de un tenant (excepto {@code excepto}, nullable). Devuelve cuántos. */
    public int crearParaAdmins(UUID tenant, UUID excepto, NotificacionDtos.TipoNotificacion tipo,
                               NotificacionDtos.TonoNotificacion tono, String titulo, String enlace) {
        // One statement inserts a row for each active account that holds ADMINISTRADOR through an
        // active access in the tenant. When excepto is null, the CAST(...) IS NULL branch is true
        // and nobody is skipped; otherwise that account is left out. A tenant with no such admins
        // yields 0.
        return jdbc.update("""
                INSERT INTO notificaciones (id, cuenta_id, tenant_id, tipo, tono, titulo, enlace)
                SELECT gen_random_uuid(), c.id, :tenant, :tipo, :tono, :titulo, :enlace
                  FROM accesos a
                  JOIN acceso_roles ar ON ar.acceso_id = a.id
                  JOIN roles r ON r.id = ar.rol_id AND r.nombre = 'ADMINISTRADOR'
                  JOIN cuentas c ON c.id = a.cuenta_id
                 WHERE a.tenant_id = :tenant AND a.activo AND c.activo
                   AND (CAST(:excepto AS UUID) IS NULL OR c.id <> :excepto)
                """, new MapSqlParameterSource().addValue("tenant", tenant).addValue("excepto", excepto)
                .addValue("tipo", tipo.name()).addValue("tono", tono.name())
                .addValue("titulo", titulo).addValue("enlace", enlace));
    }

    /** Aviso a todos los super admins activos, en su bandeja sin tenant. Devuelve cuántos. */
    public int crearParaSuperAdmins(NotificacionDtos.TipoNotificacion tipo, NotificacionDtos.TonoNotificacion tono,
                                    String titulo, String enlace) {
        // Rows get tenant_id NULL, so they show in each super admin's inbox when it is read with a
        // null tenant.
        return jdbc.update("""
                INSERT INTO notificaciones (id, cuenta_id, tenant_id, tipo, tono, titulo, enlace)
                SELECT gen_random_uuid(), c.id, NULL, :tipo, :tono, :titulo, :enlace
                  FROM cuentas c
                 WHERE c.super_admin AND c.activo
                """, new MapSqlParameterSource().addValue("tipo", tipo.name()).addValue("tono", tono.name())
                .addValue("titulo", titulo).addValue("enlace", enlace));
    }

    /**
     * Aviso a una cuenta, solo si tiene acceso activo en ese tenant y la cuenta está activa.
     * Devuelve cuántos (1 o 0).
     */
    public int crearParaMiembro(UUID cuenta, UUID tenant, NotificacionDtos.TipoNotificacion tipo,
                                NotificacionDtos.TonoNotificacion tono, String titulo, String enlace) {
        // The joins act as the membership check: with no active access in that tenant, or with an
        // inactive account, the SELECT is empty and 0 is returned without an error.
        return jdbc.update("""
                INSERT INTO notificaciones (id, cuenta_id, tenant_id, tipo, tono, titulo, enlace)
                SELECT gen_random_uuid(), c.id, :tenant, :tipo, :tono, :titulo, :enlace
                  FROM accesos a
                  JOIN cuentas c ON c.id = a.cuenta_id
                 WHERE a.tenant_id = :tenant AND a.cuenta_id = :cuenta AND a.activo AND c.activo
                """, new MapSqlParameterSource().addValue("tenant", tenant).addValue("cuenta", cuenta)
                .addValue("tipo", tipo.name()).addValue("tono", tono.name())
                .addValue("titulo", titulo).addValue("enlace", enlace));
    }

    /**
     * La CAMPANA: lo que no se ha quitado ({@code archivada_en IS NULL}), lo más nuevo primero y
     * paginado.
     */
    public Page<NotificacionDtos.NotificacionResponse> campana(UUID cuenta, UUID tenant, Pageable pageable) {
        // Lists read and unread bell items alike, newest first.
        return pagina(EN_LA_CAMPANA, bandeja(cuenta, tenant), pageable);
    }

    /**
     * El HISTORIAL: todo lo no borrado (incluye lo quitado de la campana), con filtros combinables
     * y paginado. {@code buscar} casa por título (substring, case-insensitive); {@code leida}
     * true = leídas / false = sin leer / null = todas. Orden: más nuevo primero.
     */
    public Page<NotificacionDtos.NotificacionResponse> historial(UUID cuenta, UUID tenant, String buscar,
                                                                 NotificacionDtos.TipoNotificacion tipo,
                                                                 Boolean leida, Instant desde, Instant hasta,
                                                                 Pageable pageable) {
        // The WHERE is built from fixed fragments only; user text never enters the SQL string and
        // reaches the query only as bound parameters.
        var where = new StringBuilder(DE_LA_BANDEJA);
        var params = bandeja(cuenta, tenant);
        // Blank text is ignored. Otherwise it is trimmed and wrapped in %, so "  pedido " becomes
        // "%pedido%" and matches that text anywhere in titulo regardless of case.
        if (buscar != null && !buscar.isBlank()) {
            where.append(" AND titulo ILIKE :buscar");
            params.addValue("buscar", "%" + buscar.trim() + "%");
        }
        if (tipo != null) {
            where.append(" AND tipo = :tipo");
            params.addValue("tipo", tipo.name());
        }
        // No parameter is needed: true keeps rows with leida_en set, and false keeps rows without
        // it.
        if (leida != null) {
            where.append(leida ? " AND leida_en IS NOT NULL" : " AND leida_en IS NULL");
        }
        if (desde != null) {
            where.append(" AND creado_en >= :desde");
            params.addValue("desde", java.time.OffsetDateTime.ofInstant(desde, java.time.ZoneOffset.UTC));
        }
        // desde is inclusive and hasta exclusive, so one day is selected with desde at its start
        // and hasta at the start of the next day; both are bound as UTC OffsetDateTime values.
        if (hasta != null) {   // exclusivo
            where.append(" AND creado_en < :hasta");
            params.addValue("hasta", java.time.OffsetDateTime.ofInstant(hasta, java.time.ZoneOffset.UTC));
        }
        return pagina(where.toString(), params, pageable);
    }

    /** Cuántas de la CAMPANA no se han leído (badge de la campana). */
    public long noLeidas(UUID cuenta, UUID tenant) {
        // Counts only unread bell items; archived rows never count.
        var n = jdbc.queryForObject("SELECT COUNT(*) FROM notificaciones" + EN_LA_CAMPANA
                + " AND leida_en IS NULL", bandeja(cuenta, tenant), Long.class);
        return n != null ? n : 0L;
    }

    /** Marca una como leída (idempotente). El {@code cuenta+tenant} acota a la bandeja propia. 1 o 0 filas. */
    public int marcarLeida(UUID id, UUID cuenta, UUID tenant) {
        // The leida_en IS NULL condition keeps the first read time. A repeat call, an unknown id
        // and an id from another inbox all update 0 rows, and the caller cannot tell them apart by
        // the count.
        return jdbc.update("UPDATE notificaciones SET leida_en = now()"
                        + " WHERE cuenta_id = :cuenta AND tenant_id IS NOT DISTINCT FROM CAST(:tenant AS UUID)"
                        + " AND id = :id AND leida_en IS NULL",
                bandeja(cuenta, tenant).addValue("id", id));
    }

    /** Marca como leídas todas las de la CAMPANA que no lo están (no toca las archivadas). */
    public int marcarTodas(UUID cuenta, UUID tenant) {
        // Archived rows are left untouched; only unread bell items get a read time.
        return jdbc.update("UPDATE notificaciones SET leida_en = now()"
                        + " WHERE cuenta_id = :cuenta AND tenant_id IS NOT DISTINCT FROM CAST(:tenant AS UUID)"
                        + " AND archivada_en IS NULL AND leida_en IS NULL", bandeja(cuenta, tenant));
    }

    /** Quita UNA de la campana (no se borra: sigue en el historial) y la deja leída. Idempotente. */
    public int archivar(UUID id, UUID cuenta, UUID tenant) {
        // COALESCE keeps an earlier read time and sets one only if it is missing, so an archived
        // item is always read too. Requiring archivada_en IS NULL makes a second call update 0
        // rows and keeps the first archive time.
        return jdbc.update("UPDATE notificaciones SET archivada_en = now(), leida_en = COALESCE(leida_en, now())"
                        + " WHERE cuenta_id = :cuenta AND tenant_id IS NOT DISTINCT FROM CAST(:tenant AS UUID)"
                        + " AND archivada_en IS NULL AND id = :id",
                bandeja(cuenta, tenant).addValue("id", id));
    }

    /** Quita TODAS de la campana (sin borrar). Idempotente. */
    public int archivarTodas(UUID cuenta, UUID tenant) {
        // Applies the archivar rule to the whole bell of this inbox.
        return jdbc.update("UPDATE notificaciones SET archivada_en = now(), leida_en = COALESCE(leida_en, now())"
                        + " WHERE cuenta_id = :cuenta AND tenant_id IS NOT DISTINCT FROM CAST(:tenant AS UUID)"
            + " AND archivada_en IS NULL", bandeja(cuenta, tenant));
    }

    /** Borra todas las anteriores a {@code antesDe} (todas las cuentas). Devuelve cuántas. */
    public int borrarAnteriores(Instant antesDe) {
        // Deletes by age alone across every account and tenant, read or unread, archived or not,
        // so the rows leave both the bell and the history.
        return jdbc.update("DELETE FROM notificaciones WHERE creado_en < :antes",
                new org.springframework.jdbc.core.namedparam.MapSqlParameterSource(
                        "antes", java.time.OffsetDateTime.ofInstant(antesDe, java.time.ZoneOffset.UTC)));
    }

    /** Página de una consulta: {@code sql} ya trae su {@code WHERE}; paginado + total por separado. */
    private Page<NotificacionDtos.NotificacionResponse> pagina(String sql, MapSqlParameterSource params,
                                                               Pageable pageable) {
        // Adds paging to the caller's parameter source, which both queries then share; the count
        // query ignores the extra names. getOffset is page times size, so page 2 with size 20
        // skips 40 rows.
        params.addValue("limite", pageable.getPageSize()).addValue("desplazamiento", pageable.getOffset());
        var total = jdbc.queryForObject("SELECT COUNT(*) FROM notificaciones" + sql, params, Long.class);
        // The order is fixed in the SQL and the Pageable sort is not used. id breaks ties between
        // equal creado_en values, so rows keep their places between pages.
        List<NotificacionDtos.NotificacionResponse> contenido = jdbc.query("SELECT * FROM notificaciones" + sql
                + " ORDER BY creado_en DESC, id LIMIT :limite OFFSET :desplazamiento", params,
                (rs, i) -> fila(rs));
        return new PageImpl<>(contenido, pageable, total != null ? total : 0L);
    }

    /**
     * valueOf throws IllegalArgumentException when a stored tipo or tono is not an enum constant
     * name. The two booleans come from whether the timestamps are set.
     */
    private static NotificacionDtos.NotificacionResponse fila(ResultSet rs) throws SQLException {
        return new NotificacionDtos.NotificacionResponse(
                rs.getObject("id", UUID.class),
                NotificacionDtos.TipoNotificacion.valueOf(rs.getString("tipo")),
                NotificacionDtos.TonoNotificacion.valueOf(rs.getString("tono")),
                rs.getString("titulo"),
                rs.getString("enlace"),
                rs.getObject("leida_en") != null,
                rs.getObject("archivada_en") != null,
                rs.getObject("creado_en", OffsetDateTime.class).toInstant());
    }

    /**
     * Returns a fresh mutable source on each call, so a method can add its id or filter values
     * without affecting any other query.
     */
    private static MapSqlParameterSource bandeja(UUID cuenta, UUID tenant) {
        return new MapSqlParameterSource().addValue("cuenta", cuenta).addValue("tenant", tenant);
    }
}
