/*
 * Exposes the platform-wide SuperAdmin REST endpoints under /api/v1/admin and hands every request
 * to PlataformaService. Each method binds path variables, query filters, paging and validated
 * bodies, calls one service method, and returns its result unchanged or wrapped. Paged listings go
 * through PaginaResponse.de. The two account-level writes answer 204 with no body, while the
 * business-level writes return the updated business. The controller keeps no state of its own
 * beyond the injected service, so calls may come in any order.
 */
package com.welvitia.superadmin;

import com.welvitia.common.web.PaginaResponse;
import com.welvitia.security.auth.dto.AuthDtos;
import com.welvitia.security.sesion.ContextoCliente;
import com.welvitia.superadmin.dto.PlataformaDtos;
import com.welvitia.tenant.domain.TipoNegocio;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Panel del SuperAdmin. Solo accesos de plataforma con el rol SUPER_ADMIN.
 */
@Tag(name = "SuperAdmin")
@SecurityRequirement(name = "Bearer")
@RestController
@RequestMapping("/api/v1/admin")
@PreAuthorize("hasRole('SUPER_ADMIN')")
@ApiResponses({
        // These responses are declared once on the class and therefore documented for every
        // operation below, matching the class-wide role check that applies to all methods.
        @ApiResponse(responseCode = "401", description = "NO_AUTENTICADO"),
        @ApiResponse(responseCode = "403", description = "SIN_PERMISO (solo SUPER_ADMIN)")
})
public class PlataformaController {

    // The only dependency, shared by all endpoints and set once through the constructor.
    private final PlataformaService service;

    public PlataformaController(PlataformaService service) {
        this.service = service;
    }

    @Operation(summary = "Cifras del dashboard (total, activos, en prueba, licenciados…)")
    @GetMapping("/resumen")
    public PlataformaDtos.ResumenPlataformaResponse resumen() {
        // Read-only figures are returned as the service builds them, with no parameters, so the
        // whole platform is always summarised.
        return service.resumen();
    }

    @Operation(summary = "Negocios (paginado y filtrable)",
            description = "Filtros opcionales: buscar (nombre o correo del admin), estado (PRUEBA, LICENCIADO, POR_VENCER, SIN_PLAN, BLOQUEADO, EN_ELIMINACION, ELIMINADO), tipoNegocio (SASTRERIA, MODISTERIA, LAVASECO, LAVANDERIA, REMATADORA, CONFECCION, OTRO). "
                    + "Ordenable por: nombre, registro, vence, ultimoAcceso, pedidos.")
    @ApiResponse(responseCode = "400", description = "ORDENAMIENTO_NO_PERMITIDO")
    @GetMapping("/negocios")
    public PaginaResponse<PlataformaDtos.NegocioPlataformaResponse> listar(
            @RequestParam(required = false) String buscar,
            @RequestParam(required = false) PlataformaDtos.EstadoPlataforma estado,
            @RequestParam(required = false) TipoNegocio tipoNegocio,
            Pageable pageable) {
        // Every filter is optional and reaches the service as null when absent. An enum value that
        // does not match a constant name fails parameter conversion before this line runs.
        // Pageable carries the page, size and sort requested by the client, and the page from the
        // service is repackaged by PaginaResponse.de.
        return PaginaResponse.de(service.listar(buscar, estado, tipoNegocio, pageable));
    }

    @Operation(summary = "Un negocio con su uso")
    @ApiResponse(responseCode = "404", description = "NEGOCIO_NO_ENCONTRADO")
    @GetMapping("/negocios/{id}")
    public PlataformaDtos.NegocioPlataformaResponse obtener(@PathVariable UUID id) {
        // The id comes straight from the path; an unknown id surfaces as the documented 404, not
        // as a null response.
        return service.obtener(id);
    }

    @Operation(summary = "Otorga o extiende la licencia por meses (1, 3, 6 o 12) o días (1 a 90)",
            description = "Si sigue vigente se suma a su vencimiento; si venció, cuenta desde hoy.")
    @ApiResponse(responseCode = "400", description = "SOLICITUD_INVALIDA (meses o días no permitidos, o ambos)")
    @PatchMapping("/negocios/{id}/licencia")
    public PlataformaDtos.NegocioPlataformaResponse otorgarLicencia(
            @PathVariable UUID id,
            @Valid @RequestBody PlataformaDtos.OtorgarLicenciaRequest req) {
        // Both months and days are forwarded exactly as received. This method does not choose
        // between them or default either one, so the checks for allowed values and for "one but
        // not both" happen beyond this line.
        return service.otorgarLicencia(id, req.meses(), req.dias());
    }

