/*
 * Exposes the endpoint that ends a support session. Only a token carrying the SOPORTE role can
 * call it, such as the one PlataformaService.iniciarSoporte issues.
 */
package com.welvitia.superadmin;

import com.welvitia.security.jwt.UsuarioAutenticado;
import com.welvitia.security.sesion.SesionService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Terminar el soporte. Solo lo puede usar un token con el rol de soporte.
 */
@Tag(name = "SuperAdmin")
@SecurityRequirement(name = "Bearer")
@RestController
@RequestMapping("/api/v1/auth/soporte")
@PreAuthorize("hasRole('SOPORTE')")
public class SoporteController {

    private final SesionService sesiones;

    public SoporteController(SesionService sesiones) {
        this.sesiones = sesiones;
    }

    @Operation(summary = "Termina la sesión de soporte (el SuperAdmin vuelve a su panel)")
    @PostMapping("/terminar")
    public ResponseEntity<Void> terminar(@AuthenticationPrincipal UsuarioAutenticado usuario) {
        // Closes the session named by the token's account id and session id, the same pair that
        // went into the support token; the reply carries no body.
        sesiones.cerrar(usuario.cuentaId(), usuario.sesionId());
        return ResponseEntity.noContent().build();
    }
}
