/*
 * Checks the client-error reporting endpoint. A request without a token gets 401, and a body
 * without mensaje fails validation. Twenty valid reports in a row get 204, and the twenty-first
 * gets 429 DEMASIADAS_SOLICITUDES with a Retry-After header.
 */
package com.welvitia.errorescliente;

import static org.assertj.core.api.Assertions.assertThat;

import com.welvitia.PruebaIntegracion;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** J2: el navegador reporta sus errores, 20 por minuto por cuenta. */
class ErrorClienteTest extends PruebaIntegracion {

    @Test
    void reportaHastaVeinteEnElMinuto() {
        Usuario dueno = nuevoDueno();
        Map<String, String> error = Map.of("mensaje", "TypeError: x is undefined", "ruta", "/pedidos");
        assertThat(post("/api/v1/errores-cliente", null, error).estado()).isEqualTo(401);
        // This rejected report does not count toward the limit, since twenty valid ones still pass
        // after it.
        assertThat(post("/api/v1/errores-cliente", dueno.token(), Map.of("ruta", "/pedidos")).codigo())
                .isEqualTo("VALIDACION");
        for (int i = 0; i < 20; i++) {
            assertThat(post("/api/v1/errores-cliente", dueno.token(), error).estado()).isEqualTo(204);
        }
        // The twenty-first valid report within the minute is refused.
        Respuesta limite = post("/api/v1/errores-cliente", dueno.token(), error);
        assertThat(limite.estado()).isEqualTo(429);
        assertThat(limite.codigo()).isEqualTo("DEMASIADAS_SOLICITUDES");
        assertThat(limite.cruda().headers().firstValue("Retry-After")).isPresent();
    }
}
