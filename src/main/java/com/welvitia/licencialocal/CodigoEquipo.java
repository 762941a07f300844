/*
 * Derives a 16-character device code from a device identifier by hashing it and spelling the first
 * 80 bits of the digest in a 32-symbol alphabet. It also checks codes that users type in. Both
 * paths return the same hyphenated upper-case form, so a derived code and a normalised input
 * compare as plain strings.
 */
package com.welvitia.licencialocal;

import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.SolicitudInvalidaException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Código legible del equipo, derivado de su identificador. Formato
 * ABCD-EFGH-JKLM-NPQR: dieciséis caracteres alfanuméricos en cuatro bloques
 * de cuatro.
 */
public final class CodigoEquipo {

    static final String ALFABETO = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final int LARGO = 16;
    private static final String SAL = "welvitia-local-equipo:";
    public static final String MENSAJE_FORMATO =
            "El código del equipo debe tener 16 letras y números en 4 grupos de 4 (p. ej. ABCD-EFGH-JKLM-NPQR).";

    private CodigoEquipo() {}

    public static String desdeIdentificador(String identificador) {
        if (identificador == null || identificador.isBlank()) {
            throw new IllegalArgumentException("Identificador del equipo vacío.");
        }
        final byte[] resumen;
        try {
            // Trimming and lower-casing first make ' PC-01 ' and 'pc-01' give the same code.
            resumen = MessageDigest.getInstance("SHA-256")
                    .digest((SAL + identificador.trim().toLowerCase(Locale.ROOT))
                            .getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // SHA-256 es obligatorio en la JRE
        }
        StringBuilder codigo = new StringBuilder(LARGO);
        for (int i = 0; i < LARGO; i++) {
            int bit = i * 5; // 5 bits por carácter = 80 bits del resumen
            // Example for i = 3: bit = 15, bytes 1 and 2 are joined into 16 bits, the shift is 11
            // - 7 = 4, and the mask keeps digest bits 15 to 19. The last character reads bytes 9
            // and 10, inside the 32-byte digest.
            int dosBytes = ((resumen[bit / 8] & 0xff) << 8) | (resumen[bit / 8 + 1] & 0xff);
            codigo.append(ALFABETO.charAt((dosBytes >> (11 - bit % 8)) & 0x1f));
        }
        return conGuiones(codigo.toString());
    }

    /** Acepta con o sin guiones, en cualquier capitalización. */
    public static String normalizar(String texto) {
        // Spaces and hyphens are dropped anywhere, so 'abcd efgh-jklmnpqr' passes. A null input
        // becomes empty and fails the length check.
        String limpio = texto == null ? "" : texto.replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
        if (limpio.length() != LARGO
                || !limpio.chars().allMatch(c -> ALFABETO.indexOf(c) >= 0)) {
            throw new SolicitudInvalidaException(
                    CodigoError.CODIGO_EQUIPO_INVALIDO,
                    MENSAJE_FORMATO);
        }
        return conGuiones(limpio);
    }

    private static String conGuiones(String codigo) {
        return codigo.substring(0, 4) + "-" + codigo.substring(4, 8) + "-"
                + codigo.substring(8, 12) + "-" + codigo.substring(12, 16);
    }
}
