/*
 * Stores and reads activity log entries for a tenant with plain SQL through a
 * NamedParameterJdbcTemplate. crear inserts one entry and takes its channel and sync instant from
 * OrigenCambio and its creation instant from MomentoHecho. listar builds a WHERE clause from the
 * optional filters, counts the matching rows, and then fetches one page ordered newest first.
 * cambios returns entries whose change instant is later than a cursor, in ascending order, for
 * sync. Both reads share the FROM clause and column list and map rows through fila, so both
 * produce the same response shape.
 */
package com.welvitia.actividad;

import com.welvitia.common.busqueda.SinTildes;
import com.welvitia.common.tiempo.Canal;
import com.welvitia.common.tiempo.MomentoHecho;
import com.welvitia.common.tiempo.OrigenCambio;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/** Acceso a datos del registro de actividad: inserciones, listado y los cambios para sync. */
@Repository
public class ActividadRepository {

    /**
     * The count query and the page query both use this clause, so they always filter the same
     * joined rows; the LEFT JOIN keeps entries whose cuenta_id matches no account, and for those
     * the name columns come back null.
     */
    private static final String DESDE =
            " FROM actividad a LEFT JOIN cuentas c ON c.id = a.cuenta_id";

    /**
     * fila reads these columns by name, so any column added or renamed here must also be handled
     * there.
     */
    private static final String SELECCION =
            "SELECT a.id, a.categoria, a.accion, a.resumen, a.creado_en, a.cuenta_id, a.entidad_id,\n" +
                    "       a.canal, a.sincronizado_en, a.cambio_en, c.nombre, c.apellido, c.super_admin\n" + DESDE;

    /**
     * Repeats fila's naming rule in SQL so the text search matches the name as it is shown; super
     * admin entries match only the fixed support label, never their real name, and concat_ws skips
     * a null first or last name.
     */
    private static final String PERSONA = "CASE WHEN c.super_admin THEN 'Soporte de WelviTia' "
            + "ELSE concat_ws(' ', c.nombre, c.apellido) END";

    private final NamedParameterJdbcTemplate jdbc;

