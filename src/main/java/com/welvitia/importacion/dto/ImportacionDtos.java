/*
 * Holds the request and response shapes for previewing and then running an import of clients,
 * garment types or materials. The whole file arrives as one text of at most two million
 * characters. The preview reports each line with a state and a reason, plus counts of new, skipped
 * and failed rows.
 */
package com.welvitia.importacion.dto;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

/** Contratos de la vista previa e importación. */
public final class ImportacionDtos {

    private ImportacionDtos() {
    }

    public enum TipoImportacion {CLIENTES, TIPOS_DE_PRENDA, MATERIALES}

    /** Contenido completo del archivo, con tope de tamaño. */
    public record ImportarRequest(@NotNull @Size(max = 2000000) String contenido) {
    }

    /**
     * ERROR sits beside NUEVO and OMITIDO, so every previewed row lands in exactly one of the
     * three groups counted in VistaPreviaResponse.
     */
    public enum EstadoFila {NUEVO, OMITIDO, ERROR}

    /** Una fila tal como quedaría, para que el usuario la revise. */
    public record FilaImportacion(int linea,
                                  String resumen,
                                  EstadoFila estado,
                                  String motivo) {
    }

    public record VistaPreviaResponse(TipoImportacion tipo,
                                      List<FilaImportacion> filas,
                                      long nuevos,
                                      long omitidos,
                                      long errores) {
    }

    /**
     * Unlike the preview, the final result has no row list and no error count, only how many were
     * imported and skipped.
     */
    public record ImportacionResponse(TipoImportacion tipo, long importados, long omitidos) {
    }
}
