/*
 * Accepts an uploaded business-export .zip from an administrator and either previews or performs
 * its import through the injected service. Both endpoints parse the mode text into an enum, then
 * use conTemporal to write the upload to a temporary file and pass its path, along with the
 * caller's account and tenant ids, to the service. The temporary file lives only for the duration
 * of that one call. Apart from the injected service, the controller keeps no state and never reads
 * the archive contents itself.
 */
package com.welvitia.importacioncompleta;

import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.SolicitudInvalidaException;
import com.welvitia.importacioncompleta.dto.ImportacionCompletaDtos;
import com.welvitia.security.jwt.UsuarioAutenticado;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.function.Function;

import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Importación completa: restaurar el negocio completo desde el .zip de WelviTia.
 * Solo administradores, y solo upload (multipart).
 *
 * <p>Dos pasos: primero se REVISA sin guardar nada (vista previa: qué se
 * importaría y si se puede); después se IMPORTA, todo o nada, con la
 * confirmación por contraseña (y el googleIdToken si la cuenta entra solo con
 * Google). Las personas del equipo pueden invitarse por correo (`personas`).
 *
 * <p>El control del plan vive en {@link ImportacionCompletaService}.
 */
@RestController
@RequestMapping("/api/v1/negocio/importacion-completa")
@PreAuthorize("hasRole('ADMINISTRADOR')")
@Tag(name = "Negocio")
public class ImportacionCompletaController {

    /**
     * The L suffix makes the arithmetic long: 200 * 1024 * 1024 = 209,715,200 bytes.
     */
    private static final long MAXIMO_BYTES = 200L * 1024 * 1024;

    private final ImportacionCompletaService service;

    public ImportacionCompletaController(ImportacionCompletaService service) {
        this.service = service;
    }

