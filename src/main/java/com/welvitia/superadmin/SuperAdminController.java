/*
 * Exposes the REST endpoints for managing SuperAdmins under /api/v1/admin/superadmins. Each
 * handler only passes its input to SuperAdminService and shapes the HTTP reply. The class-level
 * PreAuthorize lets only the SUPER_ADMIN role in. The stricter rule that only the principal may
 * invite, cancel or remove is enforced by the service, which throws errors that map to the
 * documented status codes. Write operations reply 204 with an empty body.
 */
package com.welvitia.superadmin;

import com.welvitia.superadmin.dto.SuperAdminDtos;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.UUID;

import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** SuperAdmins: invitación por correo (solo el principal) y gestión final (solo principal). */
@Tag(name = "SuperAdmin")
@SecurityRequirement(name = "Bearer")
@RestController
@RequestMapping("/api/v1/admin/superadmins")
@PreAuthorize("hasRole('SUPER_ADMIN')")
@ApiResponses({
        // These responses are declared for every operation in the class. A 403 can come from the
        // role check or from the service's principal-only check.
        @ApiResponse(responseCode = "401", description = "NO_AUTENTICADO"),
        @ApiResponse(responseCode = "403", description = "SIN_PERMISO (solo SUPER_ADMIN) o SOLO_SUPERADMIN_PRINCIPAL")
})
public class SuperAdminController {

    // The only collaborator; every business rule and permission check beyond the role lives in the
    // service.
    private final SuperAdminService service;

    public SuperAdminController(SuperAdminService service) {
        this.service = service;
    }

    @Operation(summary = "SuperAdmins activos e invitaciones pendientes (estas, solo al principal)")
    @GetMapping
    public SuperAdminDtos.SuperAdminsResponse listar() {
        // Any SuperAdmin may call this. The service decides from the caller's identity whether
        // pending invitations are filled in or left empty.
        return service.listar();
    }

    @Operation(
            summary = "Invita a un nuevo SuperAdmin (solo el principal)",
            description = "Solo correos sin cuenta en WelviTia. Llega un enlace para definir la contraseña.")
    @ApiResponse(responseCode = "409", description = "CORREO_EN_USO")
    @PostMapping("/invitaciones")
    public ResponseEntity<Void> invitar(@Valid @RequestBody SuperAdminDtos.InvitarSuperAdminRequest req) {
        // The body has already passed bean validation because of @Valid. The service normalises
        // the email and rejects one that already has an account, which gives the documented 409.
        service.invitar(req);
        // The acceptance link is never returned to the caller; the service sends it out through an
        // event instead.
        return ResponseEntity.noContent().build();
    }

    @Operation(summary = "Cancela una invitación pendiente (solo el principal)")
    @DeleteMapping("/invitaciones/{id}")
    public ResponseEntity<Void> cancelarInvitacion(@PathVariable UUID id) {
        // An unknown id, or an invitation already used, makes the service throw a not-found error
        // instead of returning.
        service.cancelarInvitacion(id);
        return ResponseEntity.noContent().build();
    }

    @Operation(summary = "Elimina un SuperAdmin (solo el principal; nunca al principal)")
    @ApiResponse(responseCode = "422", description = "SUPERADMIN_PRINCIPAL")
    @DeleteMapping("/{id}")
    public ResponseEntity<Void> eliminar(@PathVariable UUID id) {
        // The service deactivates the account and revokes its sessions. Targeting the principal
        // gives the documented 422.
        service.eliminar(id);
        return ResponseEntity.noContent().build();
    }
}
