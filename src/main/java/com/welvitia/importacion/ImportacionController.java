/*
 * Endpoints of the simple import: an administrator sends the text of clientes.csv,
 * tipos_de_prenda.csv or materiales.csv (as the export writes them, possibly edited) and first sees
 * what each row would do, then imports the new ones. The paths sit under
 * /api/v1/negocio/importacion, which the demo business cannot reach.
 */
package com.welvitia.importacion;

import com.welvitia.importacion.dto.ImportacionDtos;
import com.welvitia.security.jwt.UsuarioAutenticado;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Importación sencilla de clientes, tipos de prenda o materiales desde el CSV de la
 * exportación. Solo administradores.
 */
@RestController
@RequestMapping("/api/v1/negocio/importacion")
@PreAuthorize("hasRole('ADMINISTRADOR')")
@Tag(name = "Negocio")
public class ImportacionController {

    private final ImportacionService service;

    public ImportacionController(ImportacionService service) {
        this.service = service;
    }

    @PostMapping("/{tipo}/vista-previa")
    @Operation(summary = "Revisa el CSV sin guardar nada: qué filas son nuevas, cuáles ya están y cuáles tienen errores",
            description = "tipo = CLIENTES, TIPOS_DE_PRENDA o MATERIALES; contenido = el texto de clientes.csv,"
                    + " tipos_de_prenda.csv o materiales.csv de la exportación (punto y coma, coma decimal)."
                    + " Una fila ya está (OMITIDO) si hay un cliente con su teléfono, o un tipo de prenda o"
                    + " material con su nombre. IMPORTACION_ARCHIVO_INVALIDO si falta una columna.")
    public ImportacionDtos.VistaPreviaResponse vistaPrevia(
            @AuthenticationPrincipal UsuarioAutenticado usuario,
            @PathVariable ImportacionDtos.TipoImportacion tipo,
            @Valid @RequestBody ImportacionDtos.ImportarRequest req) {
        return service.vistaPrevia(usuario.tenantId(), tipo, req.contenido());
    }

    @PostMapping("/{tipo}")
    @Operation(summary = "Importa las filas nuevas del CSV",
            description = "Las filas que ya están o tienen errores se dejan; la respuesta cuenta las"
                    + " importadas y las omitidas.")
    public ImportacionDtos.ImportacionResponse importar(
            @AuthenticationPrincipal UsuarioAutenticado usuario,
            @PathVariable ImportacionDtos.TipoImportacion tipo,
            @Valid @RequestBody ImportacionDtos.ImportarRequest req) {
        return service.importar(usuario.tenantId(), tipo, req.contenido());
    }
}
