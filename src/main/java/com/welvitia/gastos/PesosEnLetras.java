/*
 * Writes a peso amount as uppercase Spanish words ending in " M/CTE". de drops the cents and
 * checks the range, then splits the amount into millions and a remainder below one million.
 * hasta999999 splits each part into thousands and a three-digit group, which hasta999 builds from
 * the lookup tables.
 */
package com.welvitia.gastos;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/** Monto en pesos escrito en letras, para el comprobante del pago. */
public final class PesosEnLetras {

    /**
     * Indexed by digit; index 0 is empty because a zero digit adds no word.
     */
    private static final String[] UNIDADES = {"", "un", "dos", "tres", "cuatro", "cinco",
            "seis", "siete", "ocho", "nueve"};
    /**
     * Indexed by value minus ten, covering 10 to 29.
     */
    private static final String[] DIEZ_A_VEINTINUEVE = {"diez", "once", "doce", "trece",
            "catorce", "quince", "dieciséis", "diecisiete", "dieciocho", "diecinueve",
            "veinte", "veintiún", "veintidós", "veintitrés", "veinticuatro", "veinticinco",
            "veintiséis", "veintisiete", "veintiocho", "veintinueve"};
    /**
     * Indices 0 to 2 are never read, because values below 30 use the other tables.
     */
    private static final String[] DECENAS = {"", "", "", "treinta", "cuarenta", "cincuenta",
            "sesenta", "setenta", "ochenta", "noventa"};
    /**
     * Index 1 is "ciento"; exactly one hundred is handled separately as "cien".
     */
    private static final String[] CENTENAS = {"", "ciento", "doscientos", "trescientos", "cuatrocientos",
            "quinientos", "seiscientos", "setecientos", "ochocientos", "novecientos"};

    private PesosEnLetras() {
    }

    public static String de(BigDecimal monto) {
        // Cents are cut, so 1500.99 becomes 1500; longValueExact throws ArithmeticException beyond
        // the long range.
        long pesos = monto.setScale(0, RoundingMode.DOWN).longValueExact();
        if (pesos < 0 || pesos > 999_999_999_999L) {
            throw new IllegalArgumentException("Monto fuera de rango: " + monto);
        }
        String texto;
        if (pesos == 0) {
            texto = "cero pesos";
        } else if (pesos == 1) {
            texto = "un peso";
        } else {
            long millones = pesos / 1_000_000;
            long menos = pesos % 1_000_000;
            StringBuilder sb = new StringBuilder();
            if (millones > 0) {
                // For example, 2,500,000 becomes "dos millones quinientos mil".
                sb.append(millones == 1 ? "un millón" : hasta999999(millones) + " millones");
            }
            if (menos > 0) {
                espacio(sb).append(hasta999999(menos));
            }
            // Exact millions take "de": 3,000,000 gives "tres millones de pesos".
            texto = sb + (menos == 0 ? " de pesos" : " pesos");
        }
        return texto.toUpperCase(Locale.ROOT) + " M/CTE";
    }

    private static StringBuilder espacio(StringBuilder sb) {
        // Adds a space only when earlier words exist.
        return sb.isEmpty() ? sb : sb.append(' ');
    }

    private static String hasta999999(long n) {
        long miles = n / 1_000;
        long resto = n % 1_000;
        StringBuilder sb = new StringBuilder();
        if (miles > 0) {
            sb.append(miles == 1 ? "mil" : hasta999(miles) + " mil");
        }
        if (resto > 0) {
            espacio(sb).append(hasta999(resto));
        }
        return sb.toString();
    }

    private static String hasta999(long n) {
        // Exactly 100 is "cien", while 101 goes on to produce "ciento un".
        if (n == 100) {
            return "cien";
        }
        String centena = CENTENAS[(int) (n / 100)];
        long resto = n % 100;
        if (resto == 0) {
            return centena;
        }
        String decenas;
        if (resto < 10) {
            decenas = UNIDADES[(int) resto];
        } else if (resto < 30) {
            decenas = DIEZ_A_VEINTINUEVE[(int) resto - 10];
        } else {
            // For example, 45 gives "cuarenta y cinco".
            decenas = DECENAS[(int) (resto / 10)];
            if (resto % 10 != 0) {
                decenas = decenas + " y " + UNIDADES[(int) (resto % 10)];
            }
        }
        return centena.isEmpty() ? decenas : centena + " " + decenas;
    }
}