    public ActividadRepository(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** Guarda una entrada de actividad con el canal y el momento de sincronización tomados del contexto. */
    public void crear(UUID tenant, UUID cuenta, AccionActividad accion, UUID entidadId, String resumen) {
        // The id and the creation instant are produced here, not by the database; canal and
        // sincronizado are stored as NULL when OrigenCambio holds no channel or sync instant.
        jdbc.update("""
                INSERT INTO actividad (id, tenant_id, cuenta_id, categoria, accion, entidad_id, resumen,
                                       canal, sincronizado_en, creado_en)
                VALUES (:id, :tenant, :cuenta, :categoria, :accion, :entidad, :resumen,
                        :canal, :sincronizado, :creado)
                """, new MapSqlParameterSource()
                .addValue("id", UUID.randomUUID())
                .addValue("creado", OffsetDateTime.ofInstant(MomentoHecho.ahora(), ZoneOffset.UTC))
                .addValue("canal", OrigenCambio.canal() != null ? OrigenCambio.canal().name() : null)
                .addValue("sincronizado", OrigenCambio.sincronizadoEn() == null
                        ? null : OffsetDateTime.ofInstant(OrigenCambio.sincronizadoEn(), ZoneOffset.UTC))
                .addValue("tenant", tenant)
                .addValue("cuenta", cuenta)
                .addValue("categoria", accion.categoria().name())
                .addValue("accion", accion.name())
                .addValue("entidad", entidadId)
                .addValue("resumen", resumen));
    }

    /** Página del registro del tenant, filtrable por texto (sin tildes), categoría, persona, canal, entidad y fecha. */
    public Page<ActividadDtos.ActividadResponse> listar(UUID tenant, String buscar,
                                                        AccionActividad.Categoria categoria, UUID cuenta,
                                                        Canal canal, UUID entidad,
                                                        Instant desde, Instant hasta, Pageable pageable) {
        // The tenant filter is always present; each optional filter below adds its AND clause and
        // its parameter only when it is non-null, so no unused parameter is ever bound.
        StringBuilder where = new StringBuilder(" WHERE a.tenant_id = :tenant");
        MapSqlParameterSource params = new MapSqlParameterSource("tenant", tenant);
        // A null or blank search such as "   " adds no text filter.
        if (buscar != null && !buscar.isBlank()) {
            // El resumen y la persona se comparan sin tildes.
            where.append(" AND (translate(lower(a.resumen), :conTilde, :sinTilde) LIKE :patron")
                    .append(" OR translate(lower(").append(PERSONA).append("), :conTilde, :sinTilde)")
                    .append(" LIKE :patron)");
            // translate replaces each character of conTilde with the character at the same
            // position in sinTilde, so both strings must stay the same length (24 each). Accented
            // characters are listed only in lowercase because lower() is applied first.
            params.addValue("patron", SinTildes.patron(buscar))
                    .addValue("conTilde", "áàäâãéèëêíìïîóòöôõúùüûñç")
                    .addValue("sinTilde", "aaaaaeeeeiiiiooooouuuunc");
        }
        if (categoria != null) {
            where.append(" AND a.categoria = :categoria");
            params.addValue("categoria", categoria.name());
        }
        if (cuenta != null) {
            where.append(" AND a.cuenta_id = :cuenta");
            params.addValue("cuenta", cuenta);
        }
        if (entidad != null) {
            where.append(" AND a.entidad_id = :entidad");
            params.addValue("entidad", entidad);
        }
        if (canal != null) {
            where.append(" AND a.canal = :canal");
            params.addValue("canal", canal.name());
        }
        // desde is inclusive and hasta is exclusive, which matches the half-open day range that
        // ActividadService builds.
        if (desde != null) {
            where.append(" AND a.creado_en >= :desde");
            params.addValue("desde", OffsetDateTime.ofInstant(desde, ZoneOffset.UTC));
        }
        if (hasta != null) {
            where.append(" AND a.creado_en < :hasta");
            params.addValue("hasta", OffsetDateTime.ofInstant(hasta, ZoneOffset.UTC));
        }

        // The count runs before limite and desplazamiento are added, and it reuses the same WHERE
        // clause and parameters, so the total covers all matching rows and not just this page.
        Long total = jdbc.queryForObject(
                "SELECT COUNT(*)" + DESDE + where, params, Long.class);

        // The offset comes from Pageable; for example, page 2 with a size of 20 gives LIMIT 20
        // OFFSET 40.
        params.addValue("limite", pageable.getPageSize())
                .addValue("desplazamiento", pageable.getOffset());
        // Pageable's sort is ignored; the id breaks ties between equal creation instants so that
        // rows do not move between pages.
        List<ActividadDtos.ActividadResponse> contenido = jdbc.query(SELECCION + where
                        + " ORDER BY a.creado_en DESC, a.id LIMIT :limite OFFSET :desplazamiento",
                params, ActividadRepository::fila);
        // A null count is treated as zero.
        return new PageImpl<>(contenido, pageable, total != null ? total : 0);
    }

    /** Entradas cuyo momento del cambio es posterior al cursor (todas si no hay cursor), en orden; pide una de más. */
    public List<EntradaCambio> cambios(UUID tenant, Instant desde, int limite) {
        // One extra row is requested, so limite 100 fetches up to 101 rows; the extra row tells
        // the caller that more changes remain.
        MapSqlParameterSource params = new MapSqlParameterSource("tenant", tenant)
                .addValue("limite", limite + 1);
        String filtro = "";
        // With no cursor, the whole tenant history is read from the beginning; the strict >
        // excludes an entry whose cambio_en equals the cursor.
        if (desde != null) {
            filtro = " AND a.cambio_en > :desde";
            params.addValue("desde", OffsetDateTime.ofInstant(desde, ZoneOffset.UTC));
        }
        // The ascending order by cambio_en and then id makes the last returned entry's cambio the
        // largest one in the batch.
        return jdbc.query(SELECCION + " WHERE a.tenant_id = :tenant" + filtro
                        + " ORDER BY a.cambio_en, a.id LIMIT :limite",
                params, (rs, i) -> new EntradaCambio(fila(rs, i),
                        rs.getObject("cambio_en", OffsetDateTime.class).toInstant()));
    }

    /** Una entrada del registro con el momento de su último cambio. */
    public record EntradaCambio(ActividadDtos.ActividadResponse entrada, Instant cambio) {}

    /**
     * persona is null when no account was joined, the fixed support label for a super admin, and
     * otherwise the first name and last name joined by a space and trimmed. valueOf throws
     * IllegalArgumentException if a stored categoria, accion or canal name is not a constant of
     * its enum.
     */
    private static ActividadDtos.ActividadResponse fila(ResultSet rs, int i) throws SQLException {
        String nombre = rs.getString("nombre");
        String persona = nombre == null ? null
                : rs.getBoolean("super_admin")
                ? "Soporte de WelviTia" : (nombre + " " + Objects.toString(rs.getString("apellido"), "")).trim();
        OffsetDateTime sincronizado = rs.getObject("sincronizado_en", OffsetDateTime.class);
        return new ActividadDtos.ActividadResponse(
                rs.getObject("id", UUID.class),
                AccionActividad.Categoria.valueOf(rs.getString("categoria")),
                AccionActividad.valueOf(rs.getString("accion")),
                rs.getString("resumen"),
                rs.getObject("cuenta_id", UUID.class),
                persona,
                rs.getObject("creado_en", OffsetDateTime.class).toInstant(),
                rs.getString("canal") == null ? null : Canal.valueOf(rs.getString("canal")),
                sincronizado == null ? null : sincronizado.toInstant(),
                rs.getObject("entidad_id", UUID.class));
    }
}
