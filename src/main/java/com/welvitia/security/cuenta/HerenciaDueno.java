/*
 * Hands a business whose owner deleted their account over to another active administrator.
 * duenoEliminado detects the case from the owner's eliminadaEn. traspasarSiEliminado then loads
 * the eligible administrators, checks the chosen one and their business limit, and starts their
 * owner trial. It also rewrites the tenant's owner fields, records the change and notifies the
 * admins. The Tenant is only modified in memory here, so saving it is left to the caller. A null
 * return means the owner is not deleted, so callers can call it unconditionally.
 */
package com.welvitia.security.cuenta;

import com.welvitia.actividad.AccionActividad;
import com.welvitia.actividad.RegistroActividad;
import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.ReglaNegocioException;
import com.welvitia.common.plataforma.ConfiguracionPlataforma;
import com.welvitia.notificaciones.Notificador;
import com.welvitia.notificaciones.dto.NotificacionDtos;
import com.welvitia.tenant.TenantRepository;
import com.welvitia.tenant.domain.Tenant;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Herencia del dueño: cuando el dueño eliminó su cuenta, el negocio pasa a otro administrador.
 *
 * <p>Reglas:
 * <ul>
 *   <li>Se puede recuperar si queda algún OTRO administrador activo del negocio.</li>
 *   <li>El nuevo dueño TIENE que ser un administrador activo del negocio.</li>
 *   <li>El nuevo dueño debe estar bajo su máximo de negocios.</li>
 *   <li>Al recuperar uno, el nuevo dueño empieza su prueba de dueño.</li>
 *   <li>El nombre y correo guardados del dueño anterior se borran del negocio.</li>
 * </ul>
 */
@Component
public class HerenciaDueno {

    /** El mensaje cuando no hay otro administrador que pueda quedarse con el negocio. */
    static final String SIN_ADMIN = "El dueño eliminó su cuenta y no hay otro administrador: "
            + "no se puede recuperar.";

    static final String ELIGE = "Elige el nuevo dueño.";

    static final String NO_ES_ADMIN = "El nuevo dueño debe ser un administrador activo del "
            + "negocio.";

    /** Aviso de que solo el soporte de la plataforma puede recuperar el negocio. */
    public static final String SOLO_SOPORTE =
            "El dueño de este negocio eliminó su cuenta. Pide al soporte de WelviTia que lo "
                    + "recupere y asigne el nuevo dueño.";

    private final CuentaRepository cuentas;
    private final TenantRepository tenants;
    private final ConfiguracionPlataforma configuracion;
    private final RegistroActividad actividad;
    private final Notificador notificador;
    private final NamedParameterJdbcTemplate jdbc;

    /** Un administrador activo que puede ocupar la silla: cuenta, nombre y correo. */
    record Candidato(UUID cuentaId, String nombre, String email) {}

    /** Resultado del traspaso: nombre del dueño anterior y cuenta, nombre y correo del nuevo. */
    public record Traspaso(String anterior, UUID cuentaId, String nombre, String email) {}

    public HerenciaDueno(CuentaRepository cuentas, TenantRepository tenants,
                  ConfiguracionPlataforma configuracion,
                  RegistroActividad actividad, Notificador notificador,
                  NamedParameterJdbcTemplate jdbc) {
        this.cuentas = cuentas;
        this.tenants = tenants;
        this.configuracion = configuracion;
        this.actividad = actividad;
        this.notificador = notificador;
        this.jdbc = jdbc;
    }

    /** El dueño de este negocio si eliminó su cuenta, o null. */
    public Cuenta duenoEliminado(Tenant tenant) {
        // A business with no owner id is treated like one with a live owner.
        if (tenant.getDuenoCuentaId() == null) {
            return null;
        }
        // An owner id with no matching row also yields null, so it is not treated as deleted.
        return cuentas.findById(tenant.getDuenoCuentaId())
                .filter(c -> c.getEliminadaEn() != null).orElse(null);
    }

