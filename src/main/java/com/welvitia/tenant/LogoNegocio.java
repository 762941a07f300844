/*
 * Stores one PNG ticket logo per business and returns it as a base64 data URL. An upload first
 * goes through decodificar, which strips an optional data-URL prefix, decodes the base64 and
 * requires between 1 byte and 2 MB. It then goes through preparar, which keeps a PNG that already
 * fits the frame and has no transparency, and otherwise redraws the image on white within 576 ×
 * 240. The result is upserted keyed by tenant_id, so a new upload replaces the old one. Every
 * rejection is a SolicitudInvalidaException with code LOGO_INVALIDO.
 */
package com.welvitia.tenant;

import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.SolicitudInvalidaException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Logo de los tickets del negocio: un PNG guardado en la tabla
 * {@code logos_negocio}, ya adaptado al tamaño máximo del ticket.
 */
@Component
public class LogoNegocio {

    /** Ancho máximo del logo, en px. */
    static final int ANCHO_MAXIMO = 576;
    /** Alto máximo del logo. */
    static final int ALTO_MAXIMO = 240;
    /** Tope de lo que se acepta subir. */
    static final int BYTES_MAXIMOS = 2 * 1024 * 1024;

    /**
     * Compared with the first 8 bytes of an upload in pngListo; only bytes that match can be
     * stored unchanged.
     */
    private static final byte[] FIRMA_PNG =
            {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10};

    private final NamedParameterJdbcTemplate jdbc;

