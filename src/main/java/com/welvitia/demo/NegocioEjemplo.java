/*
 * Describes one sample business to create, along with its owner and an employee. The id prefix and
 * employee e-mail are checked when the record is built.
 */
package com.welvitia.demo;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Un negocio de ejemplo a crear: su dueño, su empleado y un prefijo de ids
 * de cuatro dígitos hexadecimales. Los correos se guardan sin espacios de
 * los extremos y en minúsculas.
 */
public record NegocioEjemplo(
        String etiqueta,
        String correo,
        String contrasena,
        String nombreAdmin,
        String apellidoAdmin,
        String slug,
        String nombre,
        String prefijoIds,
        String correoEmpleado,
        String contrasenaEmpleado,
        String nombreEmpleado,
        String apellidoEmpleado) {

    private static final Pattern PREFIJO = Pattern.compile("[0-9a-f]{4}");

    /**
     * The prefix must be exactly four lowercase hex digits, so "0a1f" passes while "0A1F" or "a1f"
     * throw. A null prefijoIds, correo or correoEmpleado throws NullPointerException before any
     * normalising.
     */
    public NegocioEjemplo {
        if (!PREFIJO.matcher(prefijoIds).matches()) {
            throw new IllegalArgumentException("Prefijo de ids inválido: " + prefijoIds);
        }
        if (correoEmpleado.isBlank()) {
            throw new IllegalArgumentException("Falta el correo del empleado de ejemplo");
        }
        correo = correo.trim().toLowerCase(Locale.ROOT);
        correoEmpleado = correoEmpleado.trim().toLowerCase(Locale.ROOT);
    }

    public String adminCompleto() {
        return nombreAdmin + " " + apellidoAdmin;
    }

    /** El empleado está activo si tiene contraseña. */
    public boolean empleadoActivo() {
        // An employee whose password is blank, such as "" or "  ", counts as inactive.
        return !contrasenaEmpleado.isBlank();
    }
}
