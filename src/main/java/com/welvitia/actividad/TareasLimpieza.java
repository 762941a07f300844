/*
 * Deletes stale transient rows once a night. The scheduled diaria method calls limpiar with the
 * current instant, and limpiar runs every delete in a single transaction. Used or expired
 * sessions, password recoveries, email verifications and invitations are removed when older than
 * 90 days, and sync deletion records when older than 30 days. Because limpiar takes the instant as
 * a parameter, callers can run it against any chosen moment, and it returns the total number of
 * rows deleted.
 */
package com.welvitia.actividad;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/** Limpieza nocturna de datos transitorios. */
@Component
public class TareasLimpieza {

    private static final Logger log = LoggerFactory.getLogger(TareasLimpieza.class);

    /** Días que se conservan las filas sin uso antes de purgarlas. */
    private static final long DIAS_SIN_USO = 90;

    /** Días que se conservan los eliminados para sync. */
    public static final long DIAS_ELIMINADOS = 30;

    private final NamedParameterJdbcTemplate jdbc;

    public TareasLimpieza(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * Runs every day at 03:45 in the zone given on the annotation, not in the server's default
     * zone.
     */
    @Scheduled(cron = "0 45 3 * * *", zone = "America/Bogota")
    @Transactional
    public void diaria() {
        limpiar(Instant.now());
    }

    /** Borra filas sin uso anteriores a la ventana y devuelve cuántas se eliminaron. */
    @Transactional
    public int limpiar(Instant ahora) {
        // The age cutoff is measured from ahora, but the expiry checks in the statements compare
        // against the database's now(), not against ahora.
        MapSqlParameterSource p = new MapSqlParameterSource("antes",
                OffsetDateTime.ofInstant(ahora.minus(DIAS_SIN_USO, ChronoUnit.DAYS), ZoneOffset.UTC));
        // Each update returns its affected row count, and the counts are added up. Sessions and
        // invitations are deleted only when they are both finished (revoked, used or expired) and
        // older than the cutoff; recoveries and verifications are deleted by age alone.
        int viejos =
                jdbc.update("DELETE FROM sesiones WHERE (revocada OR expira < now()) AND ultimo_uso < :antes", p)
                        + jdbc.update("DELETE FROM recuperaciones_contrasena WHERE creado_en < :antes", p)
                        + jdbc.update("DELETE FROM verificaciones_correo WHERE creado_en < :antes", p)
                        + jdbc.update("""
                                DELETE FROM invitaciones
                                 WHERE (usado_en IS NOT NULL OR expira < now())
                                   AND creado_en < :antes""", p)
                        + jdbc.update("DELETE FROM sync_eliminados WHERE eliminado_en < :antesSync",
                                p.addValue("antesSync",
                                        OffsetDateTime.ofInstant(ahora.minus(DIAS_ELIMINADOS, ChronoUnit.DAYS),
                                                ZoneOffset.UTC)))
                        + jdbc.update("""
                                DELETE FROM superadmin_invitaciones
                                 WHERE (usado_en IS NOT NULL OR expira < now())
                                   AND creado_en < :antes""", p);
        // Nothing is logged when no rows were deleted.
        if (viejos > 0) {
            log.info("Limpieza nocturna: {} fila(s) sin uso de más de 90 días borradas", viejos);
        }
        return viejos;
    }
}
