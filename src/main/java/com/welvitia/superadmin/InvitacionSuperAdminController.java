/*
 * Exposes the endpoints reached from the SuperAdmin invitation link, keyed by the token in the
 * path, and passes every check to SuperAdminService. A GET returns the invitation's data, and a
 * POST with the chosen password accepts it.
 */
package com.welvitia.superadmin;

import com.welvitia.superadmin.dto.SuperAdminDtos;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Invitaciones a SuperAdmin: datos de la invitación y aceptación (el enlace del correo).
 */
@Tag(name = "SuperAdmin")
@RestController
@RequestMapping("/api/v1/invitaciones/superadmin")
@ApiResponse(responseCode = "400", description = "INVITACION_INVALIDA (no existe, vencida o usada)")
public class InvitacionSuperAdminController {

    private final SuperAdminService service;

    public InvitacionSuperAdminController(SuperAdminService service) {
        this.service = service;
    }

    @Operation(summary = "Datos de la invitación (correo y nombre)")
    @GetMapping("/{token}")
    public SuperAdminDtos.InfoInvitacionSuperAdmin info(@PathVariable String token) {
        // The token goes to the service unchanged; the 400 for an unknown, expired or used token
        // is declared on the class, so it is documented for both endpoints.
        return service.info(token);
    }

    @Operation(summary = "Acepta la invitación: crea la cuenta de SuperAdmin con su contraseña")
    @ApiResponse(responseCode = "409", description = "CORREO_EN_USO")
    @PostMapping("/{token}/aceptar")
    public ResponseEntity<Void> aceptar(
            @PathVariable String token,
            @Valid @RequestBody SuperAdminDtos.AceptarInvitacionSuperAdminRequest req) {
        // The body is checked by @Valid before this line runs; only its password reaches the
        // service, and success returns 204 with no body.
        service.aceptar(token, req.contrasena());
        return ResponseEntity.noContent().build();
    }
}
