/*
 * Rebuilds the sample businesses inside PostgreSQL (the demo and, when it does not conflict with
 * it, the review account): each one is either forced or checked and reseeded only when something
 * is out of place. A run reuses or creates the owner account and the tenant, deletes every row the
 * tenant owns, adds a fresh admin access, and runs the classpath seed script after passing it
 * values through transaction-local settings. It then stores the logo and, when applicable, sets
 * the employee password. The demo's cached state is cleared afterwards. Everything for one
 * business happens in a single transaction, so a failure leaves the previous data in place.
 */
package com.welvitia.demo;

import com.welvitia.common.demo.DemoProperties;
import com.welvitia.common.demo.NegocioDemo;
import com.welvitia.common.demo.RevisionProperties;
import com.welvitia.security.cuenta.TerminosService;
import com.welvitia.tenant.domain.Tenant;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Regenera los negocios de ejemplo (la demo y la cuenta de revisión): la cuenta
 * se crea o se actualiza, los datos del negocio se borran y se siembran de nuevo,
 * el logo se fija y, si tiene contraseña, la cuenta del empleado queda lista para
 * entrar. Si la revisión choca con la demo (mismo correo o mismo negocio), no se
 * siembra.
 */
@Component
@ConditionalOnProperty(name = "welvitia.edicion", havingValue = "NUBE", matchIfMissing = true)
public class SembradorEjemplos {

    private static final Logger log = LoggerFactory.getLogger(SembradorEjemplos.class);

    /** La licencia de estos negocios no vence. */
    private static final Instant LICENCIA_SIN_FIN = Instant.parse("2099-12-31T00:00:00Z");

    /**
     * Written into the seed settings and checked by falta through an activity row whose id is
     * derived from this number, so raising it makes the next startup reseed businesses whose
     * existing seed carries an older number.
     */
    static final int VERSION_SEMILLA = 5;

    /**
     * Fixed employee email for the review business; choqueConLaDemo compares it in lower case,
     * which works because it is already all lower case.
     */
    static final String CORREO_EMPLEADO_REVISION = "empleado.demo.revision@example.com";

    /** Las tablas del negocio que se vacían antes de sembrar, en orden de borrado. */
    private static final List<String> TABLAS = List.of(
            "importacion_origenes",
            "importaciones",
            "actividad",
            "notificaciones",
            "estado_prenda_historial",
            "garantias",
            "abonos",
            "prendas",
            "pedidos",
            "clientes",
            "pagos_persona",
            "gasto_cambios",
            "gastos",
            "material_movimientos",
            "materiales",
            "abreviaturas",
            "logos_negocio",
            "tipos_prenda",
            "consecutivos",
            "invitaciones",
            "sesiones",
            "accesos");

    private final NegocioDemo demo;
    private final RevisionProperties revision;
    private final NamedParameterJdbcTemplate jdbc;
    private final PasswordEncoder encoder;
    private final TransactionTemplate transaccion;
    /**
     * When false, neither the nightly job nor the startup pass seeds anything; sembrarDemo and
     * sembrarRevision still work because they do not check it.
     */
    private final boolean programacion;

    public SembradorEjemplos(NegocioDemo demo, RevisionProperties revision,
            NamedParameterJdbcTemplate jdbc,
            PasswordEncoder encoder, PlatformTransactionManager txManager,
            @Value("${welvitia.programacion.activa:true}") boolean programacion) {
        this.demo = demo;
        this.revision = revision;
        this.jdbc = jdbc;
        this.encoder = encoder;
        // Built with default settings, so each sembrar call runs in its own transaction with the
        // manager's default propagation and isolation.
        this.transaccion = new TransactionTemplate(txManager);
        this.programacion = programacion;
    }

    /** Cada madrugada, a las 3 en hora de Bogotá. */
    @Scheduled(cron = "0 0 3 * * *", zone = "America/Bogota")
    public void cadaNoche() {
        if (programacion) {
            // Reseeds every configured business each night, even ones that are already up to date,
            // because falta is not consulted here.
            configurados().forEach(this::sembrarConRegistro);
        }
    }

