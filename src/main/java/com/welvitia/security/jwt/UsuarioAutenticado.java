/*
 * Identity of the logged-in caller: account, tenant, session and role names.
 */
package com.welvitia.security.jwt;

import java.util.List;
import java.util.UUID;

public record UsuarioAutenticado(
    UUID cuentaId,
    UUID tenantId,
    UUID sesionId,
    List<String> roles
) {}
