/*
 * Hands out the next number of a kind within the current business: from the database sequence
 * when the kind has a global one, otherwise from the per-business counter in consecutivos, which
 * the upsert increments atomically.
 */
package com.welvitia.common.consecutivo;

import com.welvitia.common.tenant.TenantContext;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/** Números consecutivos por negocio. */
@Component
public class GeneradorConsecutivo {

    private final JdbcTemplate jdbc;

    public GeneradorConsecutivo(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @Transactional
    public long siguiente(TipoConsecutivo tipo) {
        if (tipo.secuenciaGlobal() != null) {
            return jdbc.queryForObject("SELECT nextval(?::regclass)", Long.class, tipo.secuenciaGlobal());
        }
        return jdbc.queryForObject("""
                INSERT INTO consecutivos (tenant_id, tipo, ultimo) VALUES (?, ?, 1)
                ON CONFLICT (tenant_id, tipo) DO UPDATE SET ultimo = consecutivos.ultimo + 1
                RETURNING ultimo
                """, Long.class, TenantContext.getTenantId(), tipo.name());
    }
}
