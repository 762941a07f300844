/*
 * Reads and writes the super administrator's platform-wide view of tenants, owner accounts,
 * sessions and an action log, using named-parameter SQL. BASE builds one row per tenant with its
 * licence, usage counts, a chosen administrator and example flags, and then derives a single
 * status for it. resumen, listar and obtener each append their own SELECT to BASE, and they get
 * the parameters BASE needs from momentos. Each paged method runs a COUNT query and a page query
 * over the same filters and parameters, then wraps the result in a PageImpl. Client sort keys go
 * through whitelists into SQL expressions, followed by fixed tiebreakers.
 */
package com.welvitia.superadmin;

import com.welvitia.common.demo.NegocioDemo;
import com.welvitia.common.demo.RevisionProperties;
import com.welvitia.common.tiempo.Canal;
import com.welvitia.common.tiempo.Fechas;
import com.welvitia.common.tiempo.OrigenCambio;
import com.welvitia.superadmin.dto.PlataformaDtos.AccionResponse;
import com.welvitia.superadmin.dto.PlataformaDtos.AccionSuperAdmin;
import com.welvitia.superadmin.dto.PlataformaDtos.AdminNegocioResponse;
import com.welvitia.superadmin.dto.PlataformaDtos.DuenoResponse;
import com.welvitia.superadmin.dto.PlataformaDtos.EstadoCorreoDueno;
import com.welvitia.superadmin.dto.PlataformaDtos.EstadoPlataforma;
import com.welvitia.superadmin.dto.PlataformaDtos.FiltrosAcciones;
import com.welvitia.superadmin.dto.PlataformaDtos.NegocioPlataformaResponse;
import com.welvitia.superadmin.dto.PlataformaDtos.ResumenPlataformaResponse;
import com.welvitia.tenant.domain.TipoNegocio;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/** Vista global de todos los negocios para el super administrador. */
@Repository
public class PlataformaRepository {

    /**
     * The inner join to licencias_negocio drops tenants that have no licence row. The lateral join
     * picks one active ADMINISTRADOR, preferring the owner's account and then the oldest access.
     * The status CASE takes the first branch that matches, so a deleted tenant that is also
     * blocked shows ELIMINADO. With ahora at day 10 and aviso at day 17, a vence of day 12 gives
     * POR_VENCER and a vence of day 9 gives SIN_PLAN. Plan decides between LICENCIADO and PRUEBA
     * only when vence is null or later than aviso.
     */
    private static final String BASE = """
            WITH base AS (
                SELECT t.id, t.nombre, t.tipo_negocio, l.plan, t.activo, t.creado_en, t.telefono,
                       t.bloqueo_motivo, t.eliminacion_solicitada_en, t.eliminacion_origen,
                       t.eliminado_en, t.dueno_nombre, t.dueno_email,
                       l.vence,
                       (SELECT MAX(s.ultimo_uso) FROM sesiones s WHERE s.tenant_id = t.id)
                           AS ultimo_acceso,
                       (SELECT COUNT(*) FROM pedidos p WHERE p.tenant_id = t.id AND NOT p.eliminado)
                           AS pedidos,
                       (SELECT COUNT(*) FROM accesos a WHERE a.tenant_id = t.id AND a.activo)
                           AS personas,
                       ad.admin, ad.admin_email,
                       EXISTS (SELECT 1 FROM cuentas dc WHERE dc.id = t.dueno_cuenta_id
                                  AND dc.eliminada_en IS NOT NULL) AS dueno_eliminado,
                       (t.slug = :slugDemo) AS demo,
                       (t.slug IN (:slugDemo, :slugRevision)) AS ejemplo
                  FROM tenants t
                  JOIN licencias_negocio l ON l.tenant_id = t.id
                  LEFT JOIN LATERAL (
                      SELECT c.nombre || ' ' || c.apellido AS admin, c.email AS admin_email
                        FROM accesos a
                        JOIN acceso_roles ar ON ar.acceso_id = a.id
                        JOIN roles r ON r.id = ar.rol_id AND r.nombre = 'ADMINISTRADOR'
                        JOIN cuentas c ON c.id = a.cuenta_id
                       WHERE a.tenant_id = t.id AND a.activo
                       ORDER BY (a.cuenta_id = t.dueno_cuenta_id) DESC NULLS LAST, a.creado_en
                       LIMIT 1) ad ON TRUE
            ), conestado AS (
                SELECT b.*,
                       CASE WHEN b.eliminado_en IS NOT NULL THEN 'ELIMINADO'
                            WHEN b.eliminacion_solicitada_en IS NOT NULL THEN 'EN_ELIMINACION'
                            WHEN NOT b.activo THEN 'BLOQUEADO'
                            WHEN b.vence IS NOT NULL AND b.vence <= :ahora THEN 'SIN_PLAN'
                            WHEN b.vence IS NOT NULL AND b.vence <= :aviso THEN 'POR_VENCER'
                            WHEN b.plan = 'LICENCIADO' THEN 'LICENCIADO'
                            ELSE 'PRUEBA'
                       END AS estado
                  FROM base b
            )
            """;

