/*
 * Checks the business export. It requires a plan and then the correct password, and it returns a
 * zip whose entries start with LEEME.txt and negocio.csv and end with welvitia/manifiesto.json.
 * CSV files begin with a byte-order mark and use semicolons. The manifest lists each data file
 * with a SHA-256 digest, which must match that entry's bytes, and a record count, which is one per
 * file after a single set of movements. An immediate second export is refused with 429.
 */
package com.welvitia.exportacion;

import static org.assertj.core.api.Assertions.assertThat;

import com.welvitia.PruebaIntegracion;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;

/** J31: exportar el negocio. */
class ExportacionTest extends PruebaIntegracion {

    /** Las entradas de un zip, en orden. */
    static Map<String, byte[]> entradas(byte[] zip) throws Exception {
        // LinkedHashMap keeps the zip's entry order, so the test can check which entries come
        // first and last.
        Map<String, byte[]> entradas = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // readAllBytes reads only the current entry, up to the start of the next one.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entradas.put(e.getName(), in.readAllBytes());
            }
        }
        return entradas;
    }

    @Test
    void j31_elZipTraeLosCsvYUnManifiestoConConteosYHuellas() throws Exception {
        Usuario dueno = nuevoDueno();
        conMovimientos(dueno, "3001112233");
        Map<String, String> confirmacion = Map.of("confirmacion", CONTRASENA);
        // Before licenciado, export is refused as plan-only even with the right password.
        assertThat(post("/api/v1/negocio/exportacion", dueno.token(), confirmacion).codigo()).isEqualTo("SOLO_CON_PLAN");
        licenciado(dueno);
        // Once licensed, a wrong password gives CONFIRMACION_INCORRECTA.
        assertThat(post("/api/v1/negocio/exportacion", dueno.token(), Map.of("confirmacion", "otra-clave9")).codigo())
                .isEqualTo("CONFIRMACION_INCORRECTA");

        Map<String, byte[]> zip = entradas(exportarZip(dueno));
        assertThat(zip.keySet()).startsWith("LEEME.txt", "negocio.csv").endsWith("welvitia/manifiesto.json");
        String pedidos = new String(zip.get("pedidos.csv"), StandardCharsets.UTF_8);
        // The row for order #1 holds three consecutive amounts where 40000 minus 15000 equals
        // 25000.
        assertThat(pedidos).startsWith("\uFEFFnumero;recibido;").contains("#1;").contains(";40000;15000;25000;");

        JsonNode manifiesto = json.readTree(zip.get("welvitia/manifiesto.json"));
        assertThat(manifiesto.path("formato").asInt()).isEqualTo(1);
        assertThat(manifiesto.path("esquema").asString()).isNotBlank();
        Map<String, Long> registros = new LinkedHashMap<>();
        // Each file named in the manifest is looked up in the zip and hashed; HexFormat.of() gives
        // lowercase hex, so the manifest digest must be lowercase too.
        for (JsonNode archivo : manifiesto.path("archivos")) {
            byte[] datos = zip.get(archivo.path("nombre").asString());
            assertThat(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(datos)))
                    .isEqualTo(archivo.path("sha256").asString());
            registros.put(archivo.path("nombre").asString(), archivo.path("registros").asLong());
        }
        assertThat(registros).containsEntry("welvitia/pedidos.jsonl", 1L).containsEntry("welvitia/abonos.jsonl", 1L)
                .containsEntry("welvitia/gastos.jsonl", 1L).containsEntry("welvitia/materiales.jsonl", 1L)
                .containsEntry("welvitia/prendas.jsonl", 1L);

        // A second export right after the first hits the rate limit.
        Respuesta otraVez = post("/api/v1/negocio/exportacion", dueno.token(), confirmacion);
        assertThat(otraVez.estado()).isEqualTo(429);
        assertThat(otraVez.codigo()).isEqualTo("DEMASIADAS_SOLICITUDES");
    }
}
