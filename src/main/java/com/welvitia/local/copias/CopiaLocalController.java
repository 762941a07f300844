/*
 * Backup endpoints in three groups. Routes under /api/v1/copias carry @PreAuthorize for
 * ADMINISTRADOR. The routes under /api/v1/local/copias carry no role check here, because they
 * serve a device that is not activated yet and the app when its last window closes. Folder work
 * goes to CopiaLocalService and cloud work to CopiaNubeLocal. Every admin response that describes
 * state passes through conNube, so it also carries the cloud status. Restore handlers return
 * whatever RestauradaResponse the bean that did the restore builds.
 */
package com.welvitia.local.copias;

import com.welvitia.licencialocal.dto.CopiaNubeDtos;
import com.welvitia.local.dto.CopiasDtos;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Las copias de seguridad desde la app.
 *
 * <p>Tres puertas:
 * <ul>
 *   <li>el ADMINISTRADOR en sesión: ver, cambiar el destino, copiar ahora,
 *       sincronizar con la nube y restaurar;</li>
 *   <li>la APP al cerrar la última ventana: la automática, con la cabecera
 *       interna;</li>
 *   <li>el EQUIPO NUEVO antes de activar: ver las copias de la nube y
 *       restaurar con la llave.</li>
 * </ul>
 */
@Tag(name = "WelviTia Local · Copias de seguridad")
@RestController
@RequestMapping("/api/v1")
@ConditionalOnProperty(name = "welvitia.edicion", havingValue = "LOCAL")
public class CopiaLocalController {

    private final CopiaLocalService service;
    /**
     * Handles cloud listing, sync, download-and-restore and the cloud step at shutdown.
     */
    private final CopiaNubeLocal nube;

    public CopiaLocalController(CopiaLocalService service, CopiaNubeLocal nube) {
        this.service = service;
        this.nube = nube;
    }

    private CopiasDtos.EstadoCopiasResponse conNube(CopiasDtos.EstadoCopiasResponse estado) {
        // Called last in each handler, so the cloud part reflects any change the handler has just
        // made.
        return estado.conNube(nube.estado());
    }

    @Operation(summary = "Estado de las copias: destino, última, aviso y archivos")
    @PreAuthorize("hasRole('ADMINISTRADOR')")
    @GetMapping("/copias")
    public CopiasDtos.EstadoCopiasResponse estado() {
        return conNube(service.estado());
    }

    @Operation(summary = "Elige la carpeta o memoria USB de las copias",
            description = "Con secundario=true, la que se usa si la principal no está.")
    @ApiResponse(responseCode = "422", description = "CARPETA_COPIAS_INVALIDA")
    @PreAuthorize("hasRole('ADMINISTRADOR')")
    @PutMapping("/copias/destino")
    public CopiasDtos.EstadoCopiasResponse destino(
            @Valid @RequestBody CopiasDtos.DestinoRequest req) {
        // The flag from the request picks which of the two destinations, main or fallback, the
        // service replaces.
        return conNube(service.cambiarDestino(req.carpeta(), req.esSecundario()));
    }

    @Operation(summary = "Hace una copia manual ahora")
    @ApiResponse(responseCode = "422", description = "COPIA_FALLIDA")
    @PreAuthorize("hasRole('ADMINISTRADOR')")
    @PostMapping("/copias")
    public CopiasDtos.EstadoCopiasResponse copiar() {
        // The service returns the state after the copy, and the cloud status is added to it.
        return conNube(service.copiarAhora());
    }

    @Operation(summary = "Copia en la nube: consulta el servicio y sube la automática pendiente")
    @ApiResponse(responseCode = "422", description = "COPIA_NUBE_NO_DISPONIBLE, LLAVE_REEMPLAZADA u otro error de la nube")
    @PreAuthorize("hasRole('ADMINISTRADOR')")
    @PostMapping("/copias/nube")
    public CopiasDtos.EstadoCopiasResponse sincronizarNube() {
        // Sync runs first and the state is read afterwards, so the response already shows what the
        // sync changed.
        nube.sincronizarAhora();
        return conNube(service.estado());
    }