    /**
     * A null parameter switches off its filter, and the CAST lets the database type an untyped
     * null. buscar must already be a lowercase %pattern%. COALESCE keeps rows whose emails are
     * null from failing the LIKE. This text is appended after FROM conestado, so it can filter on
     * the derived estado column.
     */
    private static final String FILTROS = """
             WHERE (CAST(:buscar AS VARCHAR) IS NULL
                    OR lower(nombre) LIKE :buscar OR lower(COALESCE(admin_email, '')) LIKE :buscar
                    OR lower(COALESCE(dueno_email, '')) LIKE :buscar)
               AND (CAST(:estado AS VARCHAR) IS NULL OR estado = :estado)
               AND (CAST(:tipoNegocio AS VARCHAR) IS NULL OR tipo_negocio = :tipoNegocio)
            """;

    /**
     * Maps the sort property names accepted from clients to SQL expressions; orden interpolates
     * only these values.
     */
    static final Map<String, String> ORDENABLES = Map.of(
            "nombre", "lower(nombre)",
            "registro", "creado_en",
            "vence", "vence",
            "ultimoAcceso", "ultimo_acceso",
            "pedidos", "pedidos");

    private final NamedParameterJdbcTemplate jdbc;
    /**
     * demo and revision supply the slugs that mark example tenants, and momentos reads them on
     * every query.
     */
    private final NegocioDemo demo;
    private final RevisionProperties revision;

    public PlataformaRepository(NamedParameterJdbcTemplate jdbc, NegocioDemo demo,
                                RevisionProperties revision) {
        this.jdbc = jdbc;
        this.demo = demo;
        this.revision = revision;
    }

    /** Contadores por estado de la plataforma, sin los negocios de ejemplo; no se filtran como la lista. */
    public ResumenPlataformaResponse resumen(Instant ahora, Instant aviso) {
        // Returns one aggregate row. activos groups PRUEBA, LICENCIADO and POR_VENCER, and
        // ELIMINADO rows count toward total but have no bucket of their own.
        String sql = BASE + """
                SELECT COUNT(*) AS total,
                       COUNT(*) FILTER (WHERE estado IN ('PRUEBA', 'LICENCIADO',
                           'POR_VENCER')) AS activos,
                       COUNT(*) FILTER (WHERE estado = 'PRUEBA') AS prueba,
                       COUNT(*) FILTER (WHERE estado = 'LICENCIADO') AS licenciados,
                       COUNT(*) FILTER (WHERE estado = 'POR_VENCER') AS por_vencer,
                       COUNT(*) FILTER (WHERE estado = 'SIN_PLAN') AS sin_plan,
                       COUNT(*) FILTER (WHERE estado = 'BLOQUEADO') AS bloqueados,
                       COUNT(*) FILTER (WHERE estado = 'EN_ELIMINACION') AS en_eliminacion
                  FROM conestado
                 WHERE NOT ejemplo
                """;
        // An aggregate with no GROUP BY always yields exactly one row, so queryForObject succeeds
        // even on an empty platform, with every count at zero.
        return jdbc.queryForObject(sql, momentos(ahora, aviso),
                (rs, i) -> new ResumenPlataformaResponse(
                        rs.getLong("total"), rs.getLong("activos"), rs.getLong("prueba"),
                        rs.getLong("licenciados"), rs.getLong("por_vencer"),
                        rs.getLong("sin_plan"), rs.getLong("bloqueados"),
                        rs.getLong("en_eliminacion")));
    }

