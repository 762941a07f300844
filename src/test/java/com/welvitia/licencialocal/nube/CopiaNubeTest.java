package com.welvitia.licencialocal.nube;

import static org.assertj.core.api.Assertions.assertThat;

import com.welvitia.PruebaIntegracion;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** J41: la API de copias en la nube y la firma de sus URLs. */
class CopiaNubeTest extends PruebaIntegracion {

    @Test
    void estadoRechazaUnaLlaveInventadaSinClavePublica() {
        Respuesta r = post("/api/v1/copias-nube/estado", null, Map.of("llave", "WELVITIA-LOCAL-1.abc.def"));
        assertThat(r.estado()).isEqualTo(422);
        assertThat(r.codigo()).isEqualTo("COPIA_NUBE_NO_DISPONIBLE");

        // El nombre de la copia automática que escribe la edición LOCAL pasa la validación.
        Respuesta subida = post("/api/v1/copias-nube/subida", null, Map.of(
                "llave", "x", "nombre", "WelviTia-copia-2025-01-31-auto.welvitia", "bytes", 10));
        assertThat(subida.codigo()).isEqualTo("COPIA_NUBE_NO_DISPONIBLE");
        Respuesta otroNombre = post("/api/v1/copias-nube/subida", null, Map.of(
                "llave", "x", "nombre", "copia.zip", "bytes", 10));
        assertThat(otroNombre.codigo()).isEqualTo("VALIDACION");
    }

    /** Ejemplo publicado de AWS (S3, Signature V4 por consulta): GET examplebucket/test.txt. */
    @Test
    void firmaElEjemploPublicadoDeAws() {
        FirmaUrlS3 firma = new FirmaUrlS3("AKIAIOSFODNN7EXAMPLE",
                "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY", "us-east-1");
        URI url = firma.firmar("GET", URI.create("https://examplebucket.s3.amazonaws.com/"), "/test.txt",
                Map.of(), Instant.parse("2013-05-24T00:00:00Z"), Duration.ofSeconds(86400));
        assertThat(url.toString()).isEqualTo("https://examplebucket.s3.amazonaws.com/test.txt"
                + "?X-Amz-Algorithm=AWS4-HMAC-SHA256"
                + "&X-Amz-Credential=AKIAIOSFODNN7EXAMPLE%2F20130524%2Fus-east-1%2Fs3%2Faws4_request"
                + "&X-Amz-Date=20130524T000000Z&X-Amz-Expires=86400&X-Amz-SignedHeaders=host"
                + "&X-Amz-Signature=aeeed9bbccd4d02ee5c0109b86d86835f995330da4c265957d157751f604d404");
    }
}