    /**
     * The preview and import endpoints take the same file and mode parameters, so the client can
     * show a preview and then send the same upload again to import it.
     */
    @PostMapping(value = "/vista-previa", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @Operation(
            summary = "Revisa el .zip sin guardar nada: qué se importaría y si se puede",
            description = "modo = VACIO, REEMPLAZAR o COMBINAR. SOLO_CON_PLAN en la prueba"
                    + " gratis; IMPORTACION_ARCHIVO_INVALIDO si no es una exportación de"
                    + " WelviTia, está dañado o fue modificado; IMPORTACION_VERSION_NUEVA si"
                    + " viene de una versión más nueva.")
    public ImportacionCompletaDtos.VistaPreviaCompletaResponse vistaPrevia(
            @AuthenticationPrincipal UsuarioAutenticado usuario,
            @RequestParam("archivo") MultipartFile archivo,
            @RequestParam("modo") String modo) {
        // The mode is parsed before the upload is copied, so a bad mode fails without writing
        // anything to disk.
        ImportacionCompletaDtos.ModoImportacion elegido = modo(modo);
        return conTemporal(archivo, ruta -> service.vistaPrevia(
                usuario.cuentaId(), usuario.tenantId(), ruta, elegido));
    }

    @PostMapping(consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @Operation(
            summary = "Importa todo el .zip (todo o nada)",
            description = "confirmacion = contraseña; googleIdToken = ID token recién emitido"
                    + " por Google si la cuenta entra solo con Google. IMPORTACION_NEGOCIO_CON_DATOS"
                    + " en modo VACIO si ya hay datos; IMPORTACION_YA_HECHA si ese archivo ya se"
                    + " importó y no viene aunAsi=true; CONFIRMACION_INCORRECTA;"
                    + " DEMASIADAS_SOLICITUDES si ya hay una importación en curso. personas"
                    + " (opcional, nube) = [{\"origenId\", \"correo\"}]: el correo con que se"
                    + " invita a alguien del equipo del archivo; VALIDACION si uno no es válido"
                    + " o se repite. En WelviTia Local la respuesta trae, solo esta vez, las"
                    + " claves temporales.")
    public ImportacionCompletaDtos.ImportacionCompletaResponse importar(
            @AuthenticationPrincipal UsuarioAutenticado usuario,
            @RequestParam("archivo") MultipartFile archivo,
            @RequestParam("modo") String modo,
            @RequestParam(value = "confirmacion", required = false) String confirmacion,
            @RequestParam(value = "googleIdToken", required = false) String googleIdToken,
            @RequestParam(value = "aunAsi", defaultValue = "false") boolean aunAsi,
            @RequestParam(value = "personas", required = false) String personas) {
        // As in the preview, an invalid mode is rejected before the temporary file exists; the
        // optional confirmation, token and personas strings are passed to the service unchecked.
        ImportacionCompletaDtos.ModoImportacion elegido = modo(modo);
        return conTemporal(archivo, ruta -> service.importar(
                usuario.cuentaId(), usuario.tenantId(), ruta, elegido,
                confirmacion, googleIdToken, aunAsi, personas));
    }

    private static ImportacionCompletaDtos.ModoImportacion modo(String texto) {
        // Null becomes the empty string, which reaches the default branch. Otherwise the text is
        // trimmed and upper-cased with Locale.ROOT, so " combinar " becomes "COMBINAR" and maps to
        // COMBINAR whatever the server's default locale is.
        return switch (texto == null ? "" : texto.trim().toUpperCase(Locale.ROOT)) {
            case "VACIO" -> ImportacionCompletaDtos.ModoImportacion.VACIO;
            case "REEMPLAZAR" -> ImportacionCompletaDtos.ModoImportacion.REEMPLAZAR;
            case "COMBINAR" -> ImportacionCompletaDtos.ModoImportacion.COMBINAR;
            // Any other text, including empty or null, is rejected with SOLICITUD_INVALIDA.
            default -> throw new SolicitudInvalidaException(CodigoError.SOLICITUD_INVALIDA,
                    "Elige cómo importar: VACIO, REEMPLAZAR o COMBINAR.");
        };
    }

    /**
     * Copia el archivo subido a un temporal y borra el temporal al terminar,
     * sea éxito o error. El servicio recibe la ruta: el controller no toca el
     * contenido.
     */
    private static <T> T conTemporal(MultipartFile archivo, Function<Path, T> trabajo) {
        // Empty uploads are rejected with the same error code as oversized ones, before any
        // temporary file is created.
        if (archivo.isEmpty()) {
            throw new SolicitudInvalidaException(CodigoError.IMPORTACION_ARCHIVO_INVALIDO,
                    "Elige el archivo .zip de WelviTia.");
        }
        // The limit comes from the size the upload reports, so nothing is copied to disk first; a
        // file of exactly MAXIMO_BYTES is still accepted because the comparison is strictly
        // greater.
        if (archivo.getSize() > MAXIMO_BYTES) {
            throw new SolicitudInvalidaException(CodigoError.IMPORTACION_ARCHIVO_INVALIDO,
                    "El archivo pasa de 200 MB: no es una exportación de WelviTia.");
        }
        // The path starts as null so that, if createTempFile throws, the finally block has nothing
        // to delete.
        Path ruta = null;
        try {
            ruta = Files.createTempFile("welvitia-importacion-", ".zip");
            // The whole upload must be on disk before the service is given the path.
            archivo.transferTo(ruta);
            // Exceptions thrown by the work function pass through unchanged; the cleanup in
            // finally still runs first.
            return trabajo.apply(ruta);
        } catch (IOException error) {
            // Only IOException from creating or filling the temporary file reaches here, and it is
            // rethrown as unchecked because neither endpoint declares it.
            throw new UncheckedIOException(error);
        } finally {
            if (ruta != null) {
                try {
                    // A failure to delete is swallowed so that it cannot replace the result or the
                    // original exception.
                    Files.deleteIfExists(ruta);
                } catch (IOException ignorado) {
                    // Si no se puede borrar, el temporal se deja.
                }
            }
        }
    }
}