    @Operation(summary = "El dueño restaura una copia de la nube (reemplaza toda la información)",
            description = "La baja y la restaura como una de la carpeta.")
    @ApiResponse(responseCode = "403", description = "SOLO_EL_DUENO")
    @PreAuthorize("hasRole('ADMINISTRADOR')")
    @PostMapping("/copias/restaurar-nube")
    public CopiasDtos.RestauradaResponse restaurarNube(
            @Valid @RequestBody CopiasDtos.RestaurarNubeRequest req) {
        // Unlike restaurar, this goes through the cloud bean, which downloads the named copy
        // before restoring it.
        return nube.restaurar(req.nombre(), req.llave());
    }

    @Operation(summary = "Equipo nuevo: las copias en la nube de esa llave, antes de activar")
    @PostMapping("/local/copias/nube")
    public CopiaNubeDtos.EstadoNubeResponse nubeInicial(
            @Valid @RequestBody CopiaNubeDtos.LlaveRequest req) {
        // No role check at method level: the key in the body selects whose cloud copies are
        // listed.
        return nube.inicial(req.llave());
    }

    @Operation(summary = "Equipo nuevo: baja una copia de la nube y la restaura antes de activar")
    @PostMapping("/local/copias/restaurar-nube")
    public CopiasDtos.RestauradaResponse restaurarNubeInicial(
            @Valid @RequestBody CopiasDtos.RestaurarNubeRequest req) {
        // Same request type as restaurarNube, sent to the variant meant for a device that is not
        // activated yet.
        return nube.restaurarInicial(req.nombre(), req.llave());
    }

    @Operation(summary = "El dueño restaura una copia (reemplaza toda la información)",
            description = "Antes guarda una copia de lo actual. Después hay que reiniciar el servidor.")
    @ApiResponses({
            @ApiResponse(responseCode = "422", description = "COPIA_INVALIDA, COPIA_OTRO_NEGOCIO, COPIA_MAS_NUEVA o LLAVE_*"),
            @ApiResponse(responseCode = "403", description = "SOLO_EL_DUENO")
    })
    @PreAuthorize("hasRole('ADMINISTRADOR')")
    @PostMapping("/copias/restaurar")
    public CopiasDtos.RestauradaResponse restaurar(
            @Valid @RequestBody CopiasDtos.RestaurarRequest req) {
        // The file name and the key go to the service, which per the description first saves a
        // copy of the current data.
        return service.restaurar(req.archivo(), req.llave());
    }

    @Operation(summary = "Equipo nuevo: restaura una copia antes de activar",
            description = "Con la llave de este equipo. Después hay que reiniciar el servidor.")
    @ApiResponse(responseCode = "422", description =
            "EQUIPO_YA_ACTIVADO, COPIA_INVALIDA, COPIA_OTRO_NEGOCIO o LLAVE_*")
    @PostMapping("/local/copias/restaurar")
    public CopiasDtos.RestauradaResponse restaurarInicial(
            @Valid @RequestBody CopiasDtos.RestaurarRequest req) {
        // Same request as restaurar, sent to the variant that requires the device not to be
        // activated yet.
        return service.restaurarInicial(req.archivo(), req.llave());
    }

    @Operation(summary = "La app pide la copia automática al cerrar la última ventana")
    @ApiResponse(responseCode = "204", description = "Hecha (o nada que copiar)")
    @PostMapping("/local/copias/automatica")
    public ResponseEntity<Void> automatica(
            @RequestHeader(name = CABECERA_INTERNA, required = false) String token) {
        // The header is optional, so a missing header reaches the service as null and the service
        // decides what to do with it. The local automatic copy runs before the cloud step, and the
        // 204 is returned only if neither throws.
        service.automaticaAlCerrar(token);
        nube.alCerrar();
        return ResponseEntity.noContent().build();
    }

    /** Cabecera con la que la app interna pide la automática. */
    static final String CABECERA_INTERNA = "X-WelviTia-Interno";
}
