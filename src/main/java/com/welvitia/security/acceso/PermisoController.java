/*
 * Exposes GET /api/v1/permisos/mios, which returns the caller's permissions in the active tenant
 * by delegating to PermisoService.mios. The class-level check only admits callers with role
 * EMPLEADO or ADMINISTRADOR.
 */
package com.welvitia.security.acceso;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Permisos")
@SecurityRequirement(name = "Bearer")
@RestController
@RequestMapping("/api/v1/permisos")
@PreAuthorize("hasAnyRole('EMPLEADO', 'ADMINISTRADOR')")
public class PermisoController {

    private final PermisoService service;

    public PermisoController(PermisoService service) {
        this.service = service;
    }

    @Operation(
            summary = "Mis permisos en el negocio activo",
            description = "El ADMINISTRADOR los tiene todos. Incluye mi accesoId (para el filtro Mis prendas).")
    @GetMapping("/mios")
    public PermisoService.MisPermisosResponse mios() {
        // A caller without an active tenant or a current access gets the service's not-found error
        // here.
        return service.mios();
    }
}
