/*
 * Encrypts and decrypts backup streams in a self-describing format, handling one segment at a time
 * so size never matters. cifrar writes a cleartext start (magic, version, salt, prefix, the
 * caller's header) followed by sealed segments. descifrar and encabezado read that start through
 * leerInicio, which rejects foreign, short or damaged files. Both directions build the same
 * associated data with aadBase, derive the same key with clave from license and salt, and seal
 * each segment in segmento with a nonce made of prefix plus index. Every way a copy can fail to
 * open ends in CopiaIlegibleException with a message for the user.
 */
package com.welvitia.local.copias;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cifrado de los archivos de copia: AES-GCM por segmentos de 1 MiB, así las
 * copias grandes pasan sin guardarse enteras en memoria.
 *
 * <p>La sal de la clave y el prefijo del nonce son ALEATORIOS por archivo. La
 * clave sale de HKDF-SHA256 sobre la licencia; la info del HKDF y la cabecera
 * (entre los datos autenticados) amarran el archivo a esta versión del esquema.
 *
 * <p>Formato: magia, versión(1B), sal(16B), prefijo(8B), largo del encabezado(4B),
 * encabezado, serie de segmentos {@code largo(4) + segmento cifrado}. Cada
 * segmento autentica su posición y si es el último, así un archivo cortado o
 * con segmentos cambiados de lugar no abre.
 */
public final class CifradoCopia {

    private CifradoCopia() {
    }

    private static final byte[] MAGIA = "NEEDLOSCOPIA".getBytes(StandardCharsets.US_ASCII);
    private static final int VERSION = 1;
    /**
     * Cleartext bytes per segment; a sealed segment is this plus the 16-byte tag, which is the
     * upper bound descifrar accepts.
     */
    private static final int SEGMENTO = 1024 * 1024;
    /**
     * 128 bits, i.e. 16 bytes added to every sealed segment, so even an empty final segment is 16
     * bytes long.
     */
    private static final int ETIQUETA_BITS = 128;
    /** Tope del encabezado en bytes: una cabecera manipulada no puede hacer
     *  reservar memoria sin control. */
    private static final int MAX_ENCABEZADO = 64 * 1024;
    /** Info del HKDF: amarra la versión del esquema a la derivación. */
    private static final byte[] INFO = "welvitia-copia-1".getBytes(StandardCharsets.US_ASCII);
    private static final SecureRandom AZAR = new SecureRandom();