    public LogoNegocio(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** El logo como data URL, o vacío si el negocio no tiene uno. */
    public Optional<String> comoDataUrl(UUID tenantId) {
        // Returns zero or one row keyed by tenant; with zero rows the Optional below is empty.
        List<byte[]> filas = jdbc.query(
                "SELECT contenido FROM logos_negocio WHERE tenant_id = :tenant",
                new MapSqlParameterSource("tenant", tenantId),
                (rs, i) -> rs.getBytes("contenido"));
        // The MIME type is always image/png because guardar stores only what preparar returns:
        // either a checked PNG or one re-encoded as PNG.
        return filas.stream().findFirst()
                .map(b -> "data:image/png;base64," + Base64.getEncoder().encodeToString(b));
    }

    /** Guarda (o reemplaza) el logo. Lanza {@code LOGO_INVALIDO} si no es una
     *  imagen PNG o JPG usable. */
    public void guardar(UUID tenantId, String base64) {
        // Decoding and conversion run before any SQL, so a rejected image leaves the stored logo
        // untouched.
        byte[] png = preparar(decodificar(base64));
        // ON CONFLICT turns the insert into an update when the tenant already has a logo,
        // replacing contenido and refreshing actualizado_en in one statement.
        jdbc.update("""
                INSERT INTO logos_negocio (tenant_id, contenido, actualizado_en)
                VALUES (:tenant, :contenido, now())
                ON CONFLICT (tenant_id)
                DO UPDATE SET contenido = :contenido, actualizado_en = now()
                """,
                new MapSqlParameterSource("tenant", tenantId)
                        .addValue("contenido", png));
    }

    /** Quita el logo; devuelve si había uno. */
    public boolean borrar(UUID tenantId) {
        // False means there was no logo to delete, not a failure.
        return jdbc.update(
                "DELETE FROM logos_negocio WHERE tenant_id = :tenant",
                new MapSqlParameterSource("tenant", tenantId)) > 0;
    }

    private static byte[] decodificar(String base64) {
        // Null becomes an empty string, which decodes to zero bytes and is rejected below with
        // "Elige una imagen."
        String datos = base64 == null ? "" : base64.trim();
        int coma = datos.indexOf(',');
        // For input such as data:image/jpeg;base64,<payload>, only the text after the first comma
        // is kept. The declared MIME type is ignored, since the format is judged later from the
        // bytes.
        if (datos.startsWith("data:") && coma > 0) datos = datos.substring(coma + 1);
        byte[] bytes;
        try {
            // The basic decoder throws IllegalArgumentException on whitespace or characters
            // outside the base64 alphabet, which is reported as not an image.
            bytes = Base64.getDecoder().decode(datos);
        } catch (IllegalArgumentException e) {
            throw invalido("El archivo no es una imagen.");
        }
        if (bytes.length == 0) throw invalido("Elige una imagen.");
        // The cap is 2 × 1024 × 1024 = 2,097,152 decoded bytes, not base64 characters.
        if (bytes.length > BYTES_MAXIMOS) throw invalido("La imagen pesa más de 2 MB.");
        return bytes;
    }

    /**
     * Devuelve el logo en el formato interno del ticket: PNG sin canal alfa.
     * Conserva la imagen cuando ya encaja; las demás se redimensionan
     * a un PNG RGB aplanado sobre blanco.
     */
    static byte[] preparar(byte[] original) {
        if (pngListo(original)) {
            return original;
        }
        try {
            return redimensionar(original);
        } catch (SolicitudInvalidaException | VirtualMachineError e) {
            throw e;
        } catch (Throwable e) {
            // Cualquier otro fallo al decodificar se informa como imagen inválida.
            throw invalido("No se pudo ajustar la imagen. Prueba con un PNG "
                    + "sin transparencia de hasta 576 × 240 px.");
        }
    }

    /** True si el PNG es gris, RGB o de paleta, sin tRNS antes del primer IDAT,
     *  y cabe dentro del marco del logo. */
    static boolean pngListo(byte[] datos) {
        // 33 bytes is the smallest PNG holding the signature, the IHDR length and type (8 bytes),
        // its 13 data bytes and its 4-byte CRC.
        if (datos.length < 33 || !Arrays.equals(datos, 0, 8, FIRMA_PNG, 0, 8)) {
            return false;
        }
        ByteBuffer b = ByteBuffer.wrap(datos);
        if (b.getInt(8) != 13 || !esTipo(datos, 12, "IHDR")) return false;
        // ByteBuffer reads big-endian as PNG requires. Reading the value as unsigned keeps a huge
        // width large, so it fails the size check instead of turning negative.
        long ancho = Integer.toUnsignedLong(b.getInt(16));
        long alto = Integer.toUnsignedLong(b.getInt(20));
        int tipoColor = datos[25] & 0xFF;
        // Example: a 600 × 200 PNG fails here (600 > 576) and is resized; a 500 × 240 PNG passes.
        if (ancho < 1 || alto < 1 || ancho > ANCHO_MAXIMO || alto > ALTO_MAXIMO) {
            return false;
        }
        // Color types 4 and 6 carry alpha, and other values are rejected, so such images are
        // always redrawn on white.
        return (tipoColor == 0 || tipoColor == 2 || tipoColor == 3)
                && idatSinTransparencia(datos);
    }

    private static boolean idatSinTransparencia(byte[] datos) {
        // Each chunk is a 4-byte length, a 4-byte type, its data and a 4-byte CRC, hence the step
        // of 12 plus the length.
        int pos = 8;
        while (pos + 8 <= datos.length) {
            long largo = Integer.toUnsignedLong(ByteBuffer.wrap(datos, pos, 4).getInt());
            if (esTipo(datos, pos + 4, "tRNS")) return false;
            if (esTipo(datos, pos + 4, "IDAT")) return true;
            long siguiente = pos + 12L + largo;
            // A length running past the array, or chunks ending before any IDAT, count as not
            // ready and send the bytes to redimensionar.
            if (siguiente > datos.length) return false;
            pos = (int) siguiente;
        }
        return false;
    }

    private static boolean esTipo(byte[] datos, int pos, String tipo) {
        return pos + 4 <= datos.length && new String(datos, pos, 4, StandardCharsets.US_ASCII).equals(tipo);
    }

    private static byte[] redimensionar(byte[] original) {
        BufferedImage imagen;
        try {
            // leer returns null when no reader knows the format; exceptions are folded into the
            // same null so all cases give one message.
            imagen = leer(original);
        } catch (IOException | RuntimeException e) {
            imagen = null;
        }
        if (imagen == null) throw invalido("El archivo no es una imagen PNG o JPG.");
        // The scale is capped at 1 so small images are never enlarged. Example: a decoded 1152 × 300 gives
        // min(0.5, 0.8) = 0.5, so the result is 576 × 150.
        double escala = Math.min(1d, Math.min(
                ANCHO_MAXIMO / (double) imagen.getWidth(),
                ALTO_MAXIMO / (double) imagen.getHeight()));
        // Rounding can give 0 for very thin images; Math.max keeps each side at least 1 px.
        int ancho = Math.max(1, (int) Math.round(imagen.getWidth() * escala));
        int alto = Math.max(1, (int) Math.round(imagen.getHeight() * escala));
        // TYPE_INT_RGB has no alpha, and the white fill before drawing makes transparent source
        // pixels come out white.
        BufferedImage destino = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = destino.createGraphics();
        try {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, ancho, alto);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_QUALITY);
            g.drawImage(imagen, 0, 0, ancho, alto, null);
        } finally {
            g.dispose();
        }
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        try {
            ImageIO.write(destino, "png", salida);
        } catch (IOException e) {
            throw invalido("No se pudo procesar la imagen.");
        }
        return salida.toByteArray();
    }

    /** Decodifica la imagen submuestreando desde la cabecera para no pasar de unas dos veces
     *  el marco del logo; null si ningún lector conoce el formato. */
    private static BufferedImage leer(byte[] original) throws IOException {
        try (ImageInputStream entrada = ImageIO.createImageInputStream(new ByteArrayInputStream(original))) {
            Iterator<ImageReader> lectores = ImageIO.getImageReaders(entrada);
            if (!lectores.hasNext()) return null;
            ImageReader lector = lectores.next();
            try {
                lector.setInput(entrada, true, true);
                int paso = (int) Math.max(1, Math.floor(Math.max(
                        lector.getWidth(0) / (double) ANCHO_MAXIMO,
                        lector.getHeight(0) / (double) ALTO_MAXIMO)));
                ImageReadParam parametros = lector.getDefaultReadParam();
                parametros.setSourceSubsampling(paso, paso, 0, 0);
                return lector.read(0, parametros);
            } finally {
                lector.dispose();
            }
        }
    }

    private static SolicitudInvalidaException invalido(String mensaje) {
        return new SolicitudInvalidaException(CodigoError.LOGO_INVALIDO, mensaje);
    }
}
