/*
 * Covers the password change and the preferences endpoints of the account. A second session for
 * the owner is opened directly through sesiones and given its own access token by jwt. The test
 * can then check that a password change closes that session while the caller's token keeps
 * working. The preferences PATCH changes only the fields it receives and refuses an empty body.
 * The second test clears the stored hash to reach the no-password case.
 */
package com.welvitia.security.cuenta;

import static org.assertj.core.api.Assertions.assertThat;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.welvitia.PruebaIntegracion;
import com.welvitia.security.sesion.ContextoCliente;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** J10: mi contraseña y mis preferencias. */
class CuentaTest extends PruebaIntegracion {

    /**
     * Captures the notice sent when the password changes.
     */
    @RegisterExtension
    static GreenMailExtension correos = servidorCorreo();

    @Test
    void cambiarContrasenaYPreferencias() {
        Usuario dueno = nuevoDueno();
        // Opens the extra session directly instead of logging in, and builds its token with the
        // ADMINISTRADOR role.
        var otra = sesiones.abrir(dueno.cuenta().getId(), dueno.tenantId(), new ContextoCliente("127.0.0.1", "otro", "web"));
        String otroToken = jwt.generarAccessToken(dueno.cuenta().getId(), dueno.tenantId(),
                otra.sesion().getId(), List.of("ADMINISTRADOR"));

        // A wrong current password is refused with 422 and CONTRASENA_ACTUAL_INCORRECTA.
        Respuesta mala = llamar("PATCH", "/api/v1/cuenta/contrasena", dueno.token(),
                Map.of("contrasenaActual", "NoEsEsta123", "contrasenaNueva", "OtraClave987"));
        assertThat(mala.estado()).isEqualTo(422);
        assertThat(mala.codigo()).isEqualTo("CONTRASENA_ACTUAL_INCORRECTA");

        assertThat(llamar("PATCH", "/api/v1/cuenta/contrasena", dueno.token(),
                Map.of("contrasenaActual", CONTRASENA, "contrasenaNueva", "OtraClave987")).estado()).isEqualTo(204);
        // The stored hash must match the new password through the same encoder the application
        // uses.
        assertThat(encoder.matches("OtraClave987",
                cuentas.findById(dueno.cuenta().getId()).orElseThrow().getPasswordHash())).isTrue();
        // The other session's token gets 401 after the change, while dueno.token() keeps working
        // for the calls below.
        assertThat(get("/api/v1/cuenta/preferencias", otroToken).estado()).isEqualTo(401);
        assertThat(correo(correos, dueno.cuenta().getEmail(), 1)[0]).isEqualTo("Cambiaste tu contraseña de WelviTia");

        // Preferencias: solo cambia lo que llega.
        Respuesta antes = get("/api/v1/cuenta/preferencias", dueno.token());
        // The preference starts false. After the PATCH it reads true, the field not sent stays
        // false, and a later GET still returns true.
        assertThat(antes.json().path("nombreUnCampo").asBoolean()).isFalse();
        Respuesta guardadas = llamar("PATCH", "/api/v1/cuenta/preferencias", dueno.token(), Map.of("nombreUnCampo", true));
        assertThat(guardadas.json().path("nombreUnCampo").asBoolean()).isTrue();
        assertThat(guardadas.json().path("enterSiguienteCampo").asBoolean()).isFalse();
        assertThat(get("/api/v1/cuenta/preferencias", dueno.token()).json().path("nombreUnCampo").asBoolean()).isTrue();
        // An empty body is refused with VALIDACION.
        assertThat(llamar("PATCH", "/api/v1/cuenta/preferencias", dueno.token(), Map.of()).codigo())
                .isEqualTo("VALIDACION");
    }

    @Test
    void cuentaSinContrasena() {
        Usuario dueno = nuevoDueno();
        Cuenta cuenta = cuentas.findById(dueno.cuenta().getId()).orElseThrow();
        // A null hash makes the account one without a password. The change request is then refused
        // with CUENTA_SIN_CONTRASENA even with the right current password.
        cuenta.setPasswordHash(null);
        cuentas.save(cuenta);
        assertThat(llamar("PATCH", "/api/v1/cuenta/contrasena", dueno.token(),
                Map.of("contrasenaActual", CONTRASENA, "contrasenaNueva", "OtraClave987")).codigo())
                .isEqualTo("CUENTA_SIN_CONTRASENA");
    }
}
