/*
 * Exposes the invitation link over HTTP with no tenant or account in the path. A GET returns what
 * the accept screen shows, and a POST redeems the token. Both calls pass the raw token from the
 * URL straight to InvitacionService, which hashes it, checks it and makes every decision.
 */
package com.welvitia.empleados;

import com.welvitia.empleados.dto.InvitacionDtos;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** Canje del enlace de invitación por su token. */
@Tag(name = "Invitaciones")
@RestController
@RequestMapping("/api/v1/invitaciones")
public class InvitacionController {

    private final InvitacionService service;

    public InvitacionController(InvitacionService service) {
        this.service = service;
    }

    @Operation(summary = "Datos de una invitación por su token (para la pantalla de aceptar)")
    @GetMapping("/{token}")
    public InvitacionDtos.InvitacionInfo info(@PathVariable String token) {
        return service.info(token);
    }

    @Operation(summary = "Acepta la invitación",
            description = "Crea la cuenta (si no existe, con la contraseña enviada) y el acceso a la negocio. El "
                    + "enlace es de un solo uso.")
    @PostMapping("/{token}/aceptar")
    public ResponseEntity<Void> aceptar(@PathVariable String token,
            @Valid @RequestBody InvitacionDtos.AceptarInvitacionRequest req) {
        // A missing or blank password is rejected here only when no account exists for the invited
        // email, or when that account has neither a password nor a Google link.
        service.aceptar(token, req.contrasena());
        // Success returns 204 with no body.
        return ResponseEntity.noContent().build();
    }
}
