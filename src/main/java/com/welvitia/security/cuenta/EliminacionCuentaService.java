/*
 * Deletes the caller's own account. Two guards run first with no writes, so a refusal changes
 * nothing: the account is not a SuperAdmin and owns no live business without a pending deletion.
 * Identity is confirmed next. Raw SQL then drops permissions, retires every access and logs the
 * exit in each business's activity. It also revokes sessions, deletes pending tokens and
 * notifications, and snapshots the owner on businesses awaiting deletion. Finally the Cuenta
 * entity is anonymized and saved. All of these writes happen inside the one @Transactional call.
 */
package com.welvitia.security.cuenta;

import com.welvitia.actividad.AccionActividad;
import com.welvitia.actividad.RegistroActividad;
import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.NoAutenticadoException;
import com.welvitia.common.exception.ReglaNegocioException;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Eliminación de la cuenta personal por su titular.
 *
 * <p>La operación:
 * <ul>
 *   <li>Una cuenta de SuperAdmin no se elimina por aquí.</li>
 *   <li>Si es dueño de algún negocio sin eliminación pendiente, primero tiene que eliminarlo.</li>
 *   <li>Sale de todos los negocios: sus accesos se desactivan y se marcan eliminados, y queda
 *       registrado en la actividad de cada negocio.</li>
 *   <li>Cierra todas las sesiones y borra recuperaciones de contraseña, verificaciones de correo
 *       y notificaciones.</li>
 *   <li>Borra correo (queda un marcador), contraseña, Google, teléfono y documento; el nombre se
 *       conserva para el historial.</li>
 * </ul>
 */
@Service
public class EliminacionCuentaService {

    private static final Logger log = LoggerFactory.getLogger(EliminacionCuentaService.class);

    /**
     * Appended to "eliminada-" plus the account id, so each deleted account gets a distinct email.
     * The original address then no longer matches any row and existeEmail reports it as free.
     */
    static final String DOMINIO_MARCADOR = "@eliminada.welvitia.invalid";

    private final CuentaRepository cuentas;
    private final ConfirmacionIdentidad identidad;
    private final RegistroActividad actividad;
    private final NamedParameterJdbcTemplate jdbc;

    public EliminacionCuentaService(CuentaRepository cuentas, ConfirmacionIdentidad identidad,
                             RegistroActividad actividad, NamedParameterJdbcTemplate jdbc) {
        this.cuentas = cuentas;
        this.identidad = identidad;
        this.actividad = actividad;
        this.jdbc = jdbc;
    }

