/*
 * Walks the client API for one owner. A create with an Idempotency-Key turns the key into the
 * client id, and a resend returns that client. Further cases cover blank names and repeated
 * phones, accent-free and phone-prefix search, suggestions and lookup by phone, and update under
 * If-Match. Deletion is refused while an order is unpaid.
 */
package com.welvitia.clientes;

import static org.assertj.core.api.Assertions.assertThat;

import com.welvitia.PruebaIntegracion;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;

/** J17: clientes. */
class ClientesTest extends PruebaIntegracion {

  @Test
  void j17_crearBuscarEditarYEliminar() {
    Usuario dueno = nuevoDueno();
    String clave = UUID.randomUUID().toString();
    Map<String, String> ana = Map.of("nombre", "Ana María", "apellido", "Muñoz", "telefono", "3104445566");
    Respuesta creada = post("/api/v1/clientes", dueno.token(), ana, "Idempotency-Key", clave);
    assertThat(creada.estado()).isEqualTo(201);
    // The client's id is the Idempotency-Key value itself, which lets the later searches and the
    // order refer to Ana by clave.
    assertThat(creada.json().path("id").asString()).isEqualTo(clave);
    // Reenvío con la misma clave: el mismo cliente, no un teléfono en uso.
    assertThat(post("/api/v1/clientes", dueno.token(), ana, "Idempotency-Key", clave).json().path("id").asString())
        .isEqualTo(clave);
    // This client is created without a key, and its empty surname is accepted.
    String luis = post("/api/v1/clientes", dueno.token(),
        Map.of("nombre", "Luis", "apellido", "", "telefono", "3209998877")).json().path("id").asString();
    // A name of only a space fails validation.
    assertThat(post("/api/v1/clientes", dueno.token(), Map.of("nombre", " ", "apellido", "", "telefono", "3001112233"))
        .codigo()).isEqualTo("VALIDACION");
    // Reusing Ana's phone under another name gives TELEFONO_EN_USO.
    assertThat(post("/api/v1/clientes", dueno.token(), Map.of("nombre", "Otra", "apellido", "", "telefono", "3104445566"))
        .codigo()).isEqualTo("TELEFONO_EN_USO");

    // Búsqueda sin tildes (nombre, apellido, nombre completo) y por prefijo de teléfono.
    for (String buscar : List.of("munoz", "MARIA", "ana maria munoz", "31044")) {
      // Spaces are sent as %20 because URI.create in llamar rejects raw spaces.
      JsonNode pagina = get("/api/v1/clientes?buscar=" + buscar.replace(" ", "%20"), dueno.token()).json();
      // as(buscar) labels a failure with the search term that broke.
      assertThat(pagina.path("totalElementos").asLong()).as(buscar).isEqualTo(1);
      assertThat(pagina.path("contenido").get(0).path("id").asString()).isEqualTo(clave);
    }
    // Both clients were created today, so a start date of yesterday returns 2.
    assertThat(get("/api/v1/clientes?sort=nombre&desde=" + LocalDate.now().minusDays(1), dueno.token())
        .json().path("totalElementos").asLong()).isEqualTo(2);
    // A three-digit prefix finds Luis, while the two-digit prefix below returns an empty list.
    assertThat(get("/api/v1/clientes/sugerencias?telefono=320", dueno.token()).json().size()).isEqualTo(1);
    assertThat(get("/api/v1/clientes/sugerencias?telefono=32", dueno.token()).json().size()).isZero();
    assertThat(get("/api/v1/clientes/por-telefono/3209998877", dueno.token()).json().path("id").asString()).isEqualTo(luis);
    assertThat(get("/api/v1/clientes/por-telefono/3000000000", dueno.token()).codigo()).isEqualTo("CLIENTE_NO_ENCONTRADO");

    JsonNode leido = get("/api/v1/clientes/" + luis, dueno.token()).json();
    Map<String, String> cambio = Map.of("nombre", "Luis", "apellido", "Gómez", "telefono", "3209998877");
    String version = leido.path("version").asString();
    // Appending "1" yields a version that can't match, so the PUT is refused with
    // CONFLICTO_CONCURRENCIA. The same change then succeeds with the real version.
    assertThat(llamar("PUT", "/api/v1/clientes/" + luis, dueno.token(), cambio, "If-Match", version + "1").codigo())
        .isEqualTo("CONFLICTO_CONCURRENCIA");
    assertThat(llamar("PUT", "/api/v1/clientes/" + luis, dueno.token(), cambio, "If-Match", version)
        .json().path("apellido").asString()).isEqualTo("Gómez");

    // Con un pedido por cobrar no se puede eliminar; sin pedidos, sí (borrado lógico).
    String tipo = post("/api/v1/tipos-prenda", dueno.token(), Map.of("nombre", "Saco")).json().path("id").asString();
    // The order for Ana has one item at 30 000 and no deposit, so her balance becomes 30 000.
    post("/api/v1/pedidos", dueno.token(), Map.of("clienteId", clave, "fechaEntrega", LocalDate.now().toString(),
        "prendas", List.of(Map.of("tipoPrendaId", tipo, "cantidad", 1, "descripcion", "Entallar", "precioUnitario", 30000))),
        "Idempotency-Key", UUID.randomUUID().toString());
    assertThat(get("/api/v1/clientes/" + clave, dueno.token()).json().path("saldo").decimalValue())
        .isEqualByComparingTo("30000");
    // Ana's unpaid order blocks deletion. Luis has no orders, so his deletion gives 204 and a
    // later read gives 404.
    assertThat(llamar("DELETE", "/api/v1/clientes/" + clave, dueno.token(), null).codigo())
        .isEqualTo("CLIENTE_CON_PEDIDOS_ACTIVOS");
    assertThat(llamar("DELETE", "/api/v1/clientes/" + luis, dueno.token(), null).estado()).isEqualTo(204);
    assertThat(get("/api/v1/clientes/" + luis, dueno.token()).estado()).isEqualTo(404);
  }
}
