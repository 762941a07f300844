/*
 * Serializes an ExportacionRepository.Tabla into CSV bytes: a header row of column names, then one
 * row per data array. Each cell is formatted by its type and quoted when needed, and every row
 * ends in CRLF.
 */
package com.welvitia.exportacion;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Un CSV pensado para abrir en Excel en español: comas decimales, punto y coma por
 * columna, y el BOM al inicio para que se lea como UTF-8.
 */
final class ArchivoCsv {

    private static final String BOM = String.valueOf('\uFEFF');
    private static final char SEPARADOR = ';';

    /**
     * Una celda que empieza con = + - @, un tabulador o un retorno de carro se leería como
     * fórmula; a esas se les antepone un apóstrofo.
     */
    private static final Pattern FORMULA = Pattern.compile("^'*[=+\\-@\\t\\r]");

    private ArchivoCsv() {}

    static byte[] escribir(ExportacionRepository.Tabla tabla) {
        StringBuilder csv = new StringBuilder(BOM);
        // Column names are cast to Object so the header goes through the same celda formatting as
        // the data rows.
        csv.append(fila(tabla.columnas().stream().map(c -> (Object) c).toList()));
        for (Object[] datos : tabla.filas()) {
            csv.append(fila(Arrays.asList(datos)));
        }
        return csv.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String fila(List<Object> valores) {
        return valores.stream()
                .map(ArchivoCsv::celda)
                .collect(Collectors.joining(String.valueOf(SEPARADOR))) + "\r\n";
    }

    static String celda(Object valor) {
        String texto = switch (valor) {
            case null -> "";
            case Boolean b -> b ? "sí" : "no";
            // Trailing zeros are dropped and the point becomes a comma, so 12500.50 gives
            // "12500,5". toPlainString avoids exponent form.
            case BigDecimal n -> n.stripTrailingZeros().toPlainString().replace('.', ',');
            // Only String values get the apostrophe. Text that already starts with apostrophes
            // before a formula character, such as "'=1", gets one more.
            case String s -> FORMULA.matcher(s).find() ? "'" + s : s;
            default -> valor.toString();
        };
        // The check runs on the already formatted text. For example, a;"b" becomes "a;""b""" with
        // the inner quotes doubled.
        boolean comillas = texto.indexOf(SEPARADOR) >= 0 || texto.indexOf('"') >= 0
                || texto.indexOf('\n') >= 0 || texto.indexOf('\r') >= 0;
        if (!comillas) return texto;
        return "\"" + texto.replace("\"", "\"\"") + "\"";
    }
}
