/*
 * Serves the business export as a zip download. The caller's account, tenant and confirmation
 * fields go to ExportacionService, and the file it produces is streamed back with its download
 * name and exact size.
 */
package com.welvitia.exportacion;

import com.welvitia.exportacion.dto.ExportacionDtos;
import com.welvitia.security.jwt.UsuarioAutenticado;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.io.IOException;
import java.nio.file.Files;

import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The class-level check requires the ADMINISTRADOR role before any method runs. The plan,
 * confirmation and frequency rules in the operation description are left to the service.
 */
@RestController
@RequestMapping("/api/v1/negocio/exportacion")
@PreAuthorize("hasRole('ADMINISTRADOR')")
@Tag(name = "Negocio")
public class ExportacionController {

    private final ExportacionService service;

    public ExportacionController(ExportacionService service) {
        this.service = service;
    }

    @PostMapping(produces = "application/zip")
    @Operation(summary = "Descarga un .zip con toda la información del negocio (CSV + LEEME)",
            description = "Solo ADMINISTRADOR con plan (aunque haya vencido); SOLO_CON_PLAN en la prueba gratis. "
                    + "CONFIRMACION_INCORRECTA si la contraseña (o la cuenta de Google, googleIdToken) no coincide; "
                    + "DEMASIADAS_SOLICITUDES si exportó hace menos de 2 minutos.")
    public ResponseEntity<Resource> exportar(@AuthenticationPrincipal UsuarioAutenticado usuario,
                                             @Valid @RequestBody ExportacionDtos.ExportarRequest req) throws IOException {
        // The confirmation and googleIdToken are forwarded as they arrive. Rejecting a wrong
        // password or Google account happens inside this service call.
        ExportacionService.Archivo archivo =
                service.exportar(usuario.cuentaId(), usuario.tenantId(), req.confirmacion(), req.googleIdToken());
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType("application/zip"))
                .header("Content-Disposition",
                        ContentDisposition.attachment().filename(archivo.nombre()).build().toString())
                .contentLength(Files.size(archivo.ruta()))
                .body(new InputStreamResource(archivo.abrir()));
    }
}
