/*
 * Exposes one POST endpoint, limited to the administrator role, through which a business schedules
 * its own deletion. The account and tenant come from the authenticated principal and never from
 * the request body, so a caller can only target the business they are signed into. The body
 * supplies only the password or Google token and the typed business name, which the service checks
 * before anything is written.
 */
package com.welvitia.eliminacion;

import com.welvitia.eliminacion.dto.EliminacionDtos;
import com.welvitia.security.jwt.UsuarioAutenticado;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/negocio/eliminacion")
@PreAuthorize("hasRole('ADMINISTRADOR')")
@Tag(name = "Negocio")
public class EliminacionController {

    private final EliminacionService service;

    public EliminacionController(EliminacionService service) {
        this.service = service;
    }

    /**
     * Programa la eliminación: nadie puede entrar; se conserva 90 días para recuperarlo;
     * después se borra lo operativo y queda solo la facturación. Exige la contraseña (o
     * googleIdToken, para cuentas que entran solo con Google) y el nombre del negocio
     * escrito a mano.
     */
    @PostMapping
    @Operation(summary = "Elimina el negocio: nadie entra desde ya; se conserva 90 días",
            description = "Pide la contraseña (o googleIdToken si la cuenta entra solo con Google)"
                    + " y el nombre del negocio escrito a mano (CONFIRMACION_INCORRECTA si no"
                    + " coinciden). Cierra todas las sesiones; el soporte puede recuperarlo dentro"
                    + " de los 90 días. Funciona también sin plan.")
    public EliminacionDtos.EliminacionResponse eliminar(@AuthenticationPrincipal UsuarioAutenticado usuario,
                                                        @Valid @RequestBody EliminacionDtos.EliminarRequest req) {
        // Returns the service's response carrying the recovery deadline. A mistyped name surfaces
        // as the service's CONFIRMACION_INCORRECTA error.
        return service.solicitar(usuario.cuentaId(), usuario.tenantId(), req.confirmacion(),
                req.googleIdToken(), req.nombre());
    }
}
