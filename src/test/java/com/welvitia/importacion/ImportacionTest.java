/*
 * Exports a licensed business with three clients, edits clients.csv as text and imports it back.
 * The preview counts one new row, two omitted and one error. The import then creates only the new
 * client, and a file with a different header is rejected.
 */
package com.welvitia.importacion;

import static org.assertj.core.api.Assertions.assertThat;

import com.welvitia.PruebaIntegracion;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;

/** J33: importación sencilla desde el CSV exportado. */
class ImportacionTest extends PruebaIntegracion {

    /**
     * Returns one zip entry decoded as UTF-8 and fails the test when the entry is absent.
     */
    private static String entrada(byte[] zip, String nombre) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.getName().equals(nombre)) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        throw new AssertionError("Sin " + nombre);
    }

    @Test
    void j33_elClientesCsvEditadoTraeUnoNuevoLosDemasOmitidosYUnoConError() throws Exception {
        Usuario dueno = licenciado(nuevoDueno());
        // Ana's surname contains the separator, so the export must quote it.
        for (String[] c : new String[][] {{"Ana", "Díaz; Ruiz", "3101112233"}, {"Luis", "Mora", "3102223344"},
                {"Eva", "Gil", "3103334455"}}) {
            post("/api/v1/clientes", dueno.token(), Map.of("nombre", c[0], "apellido", c[1], "telefono", c[2]),
                    "Idempotency-Key", UUID.randomUUID().toString());
        }
        String csv = entrada(exportarZip(dueno), "clientes.csv");
        assertThat(csv).startsWith("\uFEFFid;nombre;").contains("\"Díaz; Ruiz\"");
        // Replacing ";Luis;" with ";;" blanks that client's name; the appended row starts with an
        // empty id, has a surname with doubled quotes and ends with CRLF like the export.
        String editado = csv.replace(";Luis;", ";;") + ";Juan;\"Paz \"\"Toño\"\"\";3104445566;;no\r\n";
        String ruta = "/api/v1/negocio/importacion/CLIENTES";

        JsonNode vista = post(ruta + "/vista-previa", dueno.token(), Map.of("contenido", editado)).json();
        assertThat(vista.path("nuevos").asLong()).isEqualTo(1);
        assertThat(vista.path("omitidos").asLong()).isEqualTo(2);
        assertThat(vista.path("errores").asLong()).isEqualTo(1);
        JsonNode ultima = vista.path("filas").get(3);
        assertThat(ultima.path("estado").asString()).isEqualTo("NUEVO");
        assertThat(ultima.path("linea").asInt()).isEqualTo(5);
        assertThat(ultima.path("resumen").asString()).isEqualTo("Juan Paz \"Toño\" · 3104445566");

        JsonNode hecha = post(ruta, dueno.token(), Map.of("contenido", editado)).json();
        assertThat(hecha.path("importados").asLong()).isEqualTo(1);
        assertThat(hecha.path("omitidos").asLong()).isEqualTo(2);
        // The new client can be found by its phone.
        assertThat(get("/api/v1/clientes?buscar=3104445566", dueno.token()).json().path("totalElementos").asLong())
                .isEqualTo(1);
        // A file whose header differs from the exported one is refused as invalid.
        assertThat(post(ruta, dueno.token(), Map.of("contenido", "nombre;apellido\r\nAna;Gil\r\n")).codigo())
                .isEqualTo("IMPORTACION_ARCHIVO_INVALIDO");
    }
}
