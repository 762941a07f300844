/*
 * Starts the application with the demo passwords set through test properties and checks the seeded
 * data over HTTP. The seeded admin and employee must log in with those passwords, and the seed
 * must hold four orders and four clients. A delivered garment from order #1 must carry a warranty
 * date that is not in the past. A client import preview by the demo admin must be refused with 403
 * DEMO_NO_PERMITIDO.
 */
package com.welvitia.demo;

import static org.assertj.core.api.Assertions.assertThat;

import com.welvitia.PruebaIntegracion;

import java.time.LocalDate;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.TestPropertySource;

import tools.jackson.databind.JsonNode;

/** J38: la demo se siembra al arrancar, sus usuarios entran y lo delicado se rechaza. */
@TestPropertySource(properties = {
        "welvitia.programacion.activa=true",
        "welvitia.demo.contrasena=Demo12345",
        "welvitia.demo.contrasena-empleado=Empleado12345"})
class SembradorEjemplosTest extends PruebaIntegracion {

    // Posts the credentials to the login endpoint without a bearer token; the JSON body carries
    // the accessToken used by later calls.
    private Respuesta login(String correo, String contrasena) {
        return post("/api/v1/auth/login", null, Map.of("identificador", correo, "contrasena", contrasena));
    }

    @Test
    void j38_laDemoQuedaSembradaAlArrancarYSusUsuariosEntran() {
        Respuesta admin = login("admin.demo@example.com", "Demo12345");
        assertThat(admin.estado()).isEqualTo(200);
        // Only the admin's token is used for the reads below; the employee login just has to
        // succeed.
        String token = admin.json().path("accessToken").asString();
        assertThat(login("empleado.demo@example.com", "Empleado12345").estado()).isEqualTo(200);

        assertThat(get("/api/v1/pedidos", token).json().path("totalElementos").asLong()).isEqualTo(4);
        assertThat(get("/api/v1/clientes", token).json().path("totalElementos").asLong()).isEqualTo(4);
        // Las prendas entregadas de la semilla tienen su entrega en el historial: admiten garantía.
        String entregado = get("/api/v1/pedidos?buscar=%231", token).json().path("contenido").get(0).path("id").asString();
        JsonNode prenda = get("/api/v1/pedidos/" + entregado, token).json().path("prendas").get(0);
        assertThat(prenda.path("estado").asString()).isEqualTo("ENTREGADO");
        // garantiaHasta is an ISO date; comparing with today accepts a warranty that ends on the
        // day the test runs.
        assertThat(LocalDate.parse(prenda.path("garantiaHasta").asString())).isAfterOrEqualTo(LocalDate.now());

        // The body is only a header row, and the 403 with DEMO_NO_PERMITIDO shows that the demo
        // admin is blocked from importing.
        Respuesta bloqueada = post("/api/v1/negocio/importacion/CLIENTES/vista-previa", token,
                Map.of("contenido", "nombre;telefono\r\n"));
        assertThat(bloqueada.estado()).isEqualTo(403);
        assertThat(bloqueada.codigo()).isEqualTo("DEMO_NO_PERMITIDO");
    }
}
