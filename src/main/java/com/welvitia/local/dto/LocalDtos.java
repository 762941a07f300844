/*
 * Request and response records for the local installation: activation with a key, installation
 * status, contract acceptance, release, administrator password recovery and local employee
 * management. Every field that carries a key is capped at the LLAVE length, and contract versions
 * must match VERSION_CONTRATO. Roles are checked against ROLES, which is anchored at both ends and
 * case-sensitive, so only exactly EMPLEADO or ADMINISTRADOR pass and values like "empleado" or
 * "EMPLEADO " are rejected. In ActivarRequest the owner's name and surname are optional and only
 * length-limited, while CrearEmpleadoLocalRequest requires both.
 */
package com.welvitia.local.dto;

import com.welvitia.common.validation.ContrasenaSegura;
import com.welvitia.common.validation.TelefonoColombia;
import com.welvitia.common.validation.UsuarioLocal;
import com.welvitia.tenant.domain.TipoNegocio;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.time.Instant;
import java.util.List;

/**
 * Contratos REST de la instalación local: activación con llave, estado del equipo, liberación
 * y gestión de empleados.
 */
public final class LocalDtos {

    /** Longitud máxima de una llave. */
    private static final int LLAVE = 16384;

    /** Roles que se pueden asignar a un empleado local. */
    private static final String ROLES = "^(EMPLEADO|ADMINISTRADOR)$";

    /**
     * Only a namespace for the nested records and constants; it cannot be instantiated.
     */
    private LocalDtos() {}

    /**
     * Reported in EstadoLocalResponse.estado; that record also has its own activado boolean, and
     * nothing in this file derives one value from the other.
     */
    public enum EstadoInstalacion {
        SIN_ACTIVAR, ACTIVADO, OTRO_EQUIPO, REVISION_VENCIDA
    }

    /** Estado de la instalación. */
    public record EstadoLocalResponse(
            String edicion,
            EstadoInstalacion estado,
            boolean activado,
            String codigoEquipo,
            int versionMayor,
            String negocio,
            Instant activadoEn,
            Instant revisionHasta,
            /** Versión del contrato. */
            String contratoVersion,
            /** Versión de la llave activa. */
            Integer versionLlave,
            /** Códigos de los extras aplicados. */
            List<String> extras,
            boolean trasladada) {}

    /**
     * Activar con la llave: exige tipo de negocio, usuario, clave segura y que se haya aceptado
     * el contrato.
     */
    public record ActivarRequest(
            @NotBlank @Size(max = LLAVE) String llave,
            @NotNull(message = "Elige el tipo de negocio.") TipoNegocio tipoNegocio,
            @Size(max = 60) String nombre,
            @Size(max = 60) String apellido,
            @UsuarioLocal @NotBlank String usuario,
            @ContrasenaSegura String contrasena,
            @NotBlank(message = "Acepta el contrato de licencia.")
            @Pattern(regexp = VERSION_CONTRATO) String contratoVersion) {}

    /** Nombre y apellido del dueño de la licencia. */
    public record DuenoLicenciaResponse(String nombre, String apellido) {}

    /** Formato de la versión del contrato. */
    public static final String VERSION_CONTRATO = "^[0-9]{1,3}\\.[0-9]{1,3}$";
    /**
     * VERSION_CONTRATO allows one to three digits, a dot, then one to three digits: "1.0" and
     * "12.345" pass, while "1" and "1.0.0" fail. ActivarRequest can use this constant before its
     * declaration because it is a compile-time constant string, and annotation values must be
     * compile-time constants.
     */
    public record ContratoRequest(@NotBlank @Pattern(regexp = VERSION_CONTRATO) String version) {}

    /** Petición que solo lleva la llave. */
    public record LlaveRequest(@NotBlank @Size(max = LLAVE) String llave) {}

    /** Liberar la instalación: la llave y el texto de confirmación. */
    public record LiberarRequest(
            @NotBlank @Size(max = LLAVE) String llave,
            @NotBlank @Size(max = 200) String confirmacion) {}

    /**
     * Returned after a release; its only component, reiniciar, has the same shape as the restart
     * flag in the backup restore response.
     */
    public record LiberadaResponse(boolean reiniciar) {}

    /** Recuperar la clave del administrador con la llave, eligiendo una clave nueva. */
    public record RecuperarContrasenaRequest(
            @NotBlank @Size(max = LLAVE) String llave,
            @ContrasenaSegura String contrasenaNueva) {}

    /** Crear empleado desde el administrador; el rol solo puede ser EMPLEADO o ADMINISTRADOR. */
    public record CrearEmpleadoLocalRequest(
            @NotBlank @Size(max = 60) String nombre,
            @NotBlank @Size(max = 60) String apellido,
            @UsuarioLocal @NotBlank String usuario,
            @ContrasenaSegura String contrasena,
            /** Teléfono de contacto. */
            @TelefonoColombia String telefono,
            /** Número de documento. */
            @Size(max = 30) String numeroDocumento,
            @NotBlank @Pattern(regexp = ROLES, message = "Rol no válido") String rol) {}

    /** Cambio de clave de otro usuario. */
    public record ContrasenaEmpleadoRequest(@ContrasenaSegura String contrasena) {}

    /** Cambio de usuario de otro miembro: nunca vacío. */
    public record UsuarioEmpleadoRequest(@UsuarioLocal @NotBlank String usuario) {}
}
