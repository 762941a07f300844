/*
 * One integration test reads and edits the business with a session from the real login, lets an
 * employee set the warranty days, and then expires the owner's trial to check that writes are
 * refused with LICENCIA_VENCIDA.
 */
package com.welvitia.tenant;

import static org.assertj.core.api.Assertions.assertThat;

import com.welvitia.PruebaIntegracion;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** J12: mi negocio con la sesión del login; solo lectura con la licencia vencida. */
class NegocioTest extends PruebaIntegracion {

    @Test
    void leerEditarYSoloLecturaAlVencer() {
        Usuario dueno = nuevoDueno();
        // The token comes from the login endpoint rather than the helper, so the session is the
        // one real users get.
        String token = post("/api/v1/auth/login", null, Map.of("identificador", dueno.cuenta().getEmail(),
                "contrasena", CONTRASENA)).json().path("accessToken").asString();

        assertThat(get("/api/v1/negocio", token).json().path("id").asString()).isEqualTo(dueno.tenantId().toString());
        String nombre = unico("Taller Nuevo ");
        Respuesta editado = llamar("PATCH", "/api/v1/negocio", token,
                Map.of("nombre", nombre, "horaInicioCaja", "06:00", "horaFinCaja", "22:00"));
        assertThat(editado.estado()).isEqualTo(200);
        assertThat(editado.json().path("nombre").asString()).isEqualTo(nombre);
        assertThat(get("/api/v1/negocio/estado", token).json().path("soloLectura").asBoolean()).isFalse();
        // An employee may change the business preferences.
        Respuesta preferencias = llamar("PUT", "/api/v1/negocio/preferencias",
                nuevoEmpleado(dueno.tenantId()).token(), Map.of("diasGarantia", 15));
        assertThat(preferencias.json().path("diasGarantia").asInt()).isEqualTo(15);

        var cuenta = cuentas.findById(dueno.cuenta().getId()).orElseThrow();
        // Moving the trial end one minute into the past makes the business read-only while the
        // same token still works.
        cuenta.setPruebaHasta(java.time.Instant.now().minusSeconds(60));
        cuentas.save(cuenta);
        assertThat(llamar("PATCH", "/api/v1/negocio", token, Map.of("nombre", nombre)).codigo())
                .isEqualTo("LICENCIA_VENCIDA");
    }
}
