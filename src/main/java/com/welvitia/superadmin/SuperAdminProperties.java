/*
 * Binds the welvitia.superadmin.* settings, and validation fails at startup if principal is blank
 * or horasInvitacion is below 1. The principal email here is the single source for deciding who
 * the main SuperAdmin is.
 */
package com.welvitia.superadmin;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

/** Configuración `welvitia.superadmin.*`. */
@Validated
@ConfigurationProperties(prefix = "welvitia.superadmin")
public record SuperAdminProperties(
        @NotBlank String principal, @Min(1) int horasInvitacion) {

  /** True si `email` es el SuperAdmin principal (sin distinción de mayúsculas). */
  public boolean esPrincipal(String email) {
    return email != null && email.equalsIgnoreCase(principal.trim());
  }
}
