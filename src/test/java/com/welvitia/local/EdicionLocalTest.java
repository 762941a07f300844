package com.welvitia.local;

import static org.assertj.core.api.Assertions.assertThat;

import com.welvitia.PruebaIntegracion;
import com.welvitia.licencialocal.CodigoEquipo;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.TestPropertySource;

/**
 * J42/J43: la edición LOCAL en su propia base, sin activar. Sin clave pública (así la deja todo el
 * proyecto) cada camino que lee una llave se detiene en esa revisión; la puerta de la edición
 * apaga las rutas de la nube y rechaza el resto de la API hasta que el equipo se active.
 */
@TestPropertySource(properties = {
        "welvitia.edicion=LOCAL",
        "spring.datasource.url=jdbc:postgresql://localhost:5432/${WELVITIA_DB_PRUEBAS_LOCAL:welvitia_test_local}",
        "welvitia.local.identificador-equipo=equipo-de-pruebas",
        "welvitia.local.token-interno=token-de-pruebas"})
class EdicionLocalTest extends PruebaIntegracion {

    private static final String LLAVE = "WELVITIA-LOCAL-1.abc.def";

    @Test
    void estadoSinActivarYLaLlaveSeDetieneEnSuRevision() {
        Respuesta estado = get("/api/v1/local/estado", null);
        assertThat(estado.estado()).isEqualTo(200);
        assertThat(estado.json().path("estado").asString()).isEqualTo("SIN_ACTIVAR");
        assertThat(estado.json().path("codigoEquipo").asString())
                .isEqualTo(CodigoEquipo.desdeIdentificador("equipo-de-pruebas"));

        Respuesta llave = post("/api/v1/local/activacion/llave", null, Map.of("llave", LLAVE));
        assertThat(llave.estado()).isEqualTo(422);
        assertThat(llave.codigo()).isEqualTo("CLAVE_PUBLICA_NO_CONFIGURADA");
        Respuesta activar = post("/api/v1/local/activacion", null, Map.of("llave", LLAVE,
                "tipoNegocio", "SASTRERIA", "usuario", "ana", "contrasena", CONTRASENA, "contratoVersion", "1.0"));
        assertThat(activar.codigo()).isEqualTo("CLAVE_PUBLICA_NO_CONFIGURADA");

        Respuesta vacia = post("/api/v1/local/activacion/llave", null, Map.of("llave", ""));
        assertThat(vacia.estado()).isEqualTo(400);
        assertThat(vacia.codigo()).isEqualTo("VALIDACION");
    }

    @Test
    void puertaApagaLoDeLaNubeYCierraLoDemas() {
        for (String ruta : new String[] {"/api/v1/admin/resumen", "/api/v1/auth/google", "/api/v1/copias-nube/estado"}) {
            Respuesta r = post(ruta, null, Map.of());
            assertThat(r.estado()).as(ruta).isEqualTo(404);
            assertThat(r.codigo()).as(ruta).isEqualTo("NO_DISPONIBLE_EN_LOCAL");
        }
        Respuesta pedidos = get("/api/v1/pedidos", nuevoDueno().token());
        assertThat(pedidos.estado()).isEqualTo(403);
        assertThat(pedidos.codigo()).isEqualTo("EQUIPO_SIN_ACTIVAR");
        assertThat(post("/api/v1/auth/login", null, Map.of("identificador", "ana", "contrasena", CONTRASENA))
                .codigo()).isEqualTo("EQUIPO_SIN_ACTIVAR");
        // Los errores del navegador pasan la puerta y siguen pidiendo sesión.
        assertThat(post("/api/v1/errores-cliente", null, Map.of()).codigo()).isEqualTo("NO_AUTENTICADO");
    }

    @Test
    void sinInstalacionNoHayLlaveNiRecuperacionNiLiberacion() {
        Respuesta recuperar = post("/api/v1/local/recuperar-contrasena", null,
                Map.of("llave", LLAVE, "contrasenaNueva", CONTRASENA));
        assertThat(recuperar.estado()).isEqualTo(422);
        assertThat(recuperar.codigo()).isEqualTo("EQUIPO_SIN_ACTIVAR");
        assertThat(post("/api/v1/local/liberacion", null, Map.of("llave", LLAVE, "confirmacion", "Taller"))
                .codigo()).isEqualTo("EQUIPO_SIN_ACTIVAR");
        assertThat(post("/api/v1/local/llave", null, Map.of("llave", LLAVE)).codigo()).isEqualTo("EQUIPO_SIN_ACTIVAR");
        assertThat(post("/api/v1/local/contrato", null, Map.of("version", "1.0")).codigo()).isEqualTo("EQUIPO_SIN_ACTIVAR");
    }

    @Test
    void copiasAntesDeActivar() {
        assertThat(get("/api/v1/copias", null).codigo()).isEqualTo("EQUIPO_SIN_ACTIVAR");
        Respuesta restaurar = post("/api/v1/local/copias/restaurar", null,
                Map.of("archivo", "copia.welvitia", "llave", LLAVE));
        assertThat(restaurar.estado()).isEqualTo(422);
        assertThat(restaurar.codigo()).isEqualTo("CLAVE_PUBLICA_NO_CONFIGURADA");
        assertThat(post("/api/v1/local/copias/restaurar-nube", null,
                Map.of("nombre", "WelviTia-copia-2026-01-02-auto.welvitia", "llave", LLAVE)).codigo())
                .isEqualTo("CLAVE_PUBLICA_NO_CONFIGURADA");
        assertThat(post("/api/v1/local/copias/nube", null, Map.of("llave", LLAVE)).codigo())
                .isEqualTo("CLAVE_PUBLICA_NO_CONFIGURADA");

        // La copia al cerrar: solo con el token interno, y sin instalación no copia nada.
        assertThat(post("/api/v1/local/copias/automatica", null, null).estado()).isEqualTo(401);
        assertThat(post("/api/v1/local/copias/automatica", null, null,
                "X-WelviTia-Interno", "token-de-pruebas").estado()).isEqualTo(204);
    }
}