    /** Al arrancar siembra solo lo que falte. */
    @EventListener(ApplicationReadyEvent.class)
    public void alArrancar() {
        if (programacion) {
            // At startup only businesses that falta reports as missing or stale are seeded, so a
            // restart does not wipe data that is already correct.
            configurados().stream().filter(this::falta).forEach(this::sembrarConRegistro);
        }
    }

    /** Siembra a la fuerza la demo. */
    public void sembrarDemo() {
        sembrar(descriptorDemo());
    }

    /** Siembra a la fuerza la revisión; se rehúsa si choca con la demo. */
    public void sembrarRevision() {
        NegocioEjemplo ejemplo = descriptorRevision();
        String choque = choqueConLaDemo();
        if (choque != null) {
            // Unlike the scheduled paths, which only log the conflict, a forced seed fails loudly
            // and the caller gets the reason text.
            throw new IllegalStateException("La cuenta de revisión " + choque);
        }
        sembrar(ejemplo);
    }

    /** Los descriptores activos y seguros de sembrar en esta corrida. */
    private List<NegocioEjemplo> configurados() {
        // Built again on every call, so property changes take effect without a restart as long as
        // the property objects return current values.
        List<NegocioEjemplo> lista = new ArrayList<>();
        if (demo.activa()) {
            lista.add(descriptorDemo());
        }
        if (revision.activa()) {
            String choque = choqueConLaDemo();
            if (choque == null) {
                lista.add(descriptorRevision());
            } else {
                // The demo can still be in the list; only the review account is dropped on a
                // conflict.
                log.error("La cuenta de revisión no se siembra: {}", choque);
            }
        }
        return lista;
    }

    private NegocioEjemplo descriptorDemo() {
        DemoProperties p = demo.propiedades();
        // Both descriptors follow the same argument order: label, admin email and password, admin
        // names, slug, business name, a four-character code, then the employee email, password and
        // names.
        return new NegocioEjemplo("demo", p.correo(), p.contrasena(), "Admin", "Demo",
                p.slug(), p.nombre(), "dede", p.correoEmpleado(), p.contrasenaEmpleado(),
                "Empleado", "Demo");
    }

    private NegocioEjemplo descriptorRevision() {
        return new NegocioEjemplo("revisión", revision.correo(), revision.contrasena(),
                "Admin", "Revisión", revision.slug(), revision.nombre(), "cafe",
                CORREO_EMPLEADO_REVISION, "", "Empleado", "Revisión");
    }

    /**
     * Describe en qué choca la cuenta de revisión con la demo (correo, correo del
     * empleado o negocio), o {@code null} si no choca.
     */
    private String choqueConLaDemo() {
        DemoProperties d = demo.propiedades();
        String correo = revision.correo().toLowerCase(Locale.ROOT);
        List<String> correosDemo = List.of(d.correo().toLowerCase(Locale.ROOT),
                d.correoEmpleado().toLowerCase(Locale.ROOT));

        // Both the review owner's email and the review employee's fixed email are checked against
        // both demo addresses, so neither review account can take over a demo login.
        if (correosDemo.contains(correo) || correosDemo.contains(CORREO_EMPLEADO_REVISION)) {
            return "usa el correo de la demo";
        }
        if (correo.equals(CORREO_EMPLEADO_REVISION)) {
            return "usa el correo de su empleado";
        }
        // The slug is compared exactly, while business names are compared through
        // Tenant.claveNombre, so two names that produce the same key count as the same business.
        if (revision.slug().equals(d.slug())
                || Tenant.claveNombre(revision.nombre()).equals(Tenant.claveNombre(d.nombre()))) {
            return "usa el negocio de la demo";
        }
        return null;
    }

