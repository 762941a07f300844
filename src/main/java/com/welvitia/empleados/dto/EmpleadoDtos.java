/*
 * Groups the records carried in and out of the employee endpoints. Request fields are checked by
 * Jakarta Bean Validation annotations before use, and the create and update requests share one
 * role rule through ROLES.
 */
package com.welvitia.empleados.dto;

import com.welvitia.common.validation.CorreoQueRecibe;
import com.welvitia.common.validation.TelefonoColombia;
import com.welvitia.security.acceso.Permiso;

import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class EmpleadoDtos {

    private EmpleadoDtos() {}

    /**
     * The regex is anchored, so the role must equal EMPLEADO or ADMINISTRADOR exactly and in that
     * case. "empleado" or "EMPLEADO " fails with the message Rol no válido.
     */
    private static final String ROLES = "^(EMPLEADO|ADMINISTRADOR)$";

    public record CrearEmpleadoRequest(@NotBlank @Size(max = 60) String nombre,
                                       @NotBlank @Size(max = 60) String apellido,
                                       @CorreoQueRecibe @NotBlank @Email @Size(max = 120) String email,
                                       @TelefonoColombia String telefono,
                                       @Size(max = 30) String numeroDocumento,
                                       @NotBlank @Pattern(regexp = ROLES, message = "Rol no válido") String rol) {}

    /**
     * It has no email field, so the address cannot change here. It adds permisos, which carries no
     * constraint and may be null or empty.
     */
    public record ActualizarEmpleadoRequest(@NotBlank @Size(max = 60) String nombre,
                                            @NotBlank @Size(max = 60) String apellido,
                                            @TelefonoColombia String telefono,
                                            @Size(max = 30) String numeroDocumento,
                                            @NotBlank @Pattern(regexp = ROLES, message = "Rol no válido") String rol,
                                            Set<Permiso> permisos) {}

    /**
     * roles and permisos are plain string lists here, not the Permiso type taken by the update
     * request.
     */
    public record EmpleadoResponse(UUID accesoId, UUID cuentaId, String nombre, String apellido,
                                   String email, String telefono, String numeroDocumento,
                                   List<String> roles, List<String> permisos, boolean activo, boolean dueno,
                                   String usuario, boolean debeCambiarContrasena, UUID invitacionPendienteId,
                                   boolean importadoSinCuenta) {}

    /**
     * Carries only the address, under the same email constraints as CrearEmpleadoRequest.
     */
    public record InvitarImportadoRequest(@CorreoQueRecibe @NotBlank @Email @Size(max = 120) String correo) {}

    public record MiembroAsignableResponse(UUID accesoId, String nombre) {}
}
