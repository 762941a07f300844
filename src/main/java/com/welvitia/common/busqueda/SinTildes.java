/*
 * Accent- and case-insensitive search. The pattern is folded in Java and the column in SQL with
 * translate(lower(...)), using the same pairs of letters as the native queries of the repositories.
 */
package com.welvitia.common.busqueda;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Expression;

import java.util.Locale;

/** Búsqueda sin tildes ni mayúsculas. */
public final class SinTildes {

    /** Letras con tilde y su reemplazo, posición a posición (24 cada una). */
    public static final String CON_TILDE = "áàäâãéèëêíìïîóòöôõúùüûñç";
    public static final String SIN_TILDE = "aaaaaeeeeiiiiooooouuuunc";

    private SinTildes() {
    }

    /** Pasa a minúsculas y quita las tildes, como hace la columna en SQL. */
    public static String plegar(String texto) {
        String minusculas = texto.toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder(minusculas.length());
        for (char c : minusculas.toCharArray()) {
            int i = CON_TILDE.indexOf(c);
            sb.append(i >= 0 ? SIN_TILDE.charAt(i) : c);
        }
        return sb.toString();
    }

    /** Patrón LIKE "contiene" para el texto buscado, con los comodines escapados. */
    public static String patron(String buscar) {
        String limpio = plegar(buscar.trim())
                .replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        return "%" + limpio + "%";
    }

    /** La columna plegada en SQL: {@code translate(lower(col), CON_TILDE, SIN_TILDE)}. */
    public static Expression<String> columna(CriteriaBuilder cb, Expression<String> columna) {
        return cb.function("translate", String.class, cb.lower(columna),
                cb.literal(CON_TILDE), cb.literal(SIN_TILDE));
    }
}
