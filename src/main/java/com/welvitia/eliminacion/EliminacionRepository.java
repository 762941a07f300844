/*
 * Holds the SQL for the business-exit flow over NamedParameterJdbcTemplate: administrator lookups,
 * the three candidate queries the service turns into warnings, schedules and erasures, the marks
 * written on the tenants row, and the final erase. Candidates come from tenants joined to
 * licencias_negocio, with the licence's vence as the anchor the service counts months from. Every
 * Instant is bound as a UTC OffsetDateTime, and rows are mapped back through candidato. The
 * tenants columns eliminacion_solicitada_en, aviso_abandono_para and eliminado_en are the state
 * that keeps each step from repeating.
 */
package com.welvitia.eliminacion;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.UUID;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Las consultas de la salida de negocios. Qué borrar y desde qué fecha lo decide
 * {@link EliminacionService}; acá se lee y se borra.
 */
@Repository
public class EliminacionRepository {

    /**
     * This column reference is shared by the fragments appended in candidatos. Only constants are
     * concatenated; values stay as named parameters.
     */
    private static final String VENCE = "l.vence";
    private final NamedParameterJdbcTemplate jdbc;

    public EliminacionRepository(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** Administrador de un negocio: a quién escribirle su despedida o su aviso. */
    public record Admin(String email, String nombre) {
    }

    /** Un negocio que cumple la condición de la salida, con su vencimiento como ancla. */
    public record Candidato(UUID id, String nombre, Instant vence) {
    }

    /** Administradores activos de un negocio. */
    public List<Admin> admins(UUID tenant) {
        // Only rows where both the access and the account are active count, so deactivated members
        // get no mail.
        return jdbc.query("""
                        SELECT c.email, c.nombre
                          FROM accesos a
                          JOIN acceso_roles ar ON ar.acceso_id = a.id
                          JOIN roles r ON r.id = ar.rol_id AND r.nombre = 'ADMINISTRADOR'
                          JOIN cuentas c ON c.id = a.cuenta_id
                         WHERE a.tenant_id = :tenant AND a.activo AND c.activo
                        """,
                new MapSqlParameterSource("tenant", tenant),
                (rs, i) -> new Admin(rs.getString("email"), rs.getString("nombre")));
    }

    /**
     * Revoca todas las sesiones abiertas del negocio sin borrarlas; el borrado definitivo
     * las elimina después.
     */
    public int cerrarSesiones(UUID tenant) {
        // Only sessions not yet revoked are touched, so the count is the number this call actually
        // closed; a second call on the same tenant returns zero.
        return jdbc.update("UPDATE sesiones SET revocada = TRUE WHERE tenant_id = :tenant AND NOT revocada",
                new MapSqlParameterSource("tenant", tenant));
    }

    /** Negocios sin plan casi un año que aún no recibieron el aviso para su vencimiento. */
    public List<Candidato> porAvisarAbandono(Instant limite, Instant noAntesDe) {
        // The window is noAntesDe < vence <= limite. A NULL aviso_abandono_para counts as distinct
        // from any vence, so never-warned businesses match. One already warned for this exact
        // vence is skipped until a later lapse gives it a different vence.
        return candidatos(" AND " + VENCE + " <= :limite AND " + VENCE + " > :noAntesDe"
                        + " AND t.aviso_abandono_para IS DISTINCT FROM " + VENCE,
                new MapSqlParameterSource().addValue("limite", utc(limite))
                        .addValue("noAntesDe", utc(noAntesDe)));
    }

    /** Negocios cuyo vencimiento es anterior o igual al límite: la salida corre por abandono. */
    public List<Candidato> porProgramarAbandono(Instant limite) {
        // There is no lower bound and no check that a warning was sent: any unscheduled, undeleted
        // business whose licence lapsed on or before the limit is returned.
        return candidatos(" AND " + VENCE + " <= :limite", new MapSqlParameterSource("limite", utc(limite)));
    }

    /** Negocios cuya eliminación se programó antes del límite y aún no se borran. */
    public List<Candidato> porBorrar(Instant limite) {
        // Unlike candidatos, this query requires eliminacion_solicitada_en to be set and old
        // enough (a NULL compared with <= is excluded). It does not filter out a NULL vence, so
        // Candidato.vence can be null here.
        return jdbc.query("""
                        SELECT t.id, t.nombre, l.vence AS vence
                          FROM tenants t
                          JOIN licencias_negocio l ON l.tenant_id = t.id
                         WHERE t.eliminado_en IS NULL
                           AND t.eliminacion_solicitada_en <= :limite
                        """,
                new MapSqlParameterSource("limite", utc(limite)),
                (rs, i) -> candidato(rs.getObject("id", UUID.class), rs.getString("nombre"),
                        rs.getObject("vence", OffsetDateTime.class)));
    }

    /**
     * Stores which vence the warning was sent for; porAvisarAbandono compares against it to send
     * at most one warning per vence.
     */
    public void marcarAvisoAbandono(UUID tenant, Instant vence) {
        jdbc.update("UPDATE tenants SET aviso_abandono_para = :vence WHERE id = :id",
                new MapSqlParameterSource().addValue("vence", utc(vence)).addValue("id", tenant));
    }

    /** Sella la eliminación programada del negocio con su fecha y su origen. */
    public void programarEliminacion(UUID tenant, Instant ahora, String origen) {
        // Any earlier value is overwritten. porBorrar measures retention from
        // eliminacion_solicitada_en, and candidatos skips every tenant where it is set.
        jdbc.update("""
                        UPDATE tenants
                           SET eliminacion_solicitada_en = :ahora, eliminacion_origen = :origen
                         WHERE id = :id
                        """,
                new MapSqlParameterSource().addValue("ahora", utc(ahora)).addValue("origen", origen)
                        .addValue("id", tenant));
    }

    /**
     * Borrado definitivo: borra los datos operativos del negocio y deja el tenant marcado
     * como eliminado, con el nombre y el correo del dueño.
     *
     * <p>Las cuentas que solo tenían acceso a este negocio (salvo las de super admin) se
     * borran, junto con las creadas por una importación de este negocio que nunca se
     * activaron. Las que tienen acceso a otro negocio no se tocan.
     */
    public void borrar(UUID tenant, Instant ahora) {
        // The owner lookup below prefers the administrator whose account is the tenant's
        // dueno_cuenta_id, then the oldest administrator access. LIMIT 1 returns an empty list
        // when the tenant has no administrator.
        var t = new MapSqlParameterSource("tenant", tenant);
        // el dueño queda con nombre y correo en el tenant; se toma antes de borrar
        // accesos y cuentas
        var duenos = jdbc.query("""
                        SELECT c.email, c.nombre || ' ' || c.apellido AS nombre
                          FROM accesos a
                          JOIN acceso_roles ar ON ar.acceso_id = a.id
                          JOIN roles r ON r.id = ar.rol_id AND r.nombre = 'ADMINISTRADOR'
                          JOIN cuentas c ON c.id = a.cuenta_id
                          JOIN tenants t ON t.id = a.tenant_id
                         WHERE a.tenant_id = :tenant
                         ORDER BY (a.cuenta_id = t.dueno_cuenta_id) DESC NULLS LAST, a.creado_en
                         LIMIT 1
                        """,
                t, (rs, i) -> new Admin(rs.getString("email"), rs.getString("nombre")));
        // cuentas con acceso a este negocio y a ningún otro
        List<UUID> soloDeEste = jdbc.queryForList("""
                        SELECT a.cuenta_id FROM accesos a JOIN cuentas c ON c.id = a.cuenta_id
                         WHERE a.tenant_id = :tenant AND NOT c.super_admin
                           AND NOT EXISTS (SELECT 1 FROM accesos o
                                            WHERE o.cuenta_id = a.cuenta_id
                                              AND o.tenant_id <> :tenant)
                        """, t, UUID.class);
        // cuentas creadas por una importación de este negocio que nunca se activaron y no
        // aparecen en otro negocio ni en otra importación
        List<UUID> importadas = jdbc.queryForList("""
                        SELECT c.id FROM importacion_origenes o JOIN cuentas c ON c.id = o.registro_id
                         WHERE o.tenant_id = :tenant AND o.tabla = 'cuentas' AND NOT o.reutilizado
                           AND NOT c.activo AND c.password_hash IS NULL AND c.google_sub IS NULL
                           AND NOT EXISTS (SELECT 1 FROM accesos a
                                            WHERE a.cuenta_id = c.id AND a.tenant_id <> :tenant)
                           AND NOT EXISTS (SELECT 1 FROM importacion_origenes p
                                            WHERE p.registro_id = c.id AND p.tenant_id <> :tenant)
                        """, t, UUID.class);
        // el historial de importaciones se borra primero
        jdbc.update("DELETE FROM importacion_origenes WHERE tenant_id = :tenant", t);
        // Both account-id lists were read before the deletes because they depend on accesos and
        // importacion_origenes rows that the deletes remove.
        jdbc.update("DELETE FROM importaciones WHERE tenant_id = :tenant", t);
        // Every listed table is cleared by tenant_id. Because sesiones and accesos are included,
        // no account keeps access to the tenant after this loop.
        for (String tabla : List.of("actividad", "notificaciones", "estado_prenda_historial",
                "garantias", "abonos", "prendas", "pedidos", "clientes", "pagos_persona",
                "gasto_cambios", "gastos", "material_movimientos", "materiales", "abreviaturas",
                "logos_negocio", "tipos_prenda", "consecutivos", "invitaciones", "sesiones",
                "accesos")) {
            // The table name comes only from the fixed list above; the tenant stays a bound
            // parameter.
            jdbc.update("DELETE FROM " + tabla + " WHERE tenant_id = :tenant", t);
        }
        // This is skipped when the list is empty, since an empty list would expand to an empty IN
        // clause that the database rejects.
        if (!importadas.isEmpty()) {
            jdbc.update("DELETE FROM cuentas WHERE id IN (:ids)",
                    new MapSqlParameterSource("ids", importadas));
        }
        if (!soloDeEste.isEmpty()) {
            var ids = new MapSqlParameterSource("ids", soloDeEste);
            // Notifications addressed to these accounts are removed in every tenant before the
            // accounts themselves, so no notification row is left pointing at a deleted account.
            jdbc.update("DELETE FROM notificaciones WHERE cuenta_id IN (:ids)", ids);
            jdbc.update("DELETE FROM cuentas WHERE id IN (:ids)", ids);
        }
        // When no administrator is found, dueno is null and NULL is bound for both the name and
        // the email.
        var dueno = duenos.isEmpty() ? null : duenos.get(0);
        // SET expressions read the row as it was before the update, so dueno_nombre is filled only
        // when dueno_email was empty. For example, a tenant that already has dueno_email keeps
        // both fields, while one with NULL takes both from the lookup. Address and phone are
        // always cleared.
        jdbc.update("""
                        UPDATE tenants
                           SET eliminado_en = :ahora,
                               dueno_nombre = CASE WHEN dueno_email IS NULL THEN :dueno
                                                   ELSE dueno_nombre END,
                               dueno_email = COALESCE(dueno_email, :email),
                               direccion = NULL, telefono = NULL
                         WHERE id = :tenant
                        """,
                new MapSqlParameterSource().addValue("ahora", utc(ahora))
                        .addValue("dueno", dueno != null ? dueno.nombre() : null)
                        .addValue("email", dueno != null ? dueno.email() : null)
                        .addValue("tenant", tenant));
    }

    /**
     * This is the base for the abandonment queries: live tenants, not yet scheduled, with a known
     * vence. The caller's fragment is appended as extra AND conditions.
     */
    private List<Candidato> candidatos(String condicion, MapSqlParameterSource params) {
        return jdbc.query("""
                        SELECT t.id, t.nombre, l.vence AS vence
                          FROM tenants t
                          JOIN licencias_negocio l ON l.tenant_id = t.id
                         WHERE t.eliminado_en IS NULL
                           AND t.eliminacion_solicitada_en IS NULL
                           AND l.vence IS NOT NULL
                        """ + condicion,
                params,
                (rs, i) -> candidato(rs.getObject("id", UUID.class), rs.getString("nombre"),
                        rs.getObject("vence", OffsetDateTime.class)));
    }

    private static Candidato candidato(UUID id, String nombre, OffsetDateTime vence) {
        // A NULL vence maps to a null Instant instead of failing; in practice only porBorrar can
        // return such rows.
        return new Candidato(id, nombre, vence != null ? vence.toInstant() : null);
    }

    private static OffsetDateTime utc(Instant instante) {
        // The same instant is bound with an explicit UTC offset, so the value sent does not depend
        // on the JVM's default zone.
        return instante.atOffset(ZoneOffset.UTC);
    }
}
