/*
 * Works against an S3-compatible R2 bucket only through presigned URLs. Every operation first
 * builds a signed URL with FirmaUrlS3. Upload and download URLs go back to the caller unused,
 * while listing and deletion send theirs through the JDK HttpClient. If any of the four properties
 * is blank, the signer stays null, configurado() reports false and every operation throws
 * IllegalStateException. HTTP and I/O failures also surface as IllegalStateException.
 */
package com.welvitia.licencialocal.nube;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Cliente de Cloudflare R2: firma las URLs de subida y bajada de las copias,
 * las lista y las borra.
 */
@Component
public class AlmacenR2 implements AlmacenCopiasNube {

    /** Cuánto vale una URL firmada. */
    static final Duration VIGENCIA = Duration.ofHours(1);

    /**
     * Timeout for each request, applied in enviar; it is separate from the client's 10-second
     * connect timeout.
     */
    private static final Duration ESPERA = Duration.ofSeconds(20);
    /**
     * Captures each object entry of the XML list reply. The lazy .*? stops at the first closing
     * tag, and DOTALL lets an entry span several lines.
     */
    private static final Pattern CONTENIDO =
            Pattern.compile("<Contents>(.*?)</Contents>", Pattern.DOTALL);

    private final String bucket;
    private final URI endpoint;
    private final FirmaUrlS3 firma;
    private final HttpClient http =
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    public AlmacenR2(@Value("${welvitia.copias-nube.bucket:}") String bucket,
                     @Value("${welvitia.copias-nube.endpoint:}") String endpoint,
                     @Value("${welvitia.copias-nube.access-key:}") String accessKey,
                     @Value("${welvitia.copias-nube.secret-key:}") String secretKey) {
        // All four values are needed; a partial configuration counts as none.
        boolean completo = !bucket.isBlank() && !endpoint.isBlank()
                && !accessKey.isBlank() && !secretKey.isBlank();
        this.bucket = bucket.trim();
        // El endpoint se queda en la raíz; el bucket va en la ruta.
        this.endpoint = completo ? URI.create(endpoint.trim()).resolve("/") : null;
        this.firma = completo
                ? new FirmaUrlS3(accessKey.trim(), secretKey.trim(), "auto") : null;
    }

    @Override
    public boolean configurado() {
        return firma != null;
    }

    @Override
    public URI urlSubida(String clave) {
        return firmar("PUT", clave, Map.of());
    }

    @Override
    public URI urlDescarga(String clave) {
        return firmar("GET", clave, Map.of());
    }

    @Override
    public List<Objeto> listar(String prefijo) {
        // list-type=2 asks for the version 2 listing. The empty key makes firmar sign just
        // /bucket, with the prefix carried as a query parameter.
        URI url = firmar("GET", "", Map.of("list-type", "2", "prefix", prefijo));
        String xml = enviar(HttpRequest.newBuilder(url).GET(), "listar");
        List<Objeto> objetos = new ArrayList<>();
        Matcher m = CONTENIDO.matcher(xml);
        // Each entry yields Key, LastModified parsed as an ISO-8601 instant, and Size. A missing
        // tag or an unparsable date throws and ends the listing.
        while (m.find()) {
            String c = m.group(1);
            objetos.add(new Objeto(
                    desescapar(etiqueta(c, "Key")),
                    Instant.parse(etiqueta(c, "LastModified")),
                    Long.parseLong(etiqueta(c, "Size"))));
        }
        return objetos;
    }

    @Override
    public void borrar(String clave) {
        enviar(HttpRequest.newBuilder(firmar("DELETE", clave, Map.of())).DELETE(), "borrar");
    }

    private URI firmar(String metodo, String clave, Map<String, String> parametros) {
        if (!configurado()) {
            throw new IllegalStateException("Faltan las variables WELVITIA_COPIAS_R2_*.");
        }
        // Path-style addressing: key a/b in bucket x gives /x/a/b, and an empty key gives /x.
        String ruta = "/" + bucket + (clave.isEmpty() ? "" : "/" + clave);
        return firma.firmar(metodo, endpoint, ruta, parametros, Instant.now(), VIGENCIA);
    }

    private String enviar(HttpRequest.Builder pedido, String que) {
        try {
            HttpResponse<String> r = http.send(pedido.timeout(ESPERA).build(),
                    HttpResponse.BodyHandlers.ofString());
            // Any status outside 200 to 299 is an error; for example 404 gives 404 / 100 = 4.
            if (r.statusCode() / 100 != 2) {
                throw new IllegalStateException("R2 respondió " + r.statusCode() + " al " + que + ".");
            }
            return r.body();
        } catch (IOException e) {
            throw new IllegalStateException("No se pudo " + que + " en R2.", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting the exception, so code further up can
            // still see the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Se interrumpió al " + que + " en R2.", e);
        }
    }

    /** Contenido de una etiqueta, sin la fidelidad de un parser y sin necesitarla. */
    private static String etiqueta(String xml, String nombre) {
        // Uses the first opening tag and the first closing tag of that name within one entry.
        int i = xml.indexOf("<" + nombre + ">");
        int f = xml.indexOf("</" + nombre + ">");
        if (i < 0 || f < i) {
            throw new IllegalStateException("Respuesta de R2 sin " + nombre + ".");
        }
        // Skips the opening tag: for Key that is 3 + 2 = 5 characters, the length of <Key>.
        return xml.substring(i + nombre.length() + 2, f);
    }

    /** R2 escapa la clave al listar; esto la devuelve a su forma original. */
    private static String desescapar(String s) {
        // &amp; is replaced last, so an escaped sequence such as &amp;lt; becomes &lt; and not <.
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }
}
