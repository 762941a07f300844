package com.welvitia.licencialocal;

import static org.assertj.core.api.Assertions.assertThat;

import com.welvitia.PruebaIntegracion;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * J39/J40: licencias locales del lado NUBE. Sin clave de firma configurada (así lo deja todo el
 * proyecto) la lista responde y la emisión y la auto-consulta se rechazan.
 */
class LicenciaLocalTest extends PruebaIntegracion {

    @Test
    void superAdminListaYEmitirSeRechazaSinClaveDeFirma() {
        String token = superAdmin(unico("super") + "@prueba.test").token();
        Respuesta lista = get("/api/v1/admin/licencias-locales", token);
        assertThat(lista.estado()).isEqualTo(200);
        assertThat(lista.json().path("contenido").isArray()).isTrue();
        assertThat(lista.json().path("totalElementos").asLong()).isZero();

        Respuesta emitir = post("/api/v1/admin/licencias-locales", token, Map.of(
                "cliente", "Ana Prueba", "negocio", unico("Taller "), "versionMayor", 1, "revision", true));
        assertThat(emitir.estado()).isEqualTo(422);
        assertThat(emitir.codigo()).isEqualTo("SOLICITUD_INVALIDA");
        assertThat(emitir.json().path("detail").asString()).contains("no está configurada");

        Respuesta sinRol = get("/api/v1/admin/licencias-locales", nuevoDueno().token());
        assertThat(sinRol.estado()).isEqualTo(403);
    }

    @Test
    void vigenciaRechazaUnaLlaveInventada() {
        Respuesta r = post("/api/v1/licencia-local/vigencia", null, Map.of("llave", "WELVITIA-LOCAL-1.abc.def"));
        assertThat(r.estado()).isEqualTo(422);
        assertThat(r.codigo()).isEqualTo("SOLICITUD_INVALIDA");
    }
}