    public Page<NegocioPlataformaResponse> listar(
            String buscar, EstadoPlataforma estado, TipoNegocio tipoNegocio,
            Instant ahora, Instant aviso, Pageable pageable) {
        // The count query and the page query share one parameter source. For example, buscar "
        // Café " becomes "%café%", while a blank one becomes null and disables the search. The
        // offset is page times size, so page 2 of size 20 starts at 40.
        var params = momentos(ahora, aviso)
                .addValue("buscar", buscar != null && !buscar.isBlank()
                        ? "%" + buscar.trim().toLowerCase() + "%" : null)
                .addValue("estado", estado != null ? estado.name() : null)
                .addValue("tipoNegocio", tipoNegocio != null ? tipoNegocio.name() : null)
                .addValue("limite", pageable.getPageSize())
                .addValue("desplazamiento", pageable.getOffset());
        // The total uses the same filters but no LIMIT, so the Page reports the full match count.
        Long total = jdbc.queryForObject(BASE + "SELECT COUNT(*) FROM conestado" + FILTROS,
                params, Long.class);
        // The ORDER BY is concatenated rather than bound, because column expressions cannot be
        // parameters; orden takes them only from ORDENABLES.
        String sql = BASE + "SELECT * FROM conestado" + FILTROS
                + " ORDER BY " + orden(pageable.getSort()) + " LIMIT :limite OFFSET :desplazamiento";
        List<NegocioPlataformaResponse> contenido = jdbc.query(sql, params, (rs, i) -> negocio(rs));
        // A null count is treated as zero.
        return new PageImpl<>(contenido, pageable, total != null ? total : 0L);
    }

    public Optional<NegocioPlataformaResponse> obtener(UUID id, Instant ahora, Instant aviso) {
        // Applies no FILTROS and does not exclude example tenants, so example, blocked and deleted
        // tenants can all be fetched by id.
        String sql = BASE + "SELECT * FROM conestado WHERE id = :id";
        return jdbc.query(sql, momentos(ahora, aviso).addValue("id", id), (rs, i) -> negocio(rs))
                .stream().findFirst();
    }

    /** Revoca todas las sesiones abiertas del negocio. */
    public int cerrarSesiones(UUID tenantId) {
        // Only sessions that are not yet revoked are updated, so the result counts newly revoked
        // sessions, and a repeated call returns 0.
        return jdbc.update(
                "UPDATE sesiones SET revocada = TRUE WHERE tenant_id = :tenant AND NOT revocada",
                new MapSqlParameterSource("tenant", tenantId));
    }

    /** Administradores activos del negocio con nombre y correo, el dueño primero. */
    public List<AdminNegocioResponse> administradores(UUID tenant) {
        // Unlike the lateral join in BASE, this also excludes accesses with eliminado_en set and
        // returns every matching administrator. The owner flag is computed in SQL from
        // dueno_cuenta_id, and the ordering puts true first, then false, then null.
        String sql = """
                SELECT c.id, c.nombre || ' ' || c.apellido AS nombre, c.email,
                       c.id = t.dueno_cuenta_id AS dueno
                  FROM accesos a
                  JOIN tenants t ON t.id = a.tenant_id
                  JOIN acceso_roles ar ON ar.acceso_id = a.id
                  JOIN roles r ON r.id = ar.rol_id AND r.nombre = 'ADMINISTRADOR'
                  JOIN cuentas c ON c.id = a.cuenta_id
                 WHERE a.tenant_id = :tenant AND a.activo AND a.eliminado_en IS NULL
                 ORDER BY (c.id = t.dueno_cuenta_id) DESC NULLS LAST, c.nombre, c.apellido
                """;
        return jdbc.query(sql, new MapSqlParameterSource("tenant", tenant),
                (rs, i) -> new AdminNegocioResponse(rs.getObject("id", UUID.class),
                        rs.getString("nombre"), rs.getString("email"), rs.getBoolean("dueno")));
    }

