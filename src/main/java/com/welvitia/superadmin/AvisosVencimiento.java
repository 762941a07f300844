/*
 * Runs a daily job that finds businesses whose license or trial expiry falls within the configured
 * notice window, then warns their active administrators by email and by in-app notification.
 * enviar loads candidate tenants with one query. For each tenant it decides whether it is in the
 * before-expiry or the after-expiry phase and skips it if that phase was already announced for the
 * same expiry instant. Otherwise it sends the messages and records the expiry instant in the
 * matching tenant column. Because the marker stores the expiry itself, a renewal that changes
 * vence makes both phases eligible again without any reset.
 */
package com.welvitia.superadmin;

import com.welvitia.common.correo.Correo;
import com.welvitia.common.correo.EnviadorCorreo;
import com.welvitia.common.correo.PlantillaCorreo;
import com.welvitia.common.correo.Remitente;
import com.welvitia.common.plataforma.ConfiguracionPlataforma;
import com.welvitia.common.tiempo.Fechas;
import com.welvitia.notificaciones.Notificador;
import com.welvitia.notificaciones.dto.NotificacionDtos;
import com.welvitia.security.recuperacion.RecuperacionProperties;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Avisos previos y de vencimiento de la licencia (o de la prueba) de cada negocio.
 *
 * <p>Se avisa a los negocios cuya fecha de vencimiento cae dentro de la anticipación configurada
 * en {@link com.welvitia.common.plataforma.ConfiguracionPlataforma}. Cada aviso sale una sola vez
 * por fecha de vencimiento (columnas {@code aviso_previo_para} / {@code aviso_vencida_para}).
 * Destinatarios: ADMINISTRADORES activos del negocio. Solo edición NUBE.
 */
@Component
@ConditionalOnProperty(name = "welvitia.edicion", havingValue = "NUBE", matchIfMissing = true)
public class AvisosVencimiento {

    private static final Logger log = LoggerFactory.getLogger(AvisosVencimiento.class);
    private static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /**
     * Matches every active tenant not pending deletion whose expiry is at or before the limit, so
     * already-expired tenants keep matching every day and are filtered out by the marker check
     * rather than by SQL.
     */
    private static final String PENDIENTES = """
            SELECT t.id, t.nombre, l.plan, t.aviso_previo_para, t.aviso_vencida_para, l.vence
              FROM tenants t
              JOIN licencias_negocio l ON l.tenant_id = t.id
             WHERE t.activo AND t.eliminacion_solicitada_en IS NULL AND l.vence <= :limite
            """;

    /**
     * Only accesses and accounts that are both active count, and only through the ADMINISTRADOR
     * role; a tenant with no such admins still gets the notification call and the marker update,
     * just no emails.
     */
    private static final String ADMINS = """
            SELECT c.email, c.nombre
              FROM accesos a
              JOIN acceso_roles ar ON ar.acceso_id = a.id
              JOIN roles r ON r.id = ar.rol_id AND r.nombre = 'ADMINISTRADOR'
              JOIN cuentas c ON c.id = a.cuenta_id
             WHERE a.tenant_id = :tenant AND a.activo AND c.activo
            """;

    private final NamedParameterJdbcTemplate jdbc;
    private final EnviadorCorreo enviador;
    private final RecuperacionProperties urls;
    private final ConfiguracionPlataforma configuracion;
    private final Notificador notificador;

    private record Pendiente(UUID id, String nombre, String plan, Instant vence,
                             Instant avisoPrevioPara, Instant avisoVencidaPara) {
    }

    private record Admin(String email, String nombre) {
    }

    public AvisosVencimiento(NamedParameterJdbcTemplate jdbc, EnviadorCorreo enviador,
                             RecuperacionProperties urls, ConfiguracionPlataforma configuracion,
                             Notificador notificador) {
        this.jdbc = jdbc;
        this.enviador = enviador;
        this.urls = urls;
        this.configuracion = configuracion;
        this.notificador = notificador;
    }

    /** Todos los días a las 8 am (hora de Bogotá). */
    @Scheduled(cron = "0 0 8 * * *", zone = "America/Bogota")
    public void enviarDiario() {
        int enviados = enviar(Instant.now());
        if (enviados > 0) {
            log.info("Avisos de vencimiento enviados a {} negocio(s)", enviados);
        }
    }

