/*
 * Reads the CSV text that the export writes (exportacion/ArchivoCsv) back into rows: optional BOM,
 * ';' between cells, CRLF or LF line ends, quoted cells with doubled quotes, and the apostrophe the
 * export puts before text that would read as a formula. The first non-blank line is the header;
 * each row keeps the line where it starts.
 */
package com.welvitia.importacion;

import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.SolicitudInvalidaException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/** Lee el CSV de la exportación: punto y coma, comillas y BOM. */
final class LectorCsv {

    private static final char SEPARADOR = ';';

    /** El apóstrofo que la exportación antepone a lo que Excel leería como fórmula. */
    private static final Pattern FORMULA = Pattern.compile("^'+[=+\\-@\\t\\r]");

    /** Una fila de datos: su línea en el archivo y sus celdas por nombre de columna. */
    record Fila(int linea, Map<String, String> celdas) {
        String celda(String columna) {
            return celdas.getOrDefault(columna, "").trim();
        }
    }

    private LectorCsv() {}

    /** Las filas del archivo; exige las columnas dadas en el encabezado. */
    static List<Fila> leer(String contenido, List<String> columnas) {
        List<Registro> registros = registros(contenido.startsWith("\uFEFF") ? contenido.substring(1) : contenido);
        List<String> encabezado = null;
        List<Fila> filas = new ArrayList<>();
        for (Registro r : registros) {
            if (r.celdas().size() == 1 && r.celdas().get(0).isBlank()) {
                continue;
            }
            if (encabezado == null) {
                encabezado = r.celdas().stream().map(c -> c.trim().toLowerCase(Locale.ROOT)).toList();
                for (String columna : columnas) {
                    if (!encabezado.contains(columna)) {
                        throw new SolicitudInvalidaException(CodigoError.IMPORTACION_ARCHIVO_INVALIDO,
                                "Al archivo le falta la columna \"" + columna + "\".");
                    }
                }
                continue;
            }
            Map<String, String> celdas = new HashMap<>();
            for (int i = 0; i < encabezado.size() && i < r.celdas().size(); i++) {
                celdas.put(encabezado.get(i), sinApostrofo(r.celdas().get(i)));
            }
            filas.add(new Fila(r.linea(), celdas));
        }
        if (encabezado == null) {
            throw new SolicitudInvalidaException(CodigoError.IMPORTACION_ARCHIVO_INVALIDO,
                    "El archivo está vacío.");
        }
        return filas;
    }

    private record Registro(int linea, List<String> celdas) {}

    /** Parte el texto en registros; un salto de línea entre comillas queda dentro de la celda. */
    private static List<Registro> registros(String texto) {
        List<Registro> registros = new ArrayList<>();
        List<String> celdas = new ArrayList<>();
        StringBuilder celda = new StringBuilder();
        boolean entreComillas = false;
        int linea = 1;
        int inicio = 1;
        for (int i = 0; i < texto.length(); i++) {
            char c = texto.charAt(i);
            if (entreComillas) {
                if (c == '"' && i + 1 < texto.length() && texto.charAt(i + 1) == '"') {
                    celda.append('"');
                    i++;
                } else if (c == '"') {
                    entreComillas = false;
                } else {
                    if (c == '\n') linea++;
                    celda.append(c);
                }
            } else if (c == '"' && celda.isEmpty()) {
                entreComillas = true;
            } else if (c == SEPARADOR) {
                celdas.add(celda.toString());
                celda.setLength(0);
            } else if (c == '\n' || c == '\r') {
                if (c == '\r' && i + 1 < texto.length() && texto.charAt(i + 1) == '\n') {
                    i++;
                }
                celdas.add(celda.toString());
                registros.add(new Registro(inicio, celdas));
                celdas = new ArrayList<>();
                celda.setLength(0);
                linea++;
                inicio = linea;
            } else {
                celda.append(c);
            }
        }
        if (!celda.isEmpty() || !celdas.isEmpty()) {
            celdas.add(celda.toString());
            registros.add(new Registro(inicio, celdas));
        }
        return registros;
    }

    private static String sinApostrofo(String celda) {
        return FORMULA.matcher(celda).find() ? celda.substring(1) : celda;
    }
}