    /**
     * ¿Falta sembrarlo? Se da por listo solo si el negocio, su dueño y su acceso
     * coinciden con el descriptor, la cuenta del empleado está como debe, no quedan
     * cuentas de ejemplo viejas y la semilla lleva la versión actual.
     */
    private boolean falta(NegocioEjemplo e) {
        MapSqlParameterSource datos = new MapSqlParameterSource("slug", e.slug())
                .addValue("correo", e.correo())
                .addValue("negocio", e.nombre())
                .addValue("nombre", e.nombreAdmin())
                .addValue("apellido", e.apellidoAdmin());
        // Counts rows where the tenant, its owner account and that owner's access to the tenant
        // are all active and not deleted, and their names match the descriptor. A tenant that
        // exists but belongs to another owner therefore counts as zero.
        Integer listos = jdbc.queryForObject(
                """
                SELECT COUNT(*)
                  FROM tenants t
                  JOIN cuentas c ON c.id = t.dueno_cuenta_id
                  JOIN accesos a ON a.cuenta_id = c.id AND a.tenant_id = t.id
                 WHERE t.slug = :slug AND t.activo AND t.eliminado_en IS NULL
                   AND t.eliminacion_solicitada_en IS NULL AND t.nombre = :negocio
                   AND c.email = :correo AND c.activo
                   AND c.nombre = :nombre AND c.apellido = :apellido
                   AND a.activo AND a.eliminado_en IS NULL
                """, datos, Integer.class);
        // A null count is treated like zero, so any doubt leads to reseeding.
        if (listos == null || listos == 0) {
            return true;
        }
        // Ids are rebuilt as prefix plus md5(label) from position 5. md5 gives 32 hex digits and
        // substr keeps 28, so a four-hex-digit prefix completes a 32-digit uuid. All three
        // conditions must hold: the employee account matches and has a password when conClave is
        // set, none of the four listed accounts remains, and the current version's activity row
        // exists. A null result is also treated as missing.
        return !Boolean.TRUE.equals(jdbc.queryForObject(
                """
                SELECT EXISTS (SELECT 1 FROM cuentas
                                WHERE id = (:prefijo || substr(md5('cuenta-empleado'), 5))::uuid
                                  AND email = :correo AND nombre = :nombre
                                  AND apellido = :apellido
                                  AND (password_hash IS NOT NULL OR NOT :conClave))
                   AND NOT EXISTS (SELECT 1 FROM cuentas
                                    WHERE id IN (SELECT (:prefijo || substr(md5(t), 5))::uuid
                                                   FROM unnest(ARRAY['cuenta-laura',
                                                        'cuenta-andres', 'cuenta-carolina',
                                                        'cuenta-jorge']) t))
                   AND EXISTS (SELECT 1 FROM actividad
                                WHERE id = (:prefijo || substr(md5('version-semilla-'
                                                                   || :version), 5))::uuid
                                  AND tenant_id = (SELECT id FROM tenants WHERE slug = :slug))
                """, new MapSqlParameterSource("prefijo", e.prefijoIds())
                .addValue("version", String.valueOf(VERSION_SEMILLA))
                .addValue("slug", e.slug())
                .addValue("correo", e.correoEmpleado())
                .addValue("nombre", e.nombreEmpleado())
                .addValue("apellido", e.apellidoEmpleado())
                .addValue("conClave", e.empleadoActivo()),
                Boolean.class));
    }

    /** Un fallo en un negocio no detiene al otro. */
    private void sembrarConRegistro(NegocioEjemplo e) {
        try {
            // nanoTime measures elapsed time; dividing by one million turns nanoseconds into
            // milliseconds, so 2,500,000,000 ns is logged as 2500 ms.
            long inicio = System.nanoTime();
            sembrar(e);
            log.info("Negocio de ejemplo sembrado ({}): {} en {} ms",
                    e.etiqueta(), e.nombre(), (System.nanoTime() - inicio) / 1_000_000);
        } catch (RuntimeException ex) {
            // Only RuntimeException is caught, which covers data-access errors and the
            // UncheckedIOException from recurso. Each business is attempted even if the one before
            // it failed.
            log.error("No se pudo sembrar el negocio de ejemplo ({})", e.etiqueta(), ex);
        }
    }