    public void registrarAccion(UUID cuentaId, AccionSuperAdmin accion, UUID tenantId,
                                String detalle) {
        // The row id is random and creado_en is the current UTC time. canal and sincronizado_en
        // come from OrigenCambio at call time and are stored as null when it holds none. accion
        // must not be null, since its name is read.
        String sql = """
                INSERT INTO superadmin_acciones (id, cuenta_id, accion, tenant_id, detalle, canal,
                                                 sincronizado_en, creado_en)
                VALUES (:id, :cuenta, :accion, :tenant, :detalle, :canal, :sincronizado, :creado)
                """;
        jdbc.update(sql, new MapSqlParameterSource()
                .addValue("id", UUID.randomUUID())
                .addValue("creado", OffsetDateTime.now(ZoneOffset.UTC))
                .addValue("cuenta", cuentaId)
                .addValue("accion", accion.name())
                .addValue("tenant", tenantId)
                .addValue("detalle", detalle)
                .addValue("canal",
                        OrigenCambio.canal() != null ? OrigenCambio.canal().name() : null)
                .addValue("sincronizado", OrigenCambio.sincronizadoEn() == null ? null
                        : OffsetDateTime.ofInstant(OrigenCambio.sincronizadoEn(), ZoneOffset.UTC)));
    }

    /** Bitácora de acciones del super administrador, filtrada y paginada. */
    public Page<AccionResponse> acciones(FiltrosAcciones f, Pageable pageable) {
        // desde becomes midnight of that day in Fechas.ZONA. hasta becomes midnight of the
        // following day and serves as an exclusive bound, so desde = hasta = day D selects [D
        // 00:00, D+1 00:00).
        var params = new MapSqlParameterSource()
                .addValue("tenant", f.negocio())
                .addValue("accion", f.accion() != null ? f.accion().name() : null)
                .addValue("buscar", patron(f.buscar()))
                .addValue("desde", inicioDelDia(f.desde()))
                .addValue("hasta", f.hasta() != null ? inicioDelDia(f.hasta().plusDays(1)) : null)
                .addValue("limite", pageable.getPageSize())
                .addValue("desplazamiento", pageable.getOffset());
        // This text is shared by the count and the page query. The LEFT JOIN keeps entries whose
        // tenant is null or missing, and such rows get a null negocio. The search covers the
        // tenant name, detalle and the acting account's full name.
        String donde = """
                  FROM superadmin_acciones sa
                  LEFT JOIN tenants t ON t.id = sa.tenant_id
                  JOIN cuentas c ON c.id = sa.cuenta_id
                 WHERE (CAST(:tenant AS UUID) IS NULL OR sa.tenant_id = :tenant)
                   AND (CAST(:accion AS VARCHAR) IS NULL OR sa.accion = :accion)
                   AND (CAST(:buscar AS VARCHAR) IS NULL
                        OR lower(COALESCE(t.nombre, '')) LIKE :buscar
                        OR lower(sa.detalle) LIKE :buscar
                        OR lower(c.nombre || ' ' || c.apellido) LIKE :buscar)
                   AND (CAST(:desde AS TIMESTAMPTZ) IS NULL OR sa.creado_en >= :desde)
                   AND (CAST(:hasta AS TIMESTAMPTZ) IS NULL OR sa.creado_en < :hasta)
                """;
        Long total = jdbc.queryForObject("SELECT COUNT(*)" + donde, params, Long.class);
        // Sorts newest first, and sa.id breaks ties between equal timestamps so pages do not
        // overlap.
        String sql = """
                SELECT sa.id, sa.accion, sa.tenant_id, sa.detalle, sa.creado_en, sa.canal,
                       sa.sincronizado_en,
                       t.nombre AS negocio, c.nombre || ' ' || c.apellido AS super_admin
                """ + donde + " ORDER BY sa.creado_en DESC, sa.id LIMIT :limite OFFSET :desplazamiento";
        // accion and canal are stored as enum names, and valueOf throws IllegalArgumentException
        // on text that matches no constant.
        List<AccionResponse> contenido = jdbc.query(sql, params,
                (rs, i) -> new AccionResponse(rs.getObject("id", UUID.class),
                        AccionSuperAdmin.valueOf(rs.getString("accion")),
                        rs.getObject("tenant_id", UUID.class), rs.getString("negocio"),
                        rs.getString("detalle"), rs.getString("super_admin"),
                        instante(rs, "creado_en"),
                        rs.getString("canal") == null ? null : Canal.valueOf(rs.getString("canal")),
                        instante(rs, "sincronizado_en")));
        return new PageImpl<>(contenido, pageable, total != null ? total : 0L);
    }