    @Operation(summary = "Bloquea un negocio por abuso: nadie entra (cierra sus sesiones)",
            description = "Siempre con el motivo; queda en el registro. Sin plan no se bloquea.")
    @PatchMapping("/negocios/{id}/bloquear")
    public PlataformaDtos.NegocioPlataformaResponse bloquear(
            @PathVariable UUID id,
            @Valid @RequestBody PlataformaDtos.BloquearRequest req) {
        // The reason has already passed bean validation through @Valid, and it is the only field
        // of the body that is used.
        return service.bloquear(id, req.motivo());
    }

    @Operation(summary = "Administradores activos del negocio (el dueño primero)")
    @GetMapping("/negocios/{id}/administradores")
    public List<PlataformaDtos.AdminNegocioResponse> administradores(@PathVariable UUID id) {
        // The list is returned as is, with no paging, so its order is whatever the service
        // produces.
        return service.administradores(id);
    }

    @Operation(summary = "Cambia el dueño del negocio (solo por petición al soporte)",
            description = "El nuevo dueño debe ser un administrador activo del negocio "
                    + "(NO_ES_ADMIN_ACTIVO si no). El anterior sigue como administrador.")
    @PutMapping("/negocios/{id}/dueno")
    public PlataformaDtos.NegocioPlataformaResponse cambiarDueno(
            @PathVariable UUID id, @Valid @RequestBody PlataformaDtos.CambiarDuenoRequest req) {
        // Only the target account id is taken from the validated body. Who counts as an active
        // administrator is decided by the service.
        return service.cambiarDueno(id, req.cuentaId());
    }

    @Operation(summary = "Quita el bloqueo por abuso")
    @PatchMapping("/negocios/{id}/desbloquear")
    public PlataformaDtos.NegocioPlataformaResponse desbloquear(@PathVariable UUID id) {
        // No body is needed; the id alone identifies the business to unblock.
        return service.desbloquear(id);
    }

    @Operation(summary = "Recupera un negocio en eliminación (dentro de los 90 días)",
            description = "NEGOCIO_NO_EN_ELIMINACION si no lo está; NEGOCIO_ELIMINADO si ya se borró. "
                    + "Si su dueño eliminó su cuenta, el cuerpo lleva el nuevo dueño "
                    + "({\"cuentaId\"}: un administrador activo del negocio): NUEVO_DUENO_REQUERIDO "
                    + "si falta, NO_ES_ADMIN_ACTIVO si no lo es, DUENO_ELIMINADO_SIN_ADMIN si no hay ninguno.")
    @PatchMapping("/negocios/{id}/recuperar")
    public PlataformaDtos.NegocioPlataformaResponse recuperar(
            @PathVariable UUID id, @RequestBody(required = false) PlataformaDtos.RecuperarRequest req) {
        // The body is optional, so a request without one gives a null req. It is turned into a
        // null account id here instead of dereferenced, leaving the service to decide whether a
        // new owner was required.
        return service.recuperar(id, req == null ? null : req.cuentaId());
    }

    @Operation(summary = "Entra a un negocio en modo soporte (solo lectura)",
            description = "Devuelve una sesión dentro del negocio (solo el access token, sin renovación) "
                    + "con los roles ADMINISTRADOR y SOPORTE: ve lo mismo que su admin y no puede cambiar "
                    + "nada. Queda registrado con su motivo y se le avisa al admin.")
    @PostMapping("/negocios/{id}/soporte")
    public AuthDtos.SesionResponse soporte(
            @PathVariable UUID id,
            @Valid @RequestBody PlataformaDtos.SoporteRequest req,
            HttpServletRequest request) {
        // This is the only endpoint that takes the raw servlet request. It builds a
        // ContextoCliente from that request so the service receives client details along with the
        // business id and the validated reason.
        return service.iniciarSoporte(id, req.motivo(), ContextoCliente.desde(request));
    }

    @Operation(summary = "Registro de acciones de los SuperAdmins (lo más reciente primero)",
            description = "Filtros opcionales: negocio (id), accion, buscar (negocio, detalle o SuperAdmin), desde y hasta (fechas, hora de Colombia).")
    @ApiResponse(responseCode = "400", description = "SOLICITUD_INVALIDA (rango de fechas)")
    @GetMapping("/acciones")
    public PaginaResponse<PlataformaDtos.AccionResponse> acciones(
            @RequestParam(required = false) UUID negocio,
            @RequestParam(required = false) PlataformaDtos.AccionSuperAdmin accion,
            @RequestParam(required = false) String buscar,
            @RequestParam(required = false) LocalDate desde,
            @RequestParam(required = false) LocalDate hasta,
            Pageable pageable) {
        // The five optional filters are bundled into one FiltrosAcciones record in the order
        // negocio, accion, buscar, desde, hasta. Any of them may be null. The date range is not
        // compared here, so the documented 400 for a bad range arises beyond this call.
        return PaginaResponse.de(service.acciones(
                new PlataformaDtos.FiltrosAcciones(negocio, accion, buscar, desde, hasta), pageable));
    }