    private void sembrar(NegocioEjemplo e) {
        transaccion.executeWithoutResult(estado -> {
            // The existing tenant is looked up first because cuenta needs it to recycle the
            // previous owner, and negocio needs it to decide between update and insert.
            UUID tenantExistente = negocioExistente(e);
            UUID cuenta = cuenta(e, tenantExistente);
            // Terms are accepted for the admin account right after it is resolved, before the
            // tenant is written.
            aceptarTerminos(cuenta);
            // The tenant is written after the account because it stores the account as
            // dueno_cuenta_id.
            UUID tenant = negocio(e, cuenta, tenantExistente);

            MapSqlParameterSource t = new MapSqlParameterSource("tenant", tenant);
            for (String tabla : TABLAS) {
                // Table names come only from the constant TABLAS list, so the concatenated SQL
                // contains no external input. If any delete fails, the whole transaction rolls
                // back.
                jdbc.update("DELETE FROM " + tabla + " WHERE tenant_id = :tenant", t);
            }

            // The admin access is recreated with a new id every time, because the accesos rows
            // were just deleted with the rest of the tenant's data.
            UUID acceso = UUID.randomUUID();
            // addValue adds to t itself, so the acceso and cuenta values added here are still
            // present when the next statement reads :acceso from t.
            jdbc.update(
                    """
                    INSERT INTO accesos (id, cuenta_id, tenant_id, activo, creado_en)
                    VALUES (:acceso, :cuenta, :tenant, TRUE, now() - interval '400 days')
                    """,
                    t.addValue("acceso", acceso).addValue("cuenta", cuenta));
            // If no role is named ADMINISTRADOR, the SELECT returns nothing and the access ends up
            // with no role, without any error.
            jdbc.update(
                    """
                    INSERT INTO acceso_roles (acceso_id, rol_id)
                    SELECT :acceso, id FROM roles WHERE nombre = 'ADMINISTRADOR'
                    """, t);

            // Los datos de la semilla se pasan como ajustes locales a la transacción,
            // no pegados a las sentencias.
            jdbc.queryForList(
                    """
                    SELECT set_config('welvitia.semilla_cuenta', :cuenta, true),
                           set_config('welvitia.semilla_tenant', :tenant, true),
                           set_config('welvitia.semilla_prefijo', :prefijo, true),
                           set_config('welvitia.semilla_correo_empleado', :correo, true),
                           set_config('welvitia.semilla_nombre_empleado', :nombre, true),
                           set_config('welvitia.semilla_apellido_empleado', :apellido, true),
                           set_config('welvitia.semilla_nombre_admin', :admin, true),
                           set_config('welvitia.semilla_version', :version, true)
                    """,
                    new MapSqlParameterSource("cuenta", cuenta.toString())
                            .addValue("version", String.valueOf(VERSION_SEMILLA))
                            .addValue("tenant", tenant.toString())
                            .addValue("prefijo", e.prefijoIds())
                            .addValue("correo", e.correoEmpleado())
                            .addValue("nombre", e.nombreEmpleado())
                            .addValue("apellido", e.apellidoEmpleado())
                            .addValue("admin", e.adminCompleto()));
            // The set_config calls above pass true as the third argument, which keeps each setting
            // local to this transaction. Running the script here, in the same transaction, is what
            // lets it see those values; they are cleared at commit or rollback.
            jdbc.getJdbcTemplate().execute(semilla());

            // The logo bytes are read from the classpath on every seed. A missing resource throws
            // and rolls back the whole seed.
            jdbc.update(
                    """
                    INSERT INTO logos_negocio (tenant_id, contenido, actualizado_en)
                    VALUES (:tenant, :logo, now() - interval '397 days')
                    """, t.addValue("logo", recurso("demo/logo-demo.png")));

            // Dejar la cuenta del empleado lista para entrar.
            if (e.empleadoActivo()) {
                // The account returned by habilitarEmpleado also gets the terms accepted, so both
                // accounts can log in without the acceptance prompt.
                aceptarTerminos(habilitarEmpleado(e));
            }
        });
        // Los datos se borraron y se recrearon: la demo olvida lo que tenía guardado.
        demo.olvidar();
    }

