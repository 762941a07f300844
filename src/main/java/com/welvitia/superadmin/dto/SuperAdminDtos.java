/*
 * Carries the data for listing, inviting and onboarding platform SuperAdmins. The panel receives
 * the caller's principal flag together with the active admins and the pending invitations. An
 * invite names the person, and accepting it supplies only the new password. The invite email must
 * pass @NotBlank, @Email, a 120-character cap and @CorreoQueRecibe, and names are capped at 60.
 * These limits apply only where the request is validated.
 */
package com.welvitia.superadmin.dto;

import com.welvitia.common.validation.ContrasenaSegura;
import com.welvitia.common.validation.CorreoQueRecibe;

import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/** DTOs de la gestión de SuperAdmins. */
public final class SuperAdminDtos {

    /**
     * Holder only; the private constructor prevents instances.
     */
    private SuperAdminDtos() {}

    /** Un SuperAdmin de la plataforma, para el panel. */
    public record SuperAdminResponse(UUID id, String nombre, String apellido,
                                     String email, boolean principal) {}

    /** Una invitación de SuperAdmin que aún no se ha aceptado. */
    public record InvitacionSuperAdminResponse(UUID id, String email, String nombre,
                                               String apellido, Instant expira) {}

    /** Respuesta del panel: quién soy, la lista y las invitaciones. */
    public record SuperAdminsResponse(boolean soyPrincipal, List<SuperAdminResponse> superAdmins,
                                      List<InvitacionSuperAdminResponse> invitaciones) {}

    /** Datos para invitar a otro SuperAdmin. */
    public record InvitarSuperAdminRequest(
            @NotBlank @Email @Size(max = 120) @CorreoQueRecibe String email,
            @NotBlank @Size(max = 60) String nombre,
            @NotBlank @Size(max = 60) String apellido) {}

    /** Para que la ventana de invitación muestre a quién te van a dar acceso. */
    public record InfoInvitacionSuperAdmin(String email, String nombre) {}

    /** El nuevo SuperAdmin fija su propia contraseña al aceptar. */
    public record AceptarInvitacionSuperAdminRequest(@ContrasenaSegura String contrasena) {}
}
