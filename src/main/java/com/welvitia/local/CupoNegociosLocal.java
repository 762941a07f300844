/*
 * At startup of the local edition, raises to MAXIMO the business limit of each account that owns a
 * tenant linked to the instalacion_local row. Limits already at or above MAXIMO are left alone. It
 * runs once per application start and logs only when some row actually changed.
 */
package com.welvitia.local;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Al arrancar WelviTia Local, sube el cupo de negocios del dueño de la
 * licencia instalada hasta {@link #MAXIMO}.
 */
@Component
@ConditionalOnProperty(name = "welvitia.edicion", havingValue = "LOCAL")
public class CupoNegociosLocal {

    private static final Logger log = LoggerFactory.getLogger(CupoNegociosLocal.class);

    /** Cupo de negocios del dueño de la licencia en la edición local. */
    public static final int MAXIMO = 5;

    private final NamedParameterJdbcTemplate jdbc;

    public CupoNegociosLocal(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * Solo toca la cuenta dueña del negocio de la instalación, y solo si su
     * cupo está por debajo del máximo; un cupo mayor se deja como está.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void alArrancar() {
        // The maximo_negocios < :maximo condition makes the update repeatable across restarts: an
        // account already at 5 is not matched, the count is 0 and nothing is logged. With no
        // instalacion_local row the subquery is empty and no account is touched.
        int cambiadas = jdbc.update("""
                        UPDATE cuentas SET maximo_negocios = :maximo
                         WHERE maximo_negocios < :maximo
                           AND id IN (SELECT t.dueno_cuenta_id FROM tenants t
                                        JOIN instalacion_local i ON i.tenant_id = t.id)
                        """,
                new MapSqlParameterSource("maximo", MAXIMO));
        if (cambiadas > 0) {
            log.info("El dueño de la licencia ya puede tener hasta {} negocios.", MAXIMO);
        }
    }
}
