/*
 * Runs the abbreviation lifecycle for one new owner over HTTP. It creates an entry, rejects a
 * duplicate key and a malformed one, and updates under If-Match with the version from the create
 * response. Then it lists and deletes, checking the list size before and after.
 */
package com.welvitia.abreviaturas;

import static org.assertj.core.api.Assertions.assertThat;

import com.welvitia.PruebaIntegracion;

import java.util.Map;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;

/** J19: abreviaturas. */
class AbreviaturasTest extends PruebaIntegracion {

    @Test
    void j19_crearListarEditarEliminar() {
        Usuario dueno = nuevoDueno();
        JsonNode creada = post("/api/v1/abreviaturas", dueno.token(), Map.of("clave", "bol", "valor", "bolsillo")).json();
        String id = creada.path("id").asString();
        // "BOL" clashes with the existing "bol", so key uniqueness ignores case.
        assertThat(post("/api/v1/abreviaturas", dueno.token(), Map.of("clave", "BOL", "valor", "otro")).codigo())
                .isEqualTo("ABREVIATURA_DUPLICADA");
        // A key containing a space is refused with VALIDACION.
        assertThat(post("/api/v1/abreviaturas", dueno.token(), Map.of("clave", "b o", "valor", "x")).codigo())
                .isEqualTo("VALIDACION");
        // If-Match carries the version returned at creation; the response shows the new value.
        assertThat(llamar("PUT", "/api/v1/abreviaturas/" + id, dueno.token(), Map.of("clave", "bol", "valor", "bolsillos"),
                "If-Match", creada.path("version").asString()).json().path("valor").asString()).isEqualTo("bolsillos");
        assertThat(get("/api/v1/abreviaturas", dueno.token()).json().size()).isEqualTo(1);
        // Deletion answers 204 with no body, and the next list is empty.
        assertThat(llamar("DELETE", "/api/v1/abreviaturas/" + id, dueno.token(), null).estado()).isEqualTo(204);
        assertThat(get("/api/v1/abreviaturas", dueno.token()).json().size()).isZero();
    }
}
