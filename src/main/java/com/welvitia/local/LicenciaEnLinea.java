/*
 * Posts the installed key as JSON to the cloud's licence endpoints and turns every failure into
 * ReglaNegocioException. vigencia parses a 2xx body into VigenciaResponse, while liberar ignores
 * the body. Both go through pedir, which builds the URL from the configured base and sends with a
 * fifteen-second request timeout. pedir maps non-2xx replies, I/O errors and interruption to an
 * error code and the caller's message.
 */
package com.welvitia.local;

import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.ReglaNegocioException;
import com.welvitia.licencialocal.dto.LicenciaLocalDtos;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.springframework.aot.hint.annotation.RegisterReflectionForBinding;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * Las consultas de la licencia local a la nube: vigencia y liberación. Si la
 * nube no contesta bien, se lanza {@link ReglaNegocioException} con el código
 * y el detalle que mande la nube o, a falta de ellos, con el mensaje
 * sinInternet.
 */
@Component
@ConditionalOnProperty(name = "welvitia.edicion", havingValue = "LOCAL")
@RegisterReflectionForBinding({LicenciaLocalDtos.LlaveLocalRequest.class,
        LicenciaLocalDtos.VigenciaResponse.class})
public class LicenciaEnLinea {

    // Limit for each whole request; connecting alone is capped separately at ten seconds by the
    // client.
    private static final Duration ESPERA = Duration.ofSeconds(15);

    private final ObjectMapper json;
    private final URI api;
    // One client shared by all calls; the NORMAL policy follows redirects except from HTTPS to
    // HTTP.
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL).build();

    public LicenciaEnLinea(ObjectMapper json,
                           @Value("${welvitia.local.nube-url:https://api.licencias-nube.example}") String api) {
        this.json = json;
        // The trailing slash matters because URI.resolve replaces the last path segment: a base
        // path /nube without it would resolve to /api/v1/... instead of /nube/api/v1/....
        this.api = URI.create(api.endsWith("/") ? api : api + "/");
    }

    public LicenciaLocalDtos.VigenciaResponse vigencia(String llave, String sinInternet) {
        return json.readValue(pedir("vigencia", llave, sinInternet), LicenciaLocalDtos.VigenciaResponse.class);
    }

    public void liberar(String llave, String sinInternet) {
        pedir("liberacion", llave, sinInternet);
    }

    private String pedir(String ruta, String llave, String sinInternet) {
        try {
            HttpResponse<String> r = http.send(HttpRequest.newBuilder(api.resolve("api/v1/licencia-local/" + ruta))
                            .timeout(ESPERA)
                            .header("Content-Type", MediaType.APPLICATION_JSON_VALUE)
                            .header("Accept", MediaType.APPLICATION_JSON_VALUE)
                            .POST(HttpRequest.BodyPublishers.ofByteArray(
                                    json.writeValueAsBytes(new LicenciaLocalDtos.LlaveLocalRequest(llave))))
                            .build(),
                    HttpResponse.BodyHandlers.ofString());
            // Integer division groups statuses by hundreds: 200 and 204 give 2 and pass, while 404
            // gives 4 and fails.
            if (r.statusCode() / 100 != 2) {
                CodigoError codigo = CodigoError.LICENCIA_SIN_INTERNET;
                String mensaje = sinInternet;
                try {
                    JsonNode error = json.readTree(r.body());
                    if (error.hasNonNull("code")) {
                        // An unknown code makes valueOf throw before any assignment, so both
                        // defaults stay. detail replaces the message only after a code was
                        // recognised.
                        codigo = CodigoError.valueOf(error.get("code").asString());
                        mensaje = error.hasNonNull("detail") ? error.get("detail").asString() : mensaje;
                    }
                } catch (RuntimeException sinCodigo) {
                    // Respuesta sin un código reconocible: queda el error por defecto.
                }
                throw new ReglaNegocioException(codigo, mensaje);
            }
            return r.body();
        } catch (IOException e) {
            // Connection failures and timeouts, since HttpTimeoutException is an IOException, all
            // become LICENCIA_SIN_INTERNET with the caller's message.
            throw new ReglaNegocioException(CodigoError.LICENCIA_SIN_INTERNET, sinInternet);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // Restores the interrupt flag before reporting the same offline error.
            throw new ReglaNegocioException(CodigoError.LICENCIA_SIN_INTERNET, sinInternet);
        }
    }
}
