/*
 * Adds username-and-password employee endpoints on the same /api/v1/empleados path, registered
 * only when welvitia.edicion equals LOCAL, so other editions never expose them. All three require
 * ADMINISTRADOR and delegate to EmpleadoLocalService: create a member with an initial password,
 * set a new password, and change a username. Owner protection, self-change rules and username
 * uniqueness are enforced in the service; this class maps request fields to service arguments and
 * results to HTTP statuses.
 */
package com.welvitia.empleados;

import com.welvitia.empleados.dto.EmpleadoDtos;
import com.welvitia.local.dto.LocalDtos;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.UUID;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Empleados con usuario y contraseña — SOLO en la versión local.
 */
@Tag(name = "Empleados (WelviTia Local)")
@SecurityRequirement(name = "Bearer")
@RestController
@RequestMapping("/api/v1/empleados")
@PreAuthorize("hasRole('ADMINISTRADOR')")
@ConditionalOnProperty(name = "welvitia.edicion", havingValue = "LOCAL")
public class EmpleadoLocalController {

    private final EmpleadoLocalService service;

    public EmpleadoLocalController(EmpleadoLocalService service) {
        this.service = service;
    }

    @Operation(summary = "Crea un empleado con usuario y contraseña inicial",
            description = "Debe cambiar la contraseña al entrar la primera vez.")
    @ApiResponses({
            @ApiResponse(responseCode = "201", description = "Empleado creado"),
            @ApiResponse(responseCode = "409", description = "USUARIO_EN_USO")
    })
    @PostMapping("/locales")
    public ResponseEntity<EmpleadoDtos.EmpleadoResponse> crear(
            @Valid @RequestBody LocalDtos.CrearEmpleadoLocalRequest req) {
        // 201 with the created member; a taken username comes back from the service as 409
        // USUARIO_EN_USO.
        return ResponseEntity.status(HttpStatus.CREATED).body(service.crear(req));
    }

    @Operation(summary = "Pone una contraseña nueva a un miembro del equipo",
            description = "Cierra sus sesiones; la debe cambiar al entrar. No aplica al dueño.")
    @ApiResponse(responseCode = "204", description = "Contraseña cambiada")
    @PutMapping("/{accesoId}/contrasena")
    public ResponseEntity<Void> cambiarContrasena(
            @PathVariable UUID accesoId,
            @Valid @RequestBody LocalDtos.ContrasenaEmpleadoRequest req) {
        // Only the password field is passed on; the service also closes the member's sessions,
        // resets the lockout counter and forces a change at next login.
        service.cambiarContrasena(accesoId, req.contrasena());
        return ResponseEntity.noContent().build();
    }

    @Operation(summary = "Cambia el usuario de un miembro del equipo",
            description = "No aplica al dueño ni a uno mismo; a otro administrador solo lo cambia el dueño.")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Usuario cambiado"),
            @ApiResponse(responseCode = "409", description = "USUARIO_EN_USO"),
            @ApiResponse(responseCode = "422", description = "DUENO_PROTEGIDO / SOLO_EL_DUENO")
    })
    @PutMapping("/{accesoId}/usuario")
    public EmpleadoDtos.EmpleadoResponse cambiarUsuario(
            @PathVariable UUID accesoId,
            @Valid @RequestBody LocalDtos.UsuarioEmpleadoRequest req) {
        // Returns the member after the change; sending the username it already has changes nothing
        // and still answers 200.
        return service.cambiarUsuario(accesoId, req.usuario());
    }
}