    /**
     * Si el dueño eliminó su cuenta, entrega el negocio al administrador activo elegido, al
     * instante; si no, devuelve null.
     */
    public Traspaso traspasarSiEliminado(Tenant tenant, UUID elegido, UUID quien) {
        Cuenta anterior = duenoEliminado(tenant);
        if (anterior == null) {
            return null;
        }

        // Candidates are accounts holding ADMINISTRADOR on an active, non-deleted access to this
        // business. Deleted accounts and the previous owner are excluded. The full name is
        // concatenated in SQL. An account reached through several accesses can appear more than
        // once, and findFirst below tolerates that.
        List<Candidato> candidatos = jdbc.query("""
                        SELECT c.id, c.nombre || ' ' || c.apellido AS nombre, c.email
                          FROM accesos a
                          JOIN acceso_roles ar ON ar.acceso_id = a.id
                          JOIN roles r ON r.id = ar.rol_id AND r.nombre = 'ADMINISTRADOR'
                          JOIN cuentas c ON c.id = a.cuenta_id
                         WHERE a.tenant_id = :tenant AND a.activo AND a.eliminado_en IS NULL
                           AND c.eliminada_en IS NULL AND c.id <> :dueno
                        """,
                new MapSqlParameterSource("tenant", tenant.getId())
                        .addValue("dueno", anterior.getId()),
                (rs, i) -> new Candidato(
                        rs.getObject("id", UUID.class), rs.getString("nombre"),
                        rs.getString("email")));

        // Order of checks: a business with no candidates fails as unrecoverable even when no
        // choice was given, before the missing choice is reported.
        if (candidatos.isEmpty()) {
            throw new ReglaNegocioException(CodigoError.DUENO_ELIMINADO_SIN_ADMIN, SIN_ADMIN);
        }
        if (elegido == null) {
            throw new ReglaNegocioException(CodigoError.NUEVO_DUENO_REQUERIDO, ELIGE);
        }
        // The chosen id must belong to a candidate. Anyone else, including a non-admin or the
        // deleted owner, gets NO_ES_ADMIN_ACTIVO.
        Candidato nuevo = candidatos.stream()
                .filter(c -> c.cuentaId().equals(elegido)).findFirst()
                .orElseThrow(() -> new ReglaNegocioException(
                        CodigoError.NO_ES_ADMIN_ACTIVO, NO_ES_ADMIN));

        // The account was just returned by the join, so it is expected to exist; if it did not,
        // orElseThrow would throw NoSuchElementException.
        Cuenta cuentaNueva = cuentas.findById(nuevo.cuentaId()).orElseThrow();
        // Example: with maximoNegocios 3 and 3 non-deleted businesses already owned, 3 >= 3
        // rejects; with 2 owned it passes. This business is not counted yet, because its owner id
        // still points at the deleted account.
        if (tenants.countByDuenoCuentaIdAndEliminadoEnIsNull(cuentaNueva.getId())
                >= cuentaNueva.getMaximoNegocios()) {
            throw new ReglaNegocioException(CodigoError.LIMITE_NEGOCIOS,
                    nuevo.nombre() + " ya tiene el máximo de " + cuentaNueva.getMaximoNegocios()
                            + " negocios como dueño: súbele el máximo en Dueños primero.");
        }

        // El nuevo dueño empieza su prueba de dueño.
        cuentaNueva.empezarPrueba(
                Instant.now().plus(configuracion.actual().duracionPrueba()));
        // The trial ends at now plus the configured duration and is saved right away, before the
        // tenant changes.
        cuentas.save(cuentaNueva);
        tenant.setDuenoCuentaId(cuentaNueva.getId());
        // Clears the owner snapshot that EliminacionCuentaService copied onto businesses whose
        // deletion was pending.
        tenant.setDuenoNombre(null);
        tenant.setDuenoEmail(null);

        // Read from the deleted account, whose nombre and apellido survive deletion.
        String nombreAnterior = anterior.getNombre() + " " + anterior.getApellido();
        // Logged under quien, the user performing the recovery, with the new owner as the subject.
        actividad.registrarEn(tenant.getId(), quien, AccionActividad.DUENO_CAMBIADO,
                cuentaNueva.getId(),
                nombreAnterior + " eliminó su cuenta: al recuperar el negocio, el soporte "
                        + "de WelviTia dejó como dueño a " + nuevo.nombre() + ".");
        notificador.aAdmins(tenant.getId(), null,
                NotificacionDtos.TipoNotificacion.SOPORTE, NotificacionDtos.TonoNotificacion.INFO,
                nombreAnterior + " eliminó su cuenta: " + nuevo.nombre()
                        + " es ahora el dueño del negocio.", "/equipo");

        // Returns the previous owner's name and the new owner's id, name and email.
        return new Traspaso(nombreAnterior, cuentaNueva.getId(), nuevo.nombre(), nuevo.email());
    }
}
