/*
 * Holds the welvitia.demo settings for the public demo business. The compact constructor normalises
 * them so every component is non-null. The admin password switches the whole demo on or off, and
 * the employee password additionally gates the employee account.
 */
package com.welvitia.common.demo;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * La cuenta demo pública (welvitia.demo), con un administrador y un empleado en cuentas separadas.
 * Los valores vacíos toman su valor por defecto; la demo va apagada si no hay contraseña en config
 * (welvitia.demo.contrasena).
 */
@ConfigurationProperties("welvitia.demo")
public record DemoProperties(
        String correo,
        String contrasena,
        String correoEmpleado,
        String contrasenaEmpleado,
        String slug,
        String nombre
) {
    /**
     * Blank or missing email, slug and name fall back to defaults and are trimmed; passwords are
     * kept as given, and only null becomes empty.
     */
    public DemoProperties {
        correo = correo != null && !correo.isBlank() ? correo.trim() : "admin.demo@example.com";
        contrasena = contrasena == null ? "" : contrasena;
        correoEmpleado = correoEmpleado != null && !correoEmpleado.isBlank() ? correoEmpleado.trim() : "empleado.demo@example.com";
        contrasenaEmpleado = contrasenaEmpleado == null ? "" : contrasenaEmpleado;
        slug = slug != null && !slug.isBlank() ? slug.trim() : "negocio-demo";
        nombre = nombre != null && !nombre.isBlank() ? nombre.trim() : "Negocio Demo";
    }

    public boolean activa() {
        // A password of only spaces counts as absent, so the demo stays off.
        return !contrasena.isBlank();
    }

    /** La demo trae el empleado solo si hay también su contraseña. */
    public boolean empleadoActivo() {
        return activa() && !contrasenaEmpleado.isBlank();
    }
}
