/*
 * Exposes the cloud backup service through four POST endpoints that take the signed key in the
 * JSON body. Each handler validates its record with @Valid and passes the fields straight to
 * CopiaNubeService, which does all the authentication and storage work. A client calls subida to
 * get a signed URL, uploads to that URL outside this API, and then calls confirmacion. estado and
 * descarga can be called at any time. The bean exists when welvitia.edicion is NUBE or not set.
 */
package com.welvitia.licencialocal.nube;

import com.welvitia.licencialocal.dto.CopiaNubeDtos;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.CacheControl;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Estado, subida, confirmación y descarga de la copia automática diaria,
 * autenticado con la llave firmada de la licencia.
 *
 * <p>Solo existe en la edición de la nube.
 */
@Tag(name = "WelviTia Local · Copia en la nube")
@RestController
@RequestMapping("/api/v1/copias-nube")
@ConditionalOnProperty(name = "welvitia.edicion", havingValue = "NUBE", matchIfMissing = true)
public class CopiaNubeController {

    private final CopiaNubeService service;

    public CopiaNubeController(CopiaNubeService service) {
        this.service = service;
    }

    @Operation(summary = "Hasta cuándo está contratada y qué copias hay")
    @ApiResponse(responseCode = "422", description = "LLAVE_INVALIDA, LLAVE_REEMPLAZADA o COPIA_NUBE_NO_DISPONIBLE")
    @PostMapping("/estado")
    public CopiaNubeDtos.EstadoNubeResponse estado(
            @Valid @RequestBody CopiaNubeDtos.LlaveRequest r) {
        return service.estado(r.llave());
    }

    @Operation(summary = "URL para subir la copia automática del día (vence en una hora)")
    @ApiResponse(responseCode = "422", description = "COPIA_NUBE_NO_ACTIVA, LLAVE_*")
    @PostMapping("/subida")
    public ResponseEntity<CopiaNubeDtos.UrlCopiaResponse> subida(
            @Valid @RequestBody CopiaNubeDtos.SubidaRequest r) {
        // The declared size must be between 1 and MAXIMO_BYTES to pass validation. The stored
        // object's real size is checked again on confirmation.
        return sinCache(service.subida(r.llave(), r.nombre(), r.bytes()));
    }

    @Operation(summary = "Después de subir: revisa la copia y deja las últimas 7")
    @PostMapping("/confirmacion")
    public CopiaNubeDtos.EstadoNubeResponse confirmar(
            @Valid @RequestBody CopiaNubeDtos.CopiaRequest r) {
        // Returns the refreshed listing, so the client sees the new copy and the trimming in a
        // single call.
        return service.confirmar(r.llave(), r.nombre());
    }

    @Operation(summary = "URL para bajar una copia (vence en una hora)")
    @ApiResponse(responseCode = "404", description = "Esa copia ya no está en la nube")
    @PostMapping("/descarga")
    public ResponseEntity<CopiaNubeDtos.UrlCopiaResponse> descarga(
            @Valid @RequestBody CopiaNubeDtos.CopiaRequest r) {
        // The service signs only names found in the current listing; any other name ends in not
        // found.
        return sinCache(service.descarga(r.llave(), r.nombre()));
    }

    /** Sin caché: es la URL temporal de una copia. */
    private static ResponseEntity<CopiaNubeDtos.UrlCopiaResponse> sinCache(
            CopiaNubeDtos.UrlCopiaResponse r) {
        // no-store keeps proxies and clients from saving a URL that grants access to a copy for an
        // hour.
        return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(r);
    }
}
