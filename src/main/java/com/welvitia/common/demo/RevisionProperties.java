/*
 * Holds the welvitia.revision settings for a separate review business, applying the same defaulting
 * as DemoProperties but with a single account and no employee.
 */
package com.welvitia.common.demo;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Cuenta dedicada de revisión (welvitia.revision): un negocio aparte, separado del demo público.
 * Los valores vacíos toman su valor por defecto; va apagada si no hay contraseña en config
 * (welvitia.revision.contrasena).
 */
@ConfigurationProperties("welvitia.revision")
public record RevisionProperties(String correo, String contrasena, String slug, String nombre) {
    /**
     * Blank email, slug and name take defaults and are trimmed; activa is true only with a
     * non-blank password.
     */
    public RevisionProperties {
        correo = correo != null && !correo.isBlank() ? correo.trim() : "admin.demo.revision@example.com";
        contrasena = contrasena == null ? "" : contrasena;
        slug = slug != null && !slug.isBlank() ? slug.trim() : "negocio-revision";
        nombre = nombre != null && !nombre.isBlank() ? nombre.trim() : "Negocio Revisión";
    }

    public boolean activa() {
        return !contrasena.isBlank();
    }
}
