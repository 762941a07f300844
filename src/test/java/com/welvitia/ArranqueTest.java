/*
 * Tests startup and the shape of HTTP errors. exigirPerfil is called directly with mock
 * environments to show it refuses to run without a profile. Then a fresh owner exercises public
 * routes, an unauthenticated call, an unknown route and the owner's own permissions over real
 * HTTP. Error bodies are read through their "code" and "detail" fields.
 */
package com.welvitia;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;
import org.springframework.mock.env.MockEnvironment;

/** J0/J1: el programa exige perfil, arranca con el de pruebas y responde errores con code y detail. */
class ArranqueTest extends PruebaIntegracion {

    @Test
    void sinPerfilNoArrancaYConPerfilSi() {
        // An empty MockEnvironment has no active profile, so the guard throws, and its message
        // names the variable to set.
        assertThatThrownBy(() -> WelvitiaBackendApplication.exigirPerfil(new MockEnvironment()))
                .isInstanceOf(IllegalStateException.class)
                .hasMessageContaining("SPRING_PROFILES_ACTIVE");
        MockEnvironment dev = new MockEnvironment();
        dev.setActiveProfiles("dev");
        // With "dev" active, the same call must return normally; any exception fails the test.
        WelvitiaBackendApplication.exigirPerfil(dev);
    }

    @Test
    void publicoYFormaDeLosErrores() {
        Respuesta robots = get("/robots.txt", null);
        assertThat(robots.estado()).isEqualTo(200);
        assertThat(robots.cruda().body()).contains("Disallow: /");
        assertThat(get("/api/v1/publico/prueba", null).json().path("diasPrueba").asInt()).isPositive();

        // This route needs a token: without one the answer is 401, with code NO_AUTENTICADO and a
        // non-blank detail.
        Respuesta sinToken = get("/api/v1/permisos/mios", null);
        assertThat(sinToken.estado()).isEqualTo(401);
        assertThat(sinToken.codigo()).isEqualTo("NO_AUTENTICADO");
        assertThat(sinToken.json().path("detail").asString()).isNotBlank();

        Usuario dueno = nuevoDueno();
        // With a valid token, an unknown route gives 404 RECURSO_NO_ENCONTRADO rather than an
        // authentication error.
        Respuesta desconocida = get("/api/v1/no-existe", dueno.token());
        assertThat(desconocida.estado()).isEqualTo(404);
        assertThat(desconocida.codigo()).isEqualTo("RECURSO_NO_ENCONTRADO");

        Respuesta permisos = get("/api/v1/permisos/mios", dueno.token());
        assertThat(permisos.estado()).isEqualTo(200);
        assertThat(permisos.json().path("admin").asBoolean()).isTrue();
    }
}
