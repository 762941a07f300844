/*
 * Exposes the client self-check endpoints, where the licence key in the request body is the only
 * identification: one reports whether the key still holds and returns the current key, the other
 * releases the licence from its device. Both delegate straight to LicenciaLocalService, whose
 * exceptions carry the error codes documented on each operation. The controller is created only
 * when welvitia.edicion is NUBE or not set.
 */
package com.welvitia.licencialocal;

import com.welvitia.licencialocal.dto.LicenciaLocalDtos;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.CacheControl;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** La auto-consulta del cliente: se identifica con la llave de licencia. */
@Tag(name = "WelviTia Local · Licencia")
@RestController
@RequestMapping("/api/v1/licencia-local")
@ConditionalOnProperty(name = "welvitia.edicion", havingValue = "NUBE", matchIfMissing = true)
public class LicenciaPublicaController {

    private final LicenciaLocalService service;

    public LicenciaPublicaController(LicenciaLocalService service) {
        this.service = service;
    }

    @Operation(summary = "Si la licencia sigue en el equipo de esa llave, y su llave vigente")
    @io.swagger.v3.oas.annotations.responses.ApiResponse(
            responseCode = "422", description = "LLAVE_INVALIDA")
    @PostMapping("/vigencia")
    public ResponseEntity<LicenciaLocalDtos.VigenciaResponse> vigencia(
            @Valid @RequestBody LicenciaLocalDtos.LlaveLocalRequest r) {
        // The answer may contain the current key, so no-store keeps it out of caches.
        return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(service.vigencia(r.llave()));
    }

    @Operation(summary = "El cliente libera la licencia (cambio de equipo)")
    @ApiResponses({
            @ApiResponse(responseCode = "204", description = "Liberada (o ya lo estaba)"),
            @ApiResponse(responseCode = "422", description = "LLAVE_INVALIDA, LICENCIA_DE_REVISION o LICENCIA_EN_OTRO_EQUIPO")
    })
    @PostMapping("/liberacion")
    public ResponseEntity<Void> liberar(@Valid @RequestBody LicenciaLocalDtos.LlaveLocalRequest r) {
        // Also returns 204 when the licence was already released, since the service returns
        // without changes then.
        service.liberar(r.llave());
        return ResponseEntity.noContent().build();
    }
}