    /**
     * The sort whitelist for the owner list. It has no vence or pedidos keys, which ORDENABLES
     * does.
     */
    static final Map<String, String> ORDENABLES_DUENOS = Map.of(
            "nombre", "lower(nombre || ' ' || apellido)",
            "registro", "creado_en",
            "ultimoAcceso", "ultimo_acceso");

    /**
     * Los dueños son cuentas, no filas de negocio: una persona con dos negocios es un registro.
     */
    public Page<DuenoResponse> duenos(String buscar, EstadoCorreoDueno correo, Pageable pageable) {
        // A null correo disables the verification filter; otherwise the filter is true for
        // VERIFICADO and false for any other value.
        var params = new MapSqlParameterSource()
                .addValue("buscar", patron(buscar))
                .addValue("verificada", correo == null ? null
                        : correo == EstadoCorreoDueno.VERIFICADO)
                .addValue("limite", pageable.getPageSize())
                .addValue("desplazamiento", pageable.getOffset());
        // This is a String.formatted template: %s takes the select list, so the SQL must contain
        // no other percent sign. Grouping by account with an inner join keeps only non-super-admin
        // accounts that own at least one tenant. negocios lists every owned tenant name, deleted
        // ones included, while cantidad counts only tenants that are not deleted. vence is
        // licencia_hasta under LICENCIADO and prueba_hasta otherwise.
        String base = """
                WITH duenos AS (
                    -- Cuenta eliminada: el correo real guardado para la facturación de sus
                    -- negocios en eliminación, no el marcador.
                    SELECT c.id, c.nombre, c.apellido,
                           CASE WHEN c.eliminada_en IS NOT NULL
                                THEN COALESCE(MAX(t.dueno_email), c.email)
                                ELSE c.email END AS email,
                           c.telefono, c.verificada,
                           c.creado_en, c.plan, c.maximo_negocios,
                           CASE WHEN c.plan = 'LICENCIADO' THEN c.licencia_hasta
                                ELSE c.prueba_hasta END AS vence,
                           (SELECT MAX(s.ultimo_uso) FROM sesiones s WHERE s.cuenta_id = c.id)
                               AS ultimo_acceso,
                           array_agg(t.nombre ORDER BY t.nombre) AS negocios,
                           COUNT(*) FILTER (WHERE t.eliminado_en IS NULL) AS cantidad
                      FROM cuentas c
                      JOIN tenants t ON t.dueno_cuenta_id = c.id
                     WHERE NOT c.super_admin
                     GROUP BY c.id
                )
                SELECT %s FROM duenos
                 WHERE (CAST(:buscar AS VARCHAR) IS NULL
                        OR lower(nombre || ' ' || apellido) LIKE :buscar
                        OR lower(email) LIKE :buscar
                        OR COALESCE(telefono, '') LIKE :buscar
                        OR lower(array_to_string(negocios, ' ')) LIKE :buscar)
                   AND (CAST(:verificada AS BOOLEAN) IS NULL OR verificada = :verificada)
                """;
        // The same template with COUNT(*) gives the total before paging.
        Long total = jdbc.queryForObject(base.formatted("COUNT(*)"), params, Long.class);
        // Each sort order gets NULLS LAST, and the fixed tail creado_en DESC, id makes the
        // ordering total even with no client sort. LIMIT and OFFSET are appended here because this
        // query does not go through orden.
        var orden = new StringBuilder(" ORDER BY ");
        for (Sort.Order o : pageable.getSort()) {
            orden.append(ORDENABLES_DUENOS.get(o.getProperty()))
                    .append(o.isAscending() ? " ASC" : " DESC").append(" NULLS LAST, ");
        }
        orden.append("creado_en DESC, id LIMIT :limite OFFSET :desplazamiento");
        // negocios is cast to String[] from the array_agg of names, and it is never empty because
        // of the inner join to tenants.
        List<DuenoResponse> contenido = jdbc.query(base.formatted("*") + orden, params,
                (rs, i) -> new DuenoResponse(rs.getObject("id", UUID.class),
                        rs.getString("nombre"), rs.getString("apellido"), rs.getString("email"),
                        rs.getString("telefono"), rs.getBoolean("verificada"),
                        instante(rs, "creado_en"), instante(rs, "ultimo_acceso"),
                        List.of((String[]) rs.getArray("negocios").getArray()),
                        rs.getString("plan"), instante(rs, "vence"),
                        rs.getInt("cantidad"), rs.getInt("maximo_negocios")));
        return new PageImpl<>(contenido, pageable, total != null ? total : 0L);
    }

