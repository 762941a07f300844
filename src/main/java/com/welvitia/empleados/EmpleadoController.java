/*
 * Exposes team-management REST endpoints under /api/v1/empleados, delegating every operation to
 * EmpleadoService except the list of assignable members, which comes from DirectorioEquipo. Every
 * endpoint requires ADMINISTRADOR through the class-level rule unless it declares its own. Members
 * are addressed by their access id, not their account id, and invitations by their own id.
 * Endpoints that change state without returning data answer 204, and those that create an
 * invitation answer 201 with the invitation as body.
 */
package com.welvitia.empleados;

import com.welvitia.empleados.dto.EmpleadoDtos;
import com.welvitia.empleados.dto.InvitacionDtos;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Empleados")
@SecurityRequirement(name = "Bearer")
@RestController
@RequestMapping("/api/v1/empleados")
// Nivel de clase: los endpoints requieren ADMINISTRADOR salvo donde se sobrescribe.
@PreAuthorize("hasRole('ADMINISTRADOR')")
public class EmpleadoController {

    private final EmpleadoService service;
    /**
     * The directory is used only by the read endpoint that employees can also call.
     */
    private final DirectorioEquipo directorio;

    public EmpleadoController(EmpleadoService service, DirectorioEquipo directorio) {
        this.service = service;
        this.directorio = directorio;
    }

    /**
     * El directorio mínimo (id + nombre) de los miembros **activos** a los que se les puede asignar un
     * trabajo. Sobrescribe el {@code ADMINISTRADOR} de clase con {@code EMPLEADO}. No expone el resto
     * del perfil de nadie.
     */
    @Operation(summary = "Miembros activos a los que se les puede asignar una prenda",
            description = "Disponible para todo el equipo (solo id y nombre).")
    @GetMapping("/asignables")
    @PreAuthorize("hasAnyRole('EMPLEADO', 'ADMINISTRADOR')")
    public List<EmpleadoDtos.MiembroAsignableResponse> asignables() {
        // Each entry is just access id and name, and only active accesses of the current tenant
        // are included.
        return directorio.asignables();
    }

    @Operation(summary = "Lista los miembros del equipo (ya aceptados)")
    @GetMapping
    public List<EmpleadoDtos.EmpleadoResponse> listar() {
        // Pending invitations are not part of this list; they are served by the /invitaciones
        // endpoint.
        return service.listar();
    }

    @Operation(summary = "Invita a un empleado por correo",
            description = "No lo agrega todavía: crea una invitación pendiente y le envía un enlace para "
                    + "aceptarla. La cuenta y el acceso se crean cuando la persona acepta.")
    @PostMapping
    public ResponseEntity<InvitacionDtos.InvitacionResponse> invitar(
            @Valid @RequestBody EmpleadoDtos.CrearEmpleadoRequest req) {
        // The body is the invitation, not a member, because no account or access exists until the
        // person accepts.
        return ResponseEntity.status(HttpStatus.CREATED).body(service.invitar(req));
    }

    @Operation(summary = "Lista las invitaciones pendientes de aceptar")
    @GetMapping("/invitaciones")
    public List<InvitacionDtos.InvitacionResponse> listarInvitaciones() {
        return service.listarInvitaciones();
    }

    @Operation(summary = "Reenvía una invitación pendiente (nuevo enlace)")
    @PostMapping("/invitaciones/{id}/reenviar")
    public ResponseEntity<Void> reenviarInvitacion(@PathVariable UUID id) {
        // Answers 204 with no body; any failure surfaces as an exception from the service.
        service.reenviarInvitacion(id);
        return ResponseEntity.noContent().build();
    }

    @Operation(summary = "Cancela una invitación pendiente")
    @DeleteMapping("/invitaciones/{id}")
    public ResponseEntity<Void> cancelarInvitacion(@PathVariable UUID id) {
        // Same 204 contract as reenviar; the invitation is addressed by its own id, not by an
        // access id.
        service.cancelarInvitacion(id);
        return ResponseEntity.noContent().build();
    }

    @Operation(summary = "Invita a una persona traída al importar que aún no tiene cuenta",
            description = "La invitación queda unida a su acceso desactivado: al aceptarla entra con su "
                    + "rol, sus permisos y su historial. NO_ES_IMPORTADO_SIN_CUENTA (422) si el acceso "
                    + "está activo o tiene cuenta propia; INVITACION_PENDIENTE (409) si ya tiene una o "
                    + "ese correo tiene otra vigente; EMPLEADO_YA_EN_EQUIPO (409) si el correo ya está "
                    + "en el equipo.")
    @PostMapping("/{accesoId}/invitacion-importada")
    public ResponseEntity<InvitacionDtos.InvitacionResponse> invitarImportado(
            @PathVariable UUID accesoId,
            @Valid @RequestBody EmpleadoDtos.InvitarImportadoRequest req) {
        // Only the email from the body is passed on; the path's access id identifies the imported
        // access the invitation is tied to.
        return ResponseEntity.status(HttpStatus.CREATED)
                .body(service.invitarImportado(accesoId, req.correo()));
    }

    @Operation(summary = "Edita el rol y los datos de un miembro")
    @PutMapping("/{accesoId}")
    public EmpleadoDtos.EmpleadoResponse actualizar(
            @PathVariable UUID accesoId, @Valid @RequestBody EmpleadoDtos.ActualizarEmpleadoRequest req) {
        // Returns the updated member, so the client does not need to reload the list.
        return service.actualizar(accesoId, req);
    }

    @Operation(summary = "Desactiva el acceso de un miembro (soft, conserva su historial)")
    @PatchMapping("/{accesoId}/desactivar")
    public ResponseEntity<Void> desactivar(@PathVariable UUID accesoId) {
        // Soft deactivation whose reverse is the reactivar endpoint below.
        service.desactivar(accesoId);
        return ResponseEntity.noContent().build();
    }

    @Operation(summary = "Quita a un miembro del equipo",
            description = "Pierde el acceso y deja de aparecer en Miembros; su historial se conserva y "
                    + "se le puede volver a invitar. No aplica al dueño ni a uno mismo.")
    @DeleteMapping("/{accesoId}")
    public ResponseEntity<Void> eliminar(@PathVariable UUID accesoId) {
        // Unlike desactivar, per its description the member leaves the list and can be invited
        // again, while the history is kept.
        service.eliminar(accesoId);
        return ResponseEntity.noContent().build();
    }

    @Operation(summary = "Reactiva el acceso de un miembro")
    @PatchMapping("/{accesoId}/reactivar")
    public ResponseEntity<Void> reactivar(@PathVariable UUID accesoId) {
        // Reverses desactivar for the same access id.
        service.reactivar(accesoId);
        return ResponseEntity.noContent().build();
    }
}
