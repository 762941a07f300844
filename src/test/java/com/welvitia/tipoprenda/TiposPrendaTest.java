/*
 * One integration test covers the garment-type catalog. Publishing NegocioRegistrado gives a new
 * business its five initial types. The test then creates, edits, deactivates, reactivates and
 * deletes a type, checking duplicate names, taken codes, version conflicts and the suggested
 * price. It ends by showing that a type used in an order cannot be deleted.
 */
package com.welvitia.tipoprenda;

import static org.assertj.core.api.Assertions.assertThat;

import com.welvitia.PruebaIntegracion;
import com.welvitia.tenant.NegocioRegistrado;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;

import tools.jackson.databind.JsonNode;

/** J18: catálogo de tipos de prenda y el catálogo inicial de un negocio nuevo. */
class TiposPrendaTest extends PruebaIntegracion {

    @Autowired
    private ApplicationEventPublisher eventos;

    @Test
    void j18_catalogoInicialYSuCiclo() {
        Usuario dueno = nuevoDueno();
        // Publishing the event is what seeds the starter catalog: five types, with Camisa first.
        eventos.publishEvent(new NegocioRegistrado(dueno.tenantId()));
        JsonNode inicial = get("/api/v1/tipos-prenda", dueno.token()).json();
        assertThat(inicial.size()).isEqualTo(5);
        assertThat(inicial.get(0).path("nombre").asString()).isEqualTo("Camisa");

        // The name check ignores case, so camisa clashes with the seeded Camisa.
        assertThat(post("/api/v1/tipos-prenda", dueno.token(), Map.of("nombre", "camisa")).codigo())
                .isEqualTo("TIPO_PRENDA_DUPLICADO");
        // Code 3 already belongs to one of the seeded types.
        assertThat(post("/api/v1/tipos-prenda", dueno.token(), Map.of("nombre", "Bata", "codigo", 3)).codigo())
                .isEqualTo("CODIGO_PRENDA_EN_USO");
        JsonNode bata = post("/api/v1/tipos-prenda", dueno.token(), Map.of("nombre", "Bata", "codigo", 9)).json();
        String id = bata.path("id").asString();
        // A type with no price yet has no suggested price, so origen is NINGUNO.
        assertThat(get("/api/v1/tipos-prenda/" + id + "/precio-sugerido", dueno.token()).json().path("origen").asString())
                .isEqualTo("NINGUNO");
        Map<String, Object> cambio = Map.of("nombre", "Bata larga", "codigo", 9, "precioBase", 45000);
        // If-Match must match the current version; a stale value such as 5 fails with a
        // concurrency conflict.
        assertThat(llamar("PUT", "/api/v1/tipos-prenda/" + id, dueno.token(), cambio, "If-Match", "5").codigo())
                .isEqualTo("CONFLICTO_CONCURRENCIA");
        llamar("PUT", "/api/v1/tipos-prenda/" + id, dueno.token(), cambio, "If-Match", bata.path("version").asString());
        JsonNode sugerido = get("/api/v1/tipos-prenda/" + id + "/precio-sugerido", dueno.token()).json();
        // After the edit, the suggested price comes from the new precioBase of 45000.
        assertThat(sugerido.path("precio").decimalValue()).isEqualByComparingTo("45000");

        llamar("PATCH", "/api/v1/tipos-prenda/" + id + "/desactivar", dueno.token(), null);
        assertThat(get("/api/v1/tipos-prenda", dueno.token()).json().size()).isEqualTo(5);
        assertThat(get("/api/v1/tipos-prenda?todos=true", dueno.token()).json().size()).isEqualTo(6);
        assertThat(llamar("PATCH", "/api/v1/tipos-prenda/" + id + "/reactivar", dueno.token(), null)
                .json().path("activo").asBoolean()).isTrue();
        // The type has no orders, so it can be deleted.
        assertThat(llamar("DELETE", "/api/v1/tipos-prenda/" + id, dueno.token(), null).estado()).isEqualTo(204);

        // Un tipo usado en un pedido no se elimina: solo se desactiva.
        String camisa = inicial.get(0).path("id").asString();
        // The order uses Camisa with a new client, which ties the type to an order.
        post("/api/v1/pedidos", dueno.token(), Map.of(
                "clienteNuevo", Map.of("nombre", "Eva", "apellido", "", "telefono", "3157778899"),
                "fechaEntrega", LocalDate.now().toString(),
                "prendas", List.of(Map.of("tipoPrendaId", camisa, "cantidad", 1, "descripcion", "Ruedo", "precioUnitario", 8000))),
                "Idempotency-Key", UUID.randomUUID().toString());
        assertThat(llamar("DELETE", "/api/v1/tipos-prenda/" + camisa, dueno.token(), null).codigo())
                .isEqualTo("TIPO_PRENDA_EN_USO");
    }
}