    /** Marca aceptados los términos de la versión vigente. */
    private void aceptarTerminos(UUID cuenta) {
        // ON CONFLICT on the account and version pair makes repeated seeds harmless: the second
        // insert for the same account is skipped.
        jdbc.update("""
                INSERT INTO aceptaciones_terminos (id, cuenta_id, version)
                VALUES (:id, :cuenta, :version)
                ON CONFLICT (cuenta_id, version) DO NOTHING
                """, new MapSqlParameterSource("id", UUID.randomUUID())
                .addValue("cuenta", cuenta)
                .addValue("version", TerminosService.VERSION_VIGENTE));
    }

    /** Fija la contraseña del empleado y devuelve el id de su cuenta. */
    private UUID habilitarEmpleado(NegocioEjemplo e) {
        // queryForObject expects exactly one updated row. If no account has the employee email, it
        // throws and the whole seed transaction rolls back.
        return jdbc.queryForObject(
                "UPDATE cuentas SET password_hash = :hash WHERE email = :correo RETURNING id",
                new MapSqlParameterSource("correo", e.correoEmpleado())
                        .addValue("hash", encoder.encode(e.contrasenaEmpleado())),
                UUID.class);
    }

    /** El id del negocio con este slug, si ya existe. */
    private UUID negocioExistente(NegocioEjemplo e) {
        // There is no filter on active or deleted, so a deleted tenant with the same slug is found
        // and revived by negocio; with no match the result is null.
        return jdbc.queryForList("SELECT id FROM tenants WHERE slug = :slug",
                        new MapSqlParameterSource("slug", e.slug()), UUID.class)
                .stream().findFirst().orElse(null);
    }

    private UUID cuenta(NegocioEjemplo e, UUID tenantExistente) {
        MapSqlParameterSource datos = new MapSqlParameterSource("correo", e.correo())
                .addValue("hash", encoder.encode(e.contrasena()))
                .addValue("nombre", e.nombreAdmin())
                .addValue("apellido", e.apellidoAdmin())
                .addValue("tenant", tenantExistente)
                // Todo el dominio del correo, no solo la dirección exacta.
                .addValue("mismoDominio", "%" + e.correo().substring(e.correo().lastIndexOf('@')))
                .addValue("hasta", Timestamp.from(LICENCIA_SIN_FIN));

        List<UUID> existente = jdbc.queryForList(
                "SELECT id FROM cuentas WHERE email = :correo", datos, UUID.class);

        // Sin cuenta con este correo, se recicla la del dueño del negocio si está
        // eliminada o es del mismo dominio.
        if (existente.isEmpty() && tenantExistente != null) {
            // Only runs when no account has the email. It recycles the tenant's owner if that
            // owner is not a super admin and is either deleted or shares the email domain;
            // otherwise a new account is created below.
            existente = jdbc.queryForList(
                    """
                    SELECT c.id FROM cuentas c JOIN tenants t ON t.dueno_cuenta_id = c.id
                     WHERE t.id = :tenant AND NOT c.super_admin
                       AND (c.eliminada_en IS NOT NULL OR c.email LIKE :mismoDominio)
                    """, datos, UUID.class);
        }

        if (!existente.isEmpty()) {
            // Takes the first matching id when there are several.
            UUID id = existente.get(0);
            // Resets the reused account completely: new email and password hash, the external
            // google_sub login link removed, the account reactivated and verified, preferences
            // cleared, and a licence that never ends with one business allowed.
            jdbc.update(
                    """
                    UPDATE cuentas
                       SET email = :correo, password_hash = :hash, google_sub = NULL,
                           activo = TRUE, verificada = TRUE, eliminada_en = NULL,
                           nombre = :nombre, apellido = :apellido,
                           telefono = NULL, numero_documento = NULL,
                           enter_siguiente_campo = FALSE, nombre_un_campo = FALSE,
                           enter_crear_imprimir = FALSE, plan = 'LICENCIADO',
                           licencia_hasta = :hasta, prueba_hasta = NULL, maximo_negocios = 1
                     WHERE id = :id
                    """, datos.addValue("id", id));
            // Revokes every live session of the reused account, so anyone still logged in with the
            // old credentials is signed out.
            jdbc.update(
                    "UPDATE sesiones SET revocada = TRUE WHERE cuenta_id = :id AND NOT revocada",
                    datos);
            return id;
        }

        UUID id = UUID.randomUUID();
        // A new account gets a random id and only the basic columns; every other column takes its
        // database default.
        jdbc.update(
                """
                INSERT INTO cuentas (id, email, password_hash, nombre, apellido, activo, verificada,
                                     plan, licencia_hasta)
                VALUES (:id, :correo, :hash, :nombre, :apellido, TRUE, TRUE, 'LICENCIADO', :hasta)
                """, datos.addValue("id", id));
        return id;
    }