    /**
     * Envía los avisos que alcanzan en {@code ahora}. Cada negocio se avisa una sola vez por fecha
     * objetivo: las columnas de aviso guardan la fecha en que ya se avisó. Devuelve los negocios a
     * los que se les avisó algo.
     */
    public int enviar(Instant ahora) {
        // The window is read from the platform configuration on every call rather than stored
        // here. Example: with a seven-day notice, a run at instant T selects tenants expiring up
        // to T plus seven days.
        var limite = ahora.plus(configuracion.actual().anticipacionAviso());
        List<Pendiente> pendientes = jdbc.query(PENDIENTES,
                new MapSqlParameterSource("limite", limite.atOffset(ZoneOffset.UTC)),
                (rs, i) -> new Pendiente(
                        rs.getObject("id", UUID.class),
                        rs.getString("nombre"),
                        rs.getString("plan"),
                        instante(rs.getObject("vence", OffsetDateTime.class)),
                        instante(rs.getObject("aviso_previo_para", OffsetDateTime.class)),
                        instante(rs.getObject("aviso_vencida_para", OffsetDateTime.class))));

        int avisadas = 0;
        for (Pendiente p : pendientes) {
            // An expiry equal to now counts as expired, so a run at exactly vence sends the
            // after-expiry notice. Example: an expiry three days ahead gives vencida false and
            // checks aviso_previo_para; once now reaches the expiry, aviso_vencida_para is checked
            // instead.
            boolean vencida = !ahora.isBefore(p.vence());
            Instant yaAvisado = vencida ? p.avisoVencidaPara() : p.avisoPrevioPara();
            // A null marker never equals vence, so a tenant never warned in that phase always
            // passes; a marker holding an older expiry also passes after a renewal.
            if (p.vence().equals(yaAvisado)) {
                continue; // ya avisado este ciclo (columna = fecha objetivo)
            }
            List<Admin> admins = jdbc.query(ADMINS, new MapSqlParameterSource("tenant", p.id()),
                    (rs, i) -> new Admin(rs.getString("email"), rs.getString("nombre")));
            for (Admin admin : admins) {
                // Emails go out one admin at a time with no catch, so an exception here leaves the
                // method before the marker UPDATE, and the tenant is selected again on the next
                // run.
                enviador.enviar(correo(p, admin, vencida, ahora));
            }
            // La misma noticia como notificación a los administradores del negocio.
            notificador.aAdmins(
                    p.id(),
                    null,
                    NotificacionDtos.TipoNotificacion.VENCIMIENTO,
                    vencida ? NotificacionDtos.TonoNotificacion.ERROR : NotificacionDtos.TonoNotificacion.ALERTA,
                    titulo(p, vencida, ahora) + ".",
                    "/negocio");
            // The column name is picked from two fixed literals by phase, and the value written is
            // the tenant's expiry rather than the current time, which is what the equality check
            // above compares against.
            jdbc.update("UPDATE tenants SET "
                            + (vencida ? "aviso_vencida_para" : "aviso_previo_para")
                            + " = :vence WHERE id = :id",
                    new MapSqlParameterSource()
                            .addValue("vence", p.vence().atOffset(ZoneOffset.UTC))
                            .addValue("id", p.id()));
            avisadas++;
        }
        return avisadas;
    }

    private Correo correo(Pendiente p, Admin admin, boolean vencida, Instant ahora) {
        String que = "DEMO".equals(p.plan()) ? "La prueba" : "La licencia";
        // The date is rendered in Fechas.ZONA rather than UTC, so an expiry near midnight UTC
        // shows the local calendar day.
        String fecha = FECHA.format(p.vence().atZone(Fechas.ZONA));
        String titulo = titulo(p, vencida, ahora);
        String detalle;
        if (vencida) {
            detalle = que + " de " + p.nombre() + " venció el " + fecha
                    + ". El negocio quedó sin plan activo: pueden entrar y ver todo, pero no hacer cambios hasta renovarla.";
        } else {
            detalle = que + " de " + p.nombre() + " vence el " + fecha
                    + ". Después, el negocio quedará sin plan activo (solo podrán ver) hasta renovarla.";
        }
        String enlace = urls.urlFrontend() + "/negocio";
        String texto = "Hola %s:\n\n%s\n\nPara renovar, escríbenos respondiendo a este correo.\n\n%s\n\nWelviTia\n"
                .formatted(admin.nombre(), detalle, enlace);
        String html = PlantillaCorreo.html(titulo,
                java.util.List.of("Hola " + admin.nombre() + ":", detalle,
                        "Para renovar, escríbenos respondiendo a este correo."),
                new PlantillaCorreo.Boton("Ver mi negocio", enlace),
                "Recibes este correo porque administras " + p.nombre() + " en WelviTia.");
        return new Correo(admin.email(), Remitente.NOTIFICACIONES, titulo, texto, html);
    }

    private static String titulo(Pendiente p, boolean vencida, Instant ahora) {
        String que = "DEMO".equals(p.plan()) ? "La prueba" : "La licencia";
        if (vencida) {
            return que + " de " + p.nombre() + " venció";
        }
        // Counts whole calendar days between the two dates, both taken in Fechas.ZONA, not elapsed
        // 24-hour periods.
        long dias = ChronoUnit.DAYS.between(
                java.time.LocalDate.ofInstant(ahora, Fechas.ZONA),
                java.time.LocalDate.ofInstant(p.vence(), Fechas.ZONA));
        // Example: a run on day 5 for an expiry on day 8 gives 3 and "en 3 días"; an expiry later
        // the same local day gives 0 and "hoy", and exactly 1 uses the singular "día".
        String cuando = dias <= 0 ? "hoy" : "en " + dias + (dias == 1 ? " día" : " días");
        return que + " de " + p.nombre() + " vence " + cuando;
    }

    private static Instant instante(OffsetDateTime valor) {
        // Null columns, such as markers never written, stay null instead of failing on toInstant.
        return valor != null ? valor.toInstant() : null;
    }
}
