package com.welvitia.tenant.domain;

/**
 * Plan del negocio. No es una columna de {@code tenants}: se deriva de la
 * licencia del negocio (ver {@link Tenant#getPlan()}).
 */
public enum PlanTenant {
    /** Periodo de prueba. */
    DEMO,
    /** Licencia confirmada. */
    LICENCIADO
}