    @Transactional
    public void eliminar(UUID cuentaId, String confirmacion, String googleIdToken) {
        // A token whose account row is gone is reported as an invalid session rather than as a
        // not-found.
        Cuenta cuenta = cuentas.findById(cuentaId)
                .orElseThrow(() -> new NoAutenticadoException(
                        CodigoError.SESION_INVALIDA, "Tu sesión ya no es válida."));

        if (cuenta.isSuperAdmin()) {
            throw new ReglaNegocioException(CodigoError.VALIDACION,
                    "Una cuenta de SuperAdmin no se elimina desde aquí: pídeselo a otro SuperAdmin.");
        }

        // 1) Si es DUEÑO de algún negocio, primero elimina los propios.
        //    Los que ya pidieron eliminar su negocio no cuentan.
        var params = new MapSqlParameterSource("cuenta", cuentaId);
        // Businesses already deleted or with a deletion requested are left out; the latter are
        // handled in step 6. Ordering by name keeps the error message stable.
        List<String> propios = jdbc.queryForList("""
                        SELECT nombre FROM tenants
                         WHERE dueno_cuenta_id = :cuenta AND eliminado_en IS NULL
                           AND eliminacion_solicitada_en IS NULL
                         ORDER BY nombre
                        """,
                params, String.class);
        // Worked example: one business "Taller" gives "Eres dueño del negocio Taller. Elimínalo
        // primero…"; two businesses "A" and "B" give "de los negocios A, B. Elimínalos primero…".
        if (!propios.isEmpty()) {
            throw new ReglaNegocioException(CodigoError.CUENTA_CON_NEGOCIOS,
                    "Eres dueño " + (propios.size() == 1
                            ? "del negocio " + propios.get(0) + ". Elimínalo"
                            : "de los negocios " + String.join(", ", propios)
                                    + ". Elimínalos") + " primero en Mi negocio; "
                            + "luego podrás eliminar tu cuenta.");
        }

        // 2) Identidad: la que corresponda (contraseña, o Google si entra así).
        identidad.confirmar(cuentaId, confirmacion, googleIdToken);

        // Identity is confirmed just above, after the ownership guard and before any write. One
        // instant is reused for the accesses' eliminado_en and the account's eliminadaEn, so both
        // carry the same time.
        Instant ahora = Instant.now();
        // Built before the anonymizing setters below. It feeds the activity notes and the snapshot
        // kept on businesses awaiting deletion.
        String nombre = cuenta.getNombre() + " " + cuenta.getApellido();

        // 3) Accesos: salida de cada negocio, con la nota para el historial.
        List<Acceso> accesos = jdbc.query("""
                        SELECT id, tenant_id FROM accesos
                         WHERE cuenta_id = :cuenta AND eliminado_en IS NULL
                        """,
                params, (rs, i) -> new Acceso(rs.getObject("id", UUID.class),
                        rs.getObject("tenant_id", UUID.class)));
        // Removes permissions of every access of the account, including accesses deleted earlier,
        // before the accesses themselves are retired.
        jdbc.update("DELETE FROM acceso_permisos WHERE acceso_id IN "
                + "(SELECT id FROM accesos WHERE cuenta_id = :cuenta)", params);
        // COALESCE keeps the original eliminado_en on accesses deleted before, so only newly
        // retired ones get this instant; activo goes false on all of them.
        jdbc.update("""
                UPDATE accesos SET activo = FALSE, eliminado_en = COALESCE(eliminado_en, :ahora)
                 WHERE cuenta_id = :cuenta
                """,
                new MapSqlParameterSource("cuenta", cuentaId)
                        .addValue("ahora", Timestamp.from(ahora)));
        // Iterates the list read before the update, which holds only accesses not already deleted.
        // Each such access produces one entry in its business's activity.
        for (Acceso a : accesos) {
            actividad.registrarEn(a.tenantId(), cuentaId, AccionActividad.EMPLEADO_ELIMINADO,
                    a.id(), nombre + " eliminó su cuenta: ya no puede entrar; "
                            + "su historial se conserva.");
        }

        // 4) Sesiones de TODOS lados: fuera.
        jdbc.update("UPDATE sesiones SET revocada = TRUE "
                + "WHERE cuenta_id = :cuenta AND NOT revocada", params);

        // 5) Recuperaciones, verificaciones de correo y notificaciones: se borran.
        for (String tabla : List.of("recuperaciones_contrasena", "verificaciones_correo",
                "notificaciones")) {
            // The table name comes only from the fixed list above; the account id is bound as a
            // parameter.
            jdbc.update("DELETE FROM " + tabla + " WHERE cuenta_id = :cuenta", params);
        }

        // 6) En los negocios con eliminación pendiente se guardan su nombre y correo antes de
        //    borrarlos de la cuenta.
        jdbc.update("""
                UPDATE tenants SET dueno_nombre = :nombre, dueno_email = :email
                 WHERE dueno_cuenta_id = :cuenta AND eliminacion_solicitada_en IS NOT NULL
                   AND eliminado_en IS NULL
                """,
                new MapSqlParameterSource("cuenta", cuentaId)
                        .addValue("nombre", nombre).addValue("email", cuenta.getEmail()));
        // Must come after the tenants update above, which copies the real email through
        // cuenta.getEmail() before it is overwritten here.
        cuenta.setEmail("eliminada-" + cuentaId + DOMINIO_MARCADOR);
        cuenta.setPasswordHash(null);
        cuenta.setGoogleSub(null);
        cuenta.setTelefono(null);
        cuenta.setNumeroDocumento(null);
        // HerenciaDueno.duenoEliminado recognizes a deleted owner by eliminadaEn being non-null.
        // The name fields are not cleared, so they still appear in history.
        cuenta.setActivo(false);
        cuenta.setEliminadaEn(ahora);
        // The count logged below covers only accesses retired by this call.
        cuentas.save(cuenta);

        log.info("La cuenta {} se eliminó a sí misma ({} accesos)", cuentaId, accesos.size());
    }

    /**
     * Id and business of one access, read before the accesses are retired so the activity entries
     * can be written afterwards.
     */
    private record Acceso(UUID id, UUID tenantId) {
    }
}
