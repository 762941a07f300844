/*
 * Hands out the next number of a kind within the current business from the per-business counter
 * in consecutivos, which the upsert increments atomically, and, for a kind that has one, the next
 * value of its global database sequence.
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

    /** El siguiente número global del tipo (su secuencia de la base). */
    public long siguienteGlobal(TipoConsecutivo tipo) {
        return jdbc.queryForObject("SELECT nextval(?::regclass)", Long.class, tipo.secuenciaGlobal());
    }

    @Transactional
    public long siguiente(TipoConsecutivo tipo) {
        return jdbc.queryForObject("""
                INSERT INTO consecutivos (tenant_id, tipo, ultimo) VALUES (?, ?, 1)
                ON CONFLICT (tenant_id, tipo) DO UPDATE SET ultimo = consecutivos.ultimo + 1
                RETURNING ultimo
                """, Long.class, TenantContext.getTenantId(), tipo.name());
    }
}
