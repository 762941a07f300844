/*
 * AWS Signature Version 4 presigned URLs (query-string authentication) for an S3-compatible store.
 * Only the host header is signed and the payload is UNSIGNED-PAYLOAD, so the holder of the URL can
 * send a plain PUT or GET with no extra headers. The URL is built as text, already encoded once,
 * so java.net.URI does not encode it again.
 */
package com.welvitia.licencialocal.nube;

import com.welvitia.security.token.TokenAleatorio;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Firma URLs de S3 (SigV4, servicio {@code s3}) que valen por un tiempo dado.
 */
public class FirmaUrlS3 {

    private static final String ALGORITMO = "AWS4-HMAC-SHA256";
    private static final DateTimeFormatter FECHA_HORA =
            DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);

    private final String accessKey;
    private final String secretKey;
    private final String region;

    public FirmaUrlS3(String accessKey, String secretKey, String region) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.region = region;
    }

    /**
     * URL firmada para {@code metodo} sobre {@code ruta} (sin codificar, empieza por "/") en el
     * host de {@code endpoint}, con los {@code parametros} de consulta, válida desde {@code ahora}
     * por {@code vigencia}.
     */
    public URI firmar(String metodo, URI endpoint, String ruta, Map<String, String> parametros,
                      Instant ahora, Duration vigencia) {
        String fechaHora = FECHA_HORA.format(ahora);
        String fecha = fechaHora.substring(0, 8);
        String alcance = fecha + "/" + region + "/s3/aws4_request";
        // The default port is left out of the host, as clients leave it out of the Host header.
        int puerto = endpoint.getPort();
        boolean puertoPorDefecto = puerto == -1
                || ("https".equalsIgnoreCase(endpoint.getScheme()) && puerto == 443)
                || ("http".equalsIgnoreCase(endpoint.getScheme()) && puerto == 80);
        String host = endpoint.getHost() + (puertoPorDefecto ? "" : ":" + puerto);

        Map<String, String> consulta = new TreeMap<>(parametros);
        consulta.put("X-Amz-Algorithm", ALGORITMO);
        consulta.put("X-Amz-Credential", accessKey + "/" + alcance);
        consulta.put("X-Amz-Date", fechaHora);
        consulta.put("X-Amz-Expires", Long.toString(vigencia.toSeconds()));
        consulta.put("X-Amz-SignedHeaders", "host");
        // Sorted by encoded name; the names used here encode to themselves, so the order holds.
        String consultaCanonica = consulta.entrySet().stream()
                .map(e -> codificar(e.getKey(), true) + "=" + codificar(e.getValue(), true))
                .collect(Collectors.joining("&"));
        String rutaCanonica = codificar(ruta.isEmpty() ? "/" : ruta, false);

        String pedidoCanonico = metodo + "\n" + rutaCanonica + "\n" + consultaCanonica + "\n"
                + "host:" + host + "\n\n" + "host\n" + "UNSIGNED-PAYLOAD";
        String aFirmar = ALGORITMO + "\n" + fechaHora + "\n" + alcance + "\n"
                + TokenAleatorio.hash(pedidoCanonico);

        byte[] llave = hmac(("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8), fecha);
        llave = hmac(llave, region);
        llave = hmac(llave, "s3");
        llave = hmac(llave, "aws4_request");
        String firma = HexFormat.of().formatHex(hmac(llave, aFirmar));

        return URI.create(endpoint.getScheme() + "://" + host + rutaCanonica + "?"
                + consultaCanonica + "&X-Amz-Signature=" + firma);
    }

    /** RFC 3986: solo A-Z a-z 0-9 - _ . ~ quedan igual; "/" también, fuera de la consulta. */
    private static String codificar(String texto, boolean enConsulta) {
        StringBuilder sb = new StringBuilder();
        for (byte b : texto.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~' || (c == '/' && !enConsulta)) {
                sb.append(c);
            } else {
                sb.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        return sb.toString();
    }

    private static byte[] hmac(byte[] llave, String texto) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(llave, "HmacSHA256"));
            return mac.doFinal(texto.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
