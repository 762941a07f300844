/*
 * Per-thread holder of the active business and account. The JWT filter fills it for each request
 * and clears it afterwards; background tasks set it themselves. Hibernate's @TenantId reads the
 * business from here.
 */
package com.welvitia.common.tenant;

import java.util.UUID;

/** Negocio y cuenta de la solicitud en curso. */
public final class TenantContext {

    /** Negocio de quien no tiene negocio activo (anónimo o plataforma). */
    public static final UUID SIN_TENANT = new UUID(0L, 0L);

    private static final ThreadLocal<UUID> TENANT = new ThreadLocal<>();
    private static final ThreadLocal<UUID> USUARIO = new ThreadLocal<>();

    private TenantContext() {
    }

    /** El negocio activo; {@link #SIN_TENANT} cuando no hay ninguno, nunca null. */
    public static UUID getTenantId() {
        UUID tenantId = TENANT.get();
        return tenantId != null ? tenantId : SIN_TENANT;
    }

    /** La cuenta de la solicitud; null cuando no hay ninguna. */
    public static UUID getUsuarioId() {
        return USUARIO.get();
    }

    public static void set(UUID tenantId, UUID usuarioId) {
        TENANT.set(tenantId);
        USUARIO.set(usuarioId);
    }

    public static void clear() {
        TENANT.remove();
        USUARIO.remove();
    }
}
