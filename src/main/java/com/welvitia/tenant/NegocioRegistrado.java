package com.welvitia.tenant;

import java.util.UUID;

/** Evento: se registró un negocio (tenant) nuevo. */
public record NegocioRegistrado(UUID tenantId) {}