    /** Huella que liga la copia a la licencia: los primeros 16 bytes, en hex,
     *  del SHA-256 de su UUID. */
    public static String huella(UUID licencia) {
        try {
            // The 16 UUID bytes give a 32-byte digest; formatting bytes 0 to 16 yields a
            // 32-character hex string.
            byte[] h = MessageDigest.getInstance("SHA-256").digest(bytes(licencia));
            return HexFormat.of().formatHex(h, 0, 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Cifra el plano hacia {@code salida}, atando este encabezado concreto al
     * cifrado. Ni {@code plano} ni {@code salida} se cierran aquí.
     */
    public static void cifrar(InputStream plano, OutputStream salida, UUID licencia, byte[] encabezado)
            throws IOException {
        // A fresh salt per file gives each file its own key, and segment indexes start again at 0
        // in every file under that key.
        byte[] sal = new byte[16];
        byte[] prefijo = new byte[8];
        AZAR.nextBytes(sal);
        AZAR.nextBytes(prefijo);

        DataOutputStream out = new DataOutputStream(salida);
        out.write(MAGIA);
        out.writeByte(VERSION);
        out.write(sal);
        out.write(prefijo);
        // For the file to open again the header must be 1 to MAX_ENCABEZADO bytes long, the range
        // leerInicio accepts.
        out.writeInt(encabezado.length);
        out.write(encabezado);

        byte[] aad = aadBase(sal, prefijo, encabezado);
        SecretKeySpec clave = clave(licencia, sal);
        // One segment is read ahead so the loop knows whether the current one is the last before
        // sealing it.
        byte[] actual = plano.readNBytes(SEGMENTO);
        for (int indice = 0; ; indice++) {
            // A short read means the input ended, so no further read is attempted. Example: 2.5
            // MiB gives full segments 0 and 1 not marked last and a 0.5 MiB segment 2 marked last;
            // exactly 1 MiB gives one full segment 0 marked last; empty input gives one empty last
            // segment.
            byte[] siguiente = actual.length < SEGMENTO ? new byte[0] : plano.readNBytes(SEGMENTO);
            boolean ultimo = siguiente.length == 0;
            byte[] cifrado = segmento(Cipher.ENCRYPT_MODE, clave, prefijo, aad, indice, ultimo, actual);
            out.writeInt(cifrado.length);
            out.write(cifrado);
            if (ultimo) break;
            actual = siguiente;
        }
        // Flushes the DataOutputStream wrapper without closing it, so salida stays open for the
        // caller.
        out.flush();
    }

    /** Lee solo el encabezado, sin descifrar nada ni pedir la llave. */
    public static byte[] encabezado(InputStream entrada) throws IOException {
        // Leaves the stream positioned right after the header, at the first segment.
        return leerInicio(new DataInputStream(entrada)).encabezado();
    }

    /** Descifra hacia {@code salida}. {@code entrada} no se cierra aquí. */
    public static void descifrar(InputStream entrada, OutputStream salida, UUID licencia) throws IOException {
        DataInputStream in = new DataInputStream(entrada);
        Inicio inicio = leerInicio(in);
        // Must match byte for byte what cifrar used, because the header, salt and prefix are
        // authenticated only through this data.
        byte[] aad = aadBase(inicio.sal(), inicio.prefijo(), inicio.encabezado());
        SecretKeySpec clave = clave(licencia, inicio.sal());

        for (int indice = 0; ; indice++) {
            int largo;
            try {
                // Input ending here, between segments, means the segment marked last never
                // arrived.
                largo = in.readInt();
            } catch (EOFException e) {
                // sin segmento final el archivo quedó cortado
                throw new CopiaIlegibleException("La copia está incompleta.");
            }
            // Accepted range is 16 (the tag of an empty segment) to 1 MiB + 16; anything else is
            // rejected before any buffer is allocated.
            if (largo < ETIQUETA_BITS / 8 || largo > SEGMENTO + ETIQUETA_BITS / 8)
                throw new CopiaIlegibleException("La copia está dañada.");
            byte[] cifrado = in.readNBytes(largo);
            if (cifrado.length != largo)
                throw new CopiaIlegibleException("La copia está incompleta.");

            // un segmento es final o no lo es: probar ambas, la etiqueta GCM decide
            byte[] plano = intentar(clave, inicio.prefijo(), aad, indice, false, cifrado);
            boolean ultimo = false;
            if (plano == null) {
                plano = intentar(clave, inicio.prefijo(), aad, indice, true, cifrado);
                ultimo = true;
            }
            if (plano == null)
                throw new CopiaIlegibleException(indice == 0
                        ? "La llave no abre esta copia." : "La copia está dañada.");
            // Each segment is written once it authenticates, so a failure in a later segment
            // leaves the earlier ones already in salida.
            salida.write(plano);
            // Bytes after the segment marked last are never read.
            if (ultimo) return; // el segmento final llegó: archivo completo
        }
    }

    private record Inicio(byte[] sal, byte[] prefijo, byte[] encabezado) {
    }

    private static Inicio leerInicio(DataInputStream in) throws IOException {
        try {
            // readNBytes returns fewer bytes instead of throwing at the end of input, so a file
            // shorter than the magic fails this comparison.
            byte[] magia = in.readNBytes(MAGIA.length);
            if (!Arrays.equals(magia, MAGIA))
                throw new CopiaIlegibleException("El archivo no es una copia de WelviTia Local.");
            // readUnsignedByte and readInt throw EOFException on a short file, which the catch
            // below turns into "not a copy".
            int version = in.readUnsignedByte();
            if (version != VERSION)
                throw new CopiaIlegibleException("La copia es de una versión de WelviTia Local más nueva.");
            byte[] sal = in.readNBytes(16);
            byte[] prefijo = in.readNBytes(8);
            int largo = in.readInt();
            // A header length outside 1 to 65536 is treated as damage, so a tampered length cannot
            // force a large allocation.
            if (sal.length != 16 || prefijo.length != 8 || largo <= 0 || largo > MAX_ENCABEZADO)
                throw new CopiaIlegibleException("La copia está dañada.");
            byte[] encabezado = in.readNBytes(largo);
            if (encabezado.length != largo)
                throw new CopiaIlegibleException("La copia está incompleta.");
            return new Inicio(sal, prefijo, encabezado);
        } catch (EOFException e) {
            // archivo más corto que la misma cabecera: no es una copia
            throw new CopiaIlegibleException("El archivo no es una copia de WelviTia Local.");
        }
    }

    /** Descifra un segmento o devuelve null si la etiqueta GCM no cierra. */
    private static byte[] intentar(SecretKeySpec clave, byte[] prefijo, byte[] aad,
                                   int indice, boolean esUltimo, byte[] cifrado) {
        try {
            // A wrong flag, key or altered byte fails the GCM tag, and segmento reports that as
            // IllegalStateException.
            return segmento(Cipher.DECRYPT_MODE, clave, prefijo, aad, indice, esUltimo, cifrado);
        } catch (IllegalStateException manipulado) {
            return null; // la etiqueta no cierra con este intento
        }
    }

    private static byte[] segmento(int modo, SecretKeySpec clave, byte[] prefijo, byte[] aad,
                                   int indice, boolean ultimo, byte[] datos) {
        try {
            // 8-byte random prefix followed by the 4-byte big-endian index, 12 bytes in all;
            // segment 3 ends in 00 00 00 03.
            byte[] nonce = ByteBuffer.allocate(12).put(prefijo).putInt(indice).array();
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(modo, clave, new GCMParameterSpec(ETIQUETA_BITS, nonce));
            c.updateAAD(aad);
            // Per-segment associated data: the index plus 1 for the last segment and 0 otherwise,
            // so a moved segment or a changed last flag fails the tag.
            c.updateAAD(ByteBuffer.allocate(5).putInt(indice).put((byte) (ultimo ? 1 : 0)).array());
            // In decrypt mode doFinal checks the tag and throws AEADBadTagException, a
            // GeneralSecurityException, when it does not match.
            return c.doFinal(datos);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] aadBase(byte[] sal, byte[] prefijo, byte[] encabezado) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(MAGIA);
        // write(int) writes a single byte, matching the one version byte cifrar puts in the file.
        b.write(VERSION);
        b.writeBytes(sal);
        b.writeBytes(prefijo);
        b.writeBytes(encabezado); // el encabezado entero amarrado: no editable
        return b.toByteArray();
    }

    /** HKDF-SHA256 a mano (extraer + expandir un bloque), determinista sobre
     *  la licencia: extract(sal, licencia), luego expand(prk, info).
     */
    private static SecretKeySpec clave(UUID licencia, byte[] sal) {
        try {
            Mac extraer = Mac.getInstance("HmacSHA256");
            extraer.init(new SecretKeySpec(sal, "HmacSHA256"));
            // Extract step: HMAC keyed with the file's salt over the 16 license bytes gives the
            // pseudorandom key.
            byte[] prk = extraer.doFinal(bytes(licencia));

            Mac expandir = Mac.getInstance("HmacSHA256");
            expandir.init(new SecretKeySpec(prk, "HmacSHA256"));
            expandir.update(INFO);
            expandir.update((byte) 1); // un bloque basta para 32 bytes
            // The 32-byte output makes this an AES-256 key, and the same license and salt always
            // give the same key.
            return new SecretKeySpec(expandir.doFinal(), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] bytes(UUID id) {
        // Big-endian, most significant half first; huella and the key derivation both use these
        // same 16 bytes.
        return ByteBuffer.allocate(16)
                .putLong(id.getMostSignificantBits())
                .putLong(id.getLeastSignificantBits()).array();
    }

    /** El archivo no es una copia legible con esta licencia. */
    public static final class CopiaIlegibleException extends IOException {
        public CopiaIlegibleException(String mensaje) {
            // As an IOException it passes through the throws clauses the public methods already
            // declare.
            super(mensaje);
        }
    }
}