    private UUID negocio(NegocioEjemplo e, UUID cuenta, UUID existente) {
        MapSqlParameterSource datos = new MapSqlParameterSource("slug", e.slug())
                .addValue("nombre", e.nombre())
                .addValue("clave", Tenant.claveNombre(e.nombre()))
                .addValue("cuenta", cuenta);
        // Updating in place keeps the tenant id stable. It also clears blocks and deletion marks
        // and moves the creation date back 400 days, matching the dates of the access and logo.
        if (existente != null) {
            jdbc.update(
                    """
                    UPDATE tenants
                       SET nombre = :nombre, nombre_clave = :clave, tipo_negocio = 'SASTRERIA',
                           activo = TRUE, bloqueo_motivo = NULL,
                           eliminacion_solicitada_en = NULL, eliminacion_origen = NULL,
                           eliminado_en = NULL, dueno_cuenta_id = :cuenta,
                           dueno_nombre = NULL, dueno_email = NULL,
                           inicio_caja_min = 300, fin_caja_min = 1380,
                           finalizado_automatico = FALSE, dias_garantia = 7,
                           creado_en = now() - interval '400 days'
                     WHERE id = :id
                    """, datos.addValue("id", existente));
            return existente;
        }

        // Only reached when no tenant has this slug, so the new row takes the descriptor's slug.
        UUID id = UUID.randomUUID();
        jdbc.update(
                """
                INSERT INTO tenants (id, nombre, nombre_clave, tipo_negocio, slug, activo,
                                     dueno_cuenta_id, creado_en)
                VALUES (:id, :nombre, :clave, 'SASTRERIA', :slug, TRUE, :cuenta,
                        now() - interval '400 days')
                """, datos.addValue("id", id));
        return id;
    }

    private static String semilla() {
        // The script is read and decoded as UTF-8 on every call, so a changed resource is picked
        // up without caching.
        return new String(recurso("demo/semilla-demo.sql"), StandardCharsets.UTF_8);
    }

    /** Lee un recurso del classpath. */
    private static byte[] recurso(String ruta) {
        try {
            return new ClassPathResource(ruta).getContentAsByteArray();
        } catch (IOException ex) {
            // The IOException is wrapped as unchecked so it can leave the transaction lambda. That
            // rolls back the seed, and sembrarConRegistro then catches and logs it.
            throw new UncheckedIOException(ex);
        }
    }
}