    private static String patron(String texto) {
        // Trims and lowercases the text and wraps it in %…%, returning null for null or blank
        // input so the SQL filter is skipped.
        return texto != null && !texto.isBlank() ? "%" + texto.trim().toLowerCase() + "%" : null;
    }

    private static OffsetDateTime inicioDelDia(LocalDate dia) {
        // Returns local midnight in Fechas.ZONA with that zone's offset, which the query compares
        // against TIMESTAMPTZ columns.
        return dia == null ? null : dia.atStartOfDay(Fechas.ZONA).toOffsetDateTime();
    }

    /** Solo se interpolan expresiones tomadas de {@link #ORDENABLES}. */
    private static String orden(Sort sort) {
        // NULLS LAST holds in both directions, so for example tenants never accessed stay at the
        // end. An empty Sort yields just "creado_en DESC, id".
        StringBuilder sql = new StringBuilder();
        for (Sort.Order o : sort) {
            sql.append(ORDENABLES.get(o.getProperty())).append(o.isAscending() ? " ASC" : " DESC")
                    .append(" NULLS LAST, ");
        }
        return sql.append("creado_en DESC, id").toString();
    }

    private MapSqlParameterSource momentos(Instant ahora, Instant aviso) {
        // BASE refers to all four names, so every query built on BASE needs this source. Both
        // instants are sent as UTC offsets for comparison with vence. Each slug is the configured
        // one only when its feature is active.
        return new MapSqlParameterSource()
                .addValue("ahora", ahora.atOffset(ZoneOffset.UTC))
                .addValue("aviso", aviso.atOffset(ZoneOffset.UTC))
                .addValue("slugDemo", demo.activa() ? demo.propiedades().slug() : "")
                .addValue("slugRevision", revision.activa() ? revision.slug() : "");
    }

    private static NegocioPlataformaResponse negocio(ResultSet rs) throws SQLException {
        // The owner name and email stored on the tenant win, and the lateral administrator's
        // values are used only when the stored values are null. tipo_negocio and estado must match
        // enum constants, or valueOf throws.
        return new NegocioPlataformaResponse(rs.getObject("id", UUID.class),
                rs.getString("nombre"),
                TipoNegocio.valueOf(rs.getString("tipo_negocio")),
                rs.getString("plan"),
                instante(rs, "vence"),
                EstadoPlataforma.valueOf(rs.getString("estado")),
                rs.getBoolean("activo"),
                instante(rs, "creado_en"),
                instante(rs, "ultimo_acceso"),
                rs.getLong("pedidos"),
                rs.getLong("personas"),
                rs.getString("dueno_nombre") != null
                        ? rs.getString("dueno_nombre") : rs.getString("admin"),
                rs.getString("dueno_email") != null
                        ? rs.getString("dueno_email") : rs.getString("admin_email"),
                rs.getString("telefono"),
                rs.getString("bloqueo_motivo"),
                instante(rs, "eliminacion_solicitada_en"),
                seBorraEl(instante(rs, "eliminacion_solicitada_en"), instante(rs, "eliminado_en")),
                rs.getString("eliminacion_origen"),
                instante(rs, "eliminado_en"),
                rs.getBoolean("demo"),
                rs.getBoolean("dueno_eliminado"));
    }

    /** Fecha en que se borra definitivamente; sobre una fila ya borrada no aplica. */
    private static Instant seBorraEl(Instant solicitada, Instant eliminada) {
        // For a deletion requested at time T with retention R, returns T + R. Returns null when no
        // deletion was requested or the row is already deleted.
        return solicitada != null && eliminada == null
                ? solicitada.plus(PlataformaService.RETENCION_ELIMINACION) : null;
    }

    private static Instant instante(ResultSet rs, String columna) throws SQLException {
        // Reads the column as OffsetDateTime so the offset is kept, and an SQL null stays null.
        OffsetDateTime valor = rs.getObject(columna, OffsetDateTime.class);
        return valor != null ? valor.toInstant() : null;
    }
}