    @Operation(summary = "Dueños de negocios (paginado y filtrable)",
            description = "Cuentas con acceso de admin en algún negocio, con sus negocios y su último acceso. "
                    + "Filtros: buscar (nombre, correo, teléfono o negocio), correo (VERIFICADO, SIN_VERIFICAR). "
                    + "Ordenable por: nombre, registro, ultimoAcceso.")
    @ApiResponse(responseCode = "400", description = "ORDENAMIENTO_NO_PERMITIDO")
    @GetMapping("/duenos")
    public PaginaResponse<PlataformaDtos.DuenoResponse> duenos(
            @RequestParam(required = false) String buscar,
            @RequestParam(required = false) PlataformaDtos.EstadoCorreoDueno correo,
            Pageable pageable) {
        // A missing correo filter reaches the service as null. Sorting follows the same Pageable
        // binding as the business list.
        return PaginaResponse.de(service.duenos(buscar, correo, pageable));
    }

    @Operation(summary = "Otorga o extiende la licencia de una cuenta (meses o días)",
            description = "La licencia es de la cuenta y cubre todos los negocios de los que es dueña. "
                    + "Si sigue vigente se suma a su vencimiento; si venció, cuenta desde hoy.")
    @ApiResponse(responseCode = "400", description = "SOLICITUD_INVALIDA (meses o días no permitidos, o ambos)")
    @PatchMapping("/duenos/{cuentaId}/licencia")
    public ResponseEntity<Void> licenciarCuenta(
            @PathVariable UUID cuentaId,
            @Valid @RequestBody PlataformaDtos.OtorgarLicenciaRequest req) {
        // The same request type as the business licence is reused, but it is keyed by account id
        // rather than business id.
        service.licenciarCuenta(cuentaId, req.meses(), req.dias());
        // Nothing is returned to the caller, so a success is an empty 204 rather than an updated
        // resource.
        return ResponseEntity.noContent().build();
    }

    @Operation(summary = "Cambia cuántos negocios puede tener una cuenta como dueña (1 a 100)",
            description = "3 por defecto. Si ya tiene más, los conserva: solo no puede crear otro.")
    @PatchMapping("/duenos/{cuentaId}/maximo")
    public ResponseEntity<Void> cambiarMaximo(
            @PathVariable UUID cuentaId,
            @Valid @RequestBody PlataformaDtos.CambiarMaximoRequest req) {
        // The bound from 1 to 100 is expected to come from validation of CambiarMaximoRequest.
        // This line forwards only the new maximum.
        service.cambiarMaximo(cuentaId, req.maximo());
        return ResponseEntity.noContent().build();
    }

    @Operation(summary = "Si soy el SuperAdmin principal")
    @GetMapping("/yo")
    public PlataformaDtos.YoResponse yo() {
        // Takes no input; the answer depends on the caller's identity as the service resolves it.
        return service.yo();
    }

    @Operation(summary = "Configuración del sistema (días de prueba y de aviso)")
    @GetMapping("/configuracion")
    public PlataformaDtos.ConfiguracionSistemaResponse configuracion() {
        // Any SuperAdmin can read the settings; only the write below is documented as restricted.
        return service.configuracion();
    }

    @Operation(summary = "Cambia la configuración del sistema (solo el principal)",
            description = "diasPrueba (1 a 90) aplica a los negocios que se registren desde ahora; "
                    + "diasAviso (1 a 30) cambia desde cuándo se avisa el vencimiento.")
    @ApiResponses({
            // The class-level role check admits any SUPER_ADMIN, and this method adds no further
            // check of its own. The documented 403 for non-principal callers therefore comes from
            // what runs beyond the call on the next method.
            @ApiResponse(responseCode = "400", description = "VALIDACION"),
            @ApiResponse(responseCode = "403", description = "SOLO_SUPERADMIN_PRINCIPAL")
    })
    @PutMapping("/configuracion")
    public PlataformaDtos.ConfiguracionSistemaResponse guardarConfiguracion(
            @Valid @RequestBody PlataformaDtos.GuardarConfiguracionRequest req) {
        // The whole validated request is passed through, and whatever configuration the service
        // returns becomes the response body.
        return service.guardarConfiguracion(req);
    }
}
