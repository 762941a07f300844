package com.welvitia.demo;

import static org.assertj.core.api.Assertions.assertThat;

import com.welvitia.PruebaIntegracion;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.TestPropertySource;

/** J38: la demo se siembra al arrancar, sus usuarios entran y lo delicado se rechaza. */
@TestPropertySource(properties = {
        "welvitia.programacion.activa=true",
        "welvitia.demo.contrasena=Demo12345",
        "welvitia.demo.contrasena-empleado=Empleado12345"})
class SembradorEjemplosTest extends PruebaIntegracion {

    private Respuesta login(String correo, String contrasena) {
        return post("/api/v1/auth/login", null, Map.of("identificador", correo, "contrasena", contrasena));
    }

    @Test
    void laDemoQuedaSembradaAlArrancarYSusUsuariosEntran() {
        Respuesta admin = login("admin.demo@example.com", "Demo12345");
        assertThat(admin.estado()).isEqualTo(200);
        String token = admin.json().path("accessToken").asString();
        assertThat(login("empleado.demo@example.com", "Empleado12345").estado()).isEqualTo(200);

        Respuesta bloqueada = llamar("PATCH", "/api/v1/cuenta/contrasena", token,
                Map.of("actual", "Demo12345", "nueva", "OtraClave123"));
        assertThat(bloqueada.estado()).isEqualTo(403);
        assertThat(bloqueada.codigo()).isEqualTo("DEMO_NO_PERMITIDO");
    }
}
