/*
 * Checks the full import of an exported zip. subir builds a multipart/form-data body by hand and
 * posts it with java.net.http, while conUnByteCambiado rewrites a zip with one bit flipped in a
 * single entry. The first test exports one business, previews and imports it into an empty one in
 * VACIO mode and compares the order fields. It then sees a repeat import refused with 409 and a
 * tampered zip rejected with 400. The second test imports a business's own export back in COMBINAR
 * mode, where clients, garment types and materials match existing ones and the material quantity
 * ends up summed.
 */
package com.welvitia.importacioncompleta;

import static org.assertj.core.api.Assertions.assertThat;

import com.welvitia.PruebaIntegracion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;

/** J32: importación completa del .zip exportado. */
class ImportacionCompletaTest extends PruebaIntegracion {

    /** Sube el zip (multipart) a la vista previa o a la importación; campos = nombre, valor... */
    private Respuesta subir(String ruta, Usuario u, byte[] zip, String... campos) throws Exception {
        // A random UUID serves as the multipart boundary, so it is unlikely to occur inside the
        // body.
        String limite = UUID.randomUUID().toString();
        ByteArrayOutputStream cuerpo = new ByteArrayOutputStream();
        // campos holds name/value pairs; an odd count would read past the end of the array and
        // throw.
        for (int i = 0; i < campos.length; i += 2) {
            cuerpo.writeBytes(("--" + limite + "\r\nContent-Disposition: form-data; name=\"" + campos[i]
                    + "\"\r\n\r\n" + campos[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // The zip goes last as the archivo part, with a filename and the application/zip type.
        cuerpo.writeBytes(("--" + limite + "\r\nContent-Disposition: form-data; name=\"archivo\"; filename=\"n.zip\"\r\n"
                + "Content-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        cuerpo.writeBytes(zip);
        // The final delimiter is the boundary followed by two dashes.
        cuerpo.writeBytes(("\r\n--" + limite + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // A new HttpClient is used per call; the body is read as a string and parsed into the JSON
        // held by Respuesta.
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://localhost:" + puerto + "/api/v1/negocio/importacion-completa" + ruta))
                .header("Authorization", "Bearer " + u.token())
                .header("Content-Type", "multipart/form-data; boundary=" + limite)
                .POST(HttpRequest.BodyPublishers.ofByteArray(cuerpo.toByteArray())).build(),
                HttpResponse.BodyHandlers.ofString());
        return new Respuesta(r.statusCode(), json.readTree(r.body()), r);
    }

    /** El mismo zip con un byte cambiado dentro de una entrada (el manifiesto queda igual). */
    private static byte[] conUnByteCambiado(byte[] zip, String entrada) throws Exception {
        // Copies every entry into a fresh zip while the manifest stays unchanged, so only the
        // chosen entry's bytes stop matching it.
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
             ZipOutputStream out = new ZipOutputStream(salida)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] datos = in.readAllBytes();
                if (e.getName().equals(entrada)) {
                    // XOR with 1 flips the lowest bit of the middle byte, index 5 for a 10-byte
                    // entry; the entry must not be empty, or index 0 is out of range.
                    datos[datos.length / 2] ^= 1;
                }
                // The new ZipEntry copies only the name, so size and CRC are computed again when
                // the entry is written.
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(datos);
            }
        }
        return salida.toByteArray();
    }

    /**
     * Fails unless the listing holds exactly one order, then returns that order.
     */
    private static JsonNode pedidoUnico(JsonNode lista) {
        assertThat(lista.path("totalElementos").asLong()).isEqualTo(1);
        return lista.path("contenido").get(0);
    }

    @Test
    void j32_elZipExportadoSeImportaEnUnNegocioVacioUnaSolaVez() throws Exception {
        Usuario origen = licenciado(nuevoDueno());
        conMovimientos(origen, "3002223344");
        byte[] zip = exportarZip(origen);

        Usuario destino = licenciado(nuevoDueno());
        // The mode is sent in lower case here and in upper case on import, and both are accepted.
        JsonNode vista = subir("/vista-previa", destino, zip, "modo", "vacio").json();
        assertThat(vista.path("permitido").asBoolean()).isTrue();
        assertThat(vista.path("conteos").path("pedidos").path("nuevos").asLong()).isEqualTo(1);
        // yaImportado is null because nothing has been imported into this business yet.
        assertThat(vista.path("yaImportado").isNull()).isTrue();

        Respuesta hecha = subir("", destino, zip, "modo", "VACIO", "confirmacion", CONTRASENA);
        assertThat(hecha.estado()).isEqualTo(200);
        JsonNode antes = pedidoUnico(get("/api/v1/pedidos", origen.token()).json());
        JsonNode despues = pedidoUnico(get("/api/v1/pedidos", destino.token()).json());
        // Number, total, amount paid, balance and delivery date must arrive unchanged.
        for (String campo : new String[] {"numero", "total", "abonado", "saldo", "fechaEntrega"}) {
            assertThat(despues.path(campo)).as(campo).isEqualTo(antes.path(campo));
        }
        assertThat(get("/api/v1/gastos", destino.token()).json().path("totalElementos").asLong()).isEqualTo(1);

        // Even in COMBINAR mode, the same zip can't be imported twice into this business.
        Respuesta repetida = subir("", destino, zip, "modo", "COMBINAR", "confirmacion", CONTRASENA);
        assertThat(repetida.estado()).isEqualTo(409);
        assertThat(repetida.codigo()).isEqualTo("IMPORTACION_YA_HECHA");

        // One changed byte in pedidos.jsonl, with the manifest untouched, is already rejected at
        // preview with IMPORTACION_ARCHIVO_INVALIDO.
        Respuesta alterada = subir("/vista-previa", destino, conUnByteCambiado(zip, "welvitia/pedidos.jsonl"),
                "modo", "COMBINAR");
        assertThat(alterada.estado()).isEqualTo(400);
        assertThat(alterada.codigo()).isEqualTo("IMPORTACION_ARCHIVO_INVALIDO");
    }

    @Test
    void combinarEmparejaPorTelefonoYNombreYSumaElInventario() throws Exception {
        Usuario dueno = licenciado(nuevoDueno());
        conMovimientos(dueno, "3003334455");
        byte[] zip = exportarZip(dueno);

        // This business already has data, so VACIO is not permitted.
        assertThat(subir("/vista-previa", dueno, zip, "modo", "VACIO").json().path("permitido").asBoolean()).isFalse();
        JsonNode vista = subir("/vista-previa", dueno, zip, "modo", "COMBINAR").json();
        JsonNode conteos = vista.path("conteos");
        assertThat(conteos.path("clientes").path("existentes").asLong()).isEqualTo(1);
        assertThat(conteos.path("tiposPrenda").path("existentes").asLong()).isEqualTo(1);
        assertThat(conteos.path("materiales").path("existentes").asLong()).isEqualTo(1);
        assertThat(conteos.path("pedidos").path("nuevos").asLong()).isEqualTo(1);
        // The business already holds one order, and pedidosDesde reports 2.
        assertThat(vista.path("pedidosDesde").asLong()).isEqualTo(2);

        assertThat(subir("", dueno, zip, "modo", "COMBINAR", "confirmacion", CONTRASENA).estado()).isEqualTo(200);
        JsonNode pedidos = get("/api/v1/pedidos?sort=numero,asc", dueno.token()).json();
        assertThat(pedidos.path("totalElementos").asLong()).isEqualTo(2);
        // The matched client is not duplicated.
        assertThat(get("/api/v1/clientes", dueno.token()).json().path("totalElementos").asLong()).isEqualTo(1);
        JsonNode materiales = get("/api/v1/materiales", dueno.token()).json().path("contenido");
        assertThat(materiales.size()).isEqualTo(1);
        // The single material stays a single row with quantity 20 after merging.
        assertThat(materiales.get(0).path("cantidad").decimalValue()).isEqualByComparingTo("20");
    }
}
