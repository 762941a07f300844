/*
 * Integration tests that drive the password-by-link flow over HTTP. Each test requests a link,
 * pulls the token out of the message captured by the GreenMail server, checks it with the status
 * endpoint, and then spends it with restablecer. Checking the status does not use up the token,
 * but restablecer does, so the checks in the first test come before and after the spend on
 * purpose. The third test expires the stored row through JDBC and then runs into the per-hour
 * request limit for a registered address and an unknown one.
 */
package com.welvitia.security.recuperacion;

import static org.assertj.core.api.Assertions.assertThat;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.welvitia.PruebaIntegracion;
import com.welvitia.security.cuenta.Cuenta;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** J9: contraseña por enlace (restablecer y crear), con el enlace leído del correo. */
class RecuperacionContrasenaTest extends PruebaIntegracion {

    /**
     * Static, so one in-memory mail server serves every test in the class. Each test makes its own
     * owner with a unique address, so tests pick their messages out by recipient. The number
     * passed to correo goes up with each message sent to the same address: 1 for the link, 2 for
     * the confirmation.
     */
    @RegisterExtension
    static GreenMailExtension correos = servidorCorreo();

    /**
     * The password every restablecer call sends, and the one the stored hash is checked against
     * afterwards.
     */
    private static final String NUEVA = "OtraClave987";

    @Autowired
    JdbcTemplate jdbc;

    @Test
    void restablecerConElEnlaceDelCorreo() {
        Usuario dueno = nuevoDueno();
        String email = dueno.cuenta().getEmail();
        // The request is answered with 202; the link itself only shows up in the mail that
        // follows.
        assertThat(post("/api/v1/auth/recuperar-contrasena", null, Map.of("email", email)).estado()).isEqualTo(202);
        // Element 0 is checked against the subject, and element 1 is the text the link is parsed
        // from.
        String[] correo = correo(correos, email, 1);
        assertThat(correo[0]).contains("Restablece");
        String token = token(correo[1]);

        // Preguntar por el enlace no lo gasta.
        for (int i = 0; i < 2; i++) {
            // Two calls in a row must both report valido, which proves a status check does not
            // consume the token. crear is false because this owner already has a password.
            Respuesta estado = post("/api/v1/auth/estado-enlace-contrasena", null, Map.of("token", token));
            assertThat(estado.json().path("valido").asBoolean()).isTrue();
            assertThat(estado.json().path("crear").asBoolean()).isFalse();
        }
        assertThat(restablecer(token).estado()).isEqualTo(204);

        // Reloads the account, because the hash was changed on the server side of the request.
        Cuenta cuenta = cuentas.findById(dueno.cuenta().getId()).orElseThrow();
        assertThat(encoder.matches(NUEVA, cuenta.getPasswordHash())).isTrue();
        // Resetting the password invalidates the owner's earlier session, so the old token now
        // gets 401.
        assertThat(get("/api/v1/cuenta/preferencias", dueno.token()).estado()).isEqualTo(401);
        assertThat(correo(correos, email, 2)[0]).isEqualTo("Restableciste tu contraseña de WelviTia");

        // Un solo uso.
        assertThat(post("/api/v1/auth/estado-enlace-contrasena", null, Map.of("token", token))
                .json().path("valido").asBoolean()).isFalse();
        // The same token is refused once it has been used.
        assertThat(restablecer(token).codigo()).isEqualTo("ENLACE_RECUPERACION_INVALIDO");
    }

    @Test
    void crearContrasenaDeCuentaGoogle() {
        Usuario dueno = nuevoDueno();
        // An account that already has a password cannot ask for a creation link.
        assertThat(post("/api/v1/auth/crear-contrasena", dueno.token(), null).codigo())
                .isEqualTo("CUENTA_CON_CONTRASENA");

        // Clearing the hash leaves an account with no password, which is the only case
        // crear-contrasena accepts in this test.
        Cuenta google = nuevaCuenta(unico("google") + "@prueba.test");
        google.setPasswordHash(null);
        cuentas.save(google);
        // Joins the passwordless account to the owner's business as EMPLEADO, only to obtain a
        // session token for it.
        Usuario usuario = entrar(google, dueno.tenantId(), "EMPLEADO");
        assertThat(post("/api/v1/auth/crear-contrasena", usuario.token(), null).estado()).isEqualTo(202);
        String[] correo = correo(correos, google.getEmail(), 1);
        assertThat(correo[0]).contains("Crea tu contraseña");
        String token = token(correo[1]);
        // crear marks this link as creating a password, which is why the confirmation subject
        // differs from the reset one.
        assertThat(post("/api/v1/auth/estado-enlace-contrasena", null, Map.of("token", token))
                .json().path("crear").asBoolean()).isTrue();
        assertThat(restablecer(token).estado()).isEqualTo(204);
        assertThat(correo(correos, google.getEmail(), 2)[0]).isEqualTo("Creaste tu contraseña de WelviTia");
    }

    @Test
    void enlaceVencidoYLimiteDeSolicitudes() {
        Usuario dueno = nuevoDueno();
        String email = dueno.cuenta().getEmail();
        post("/api/v1/auth/recuperar-contrasena", null, Map.of("email", email));
        String token = token(correo(correos, email, 1)[1]);
        // Sets expira one minute in the past for this account's rows, so the token expires without
        // the test having to wait.
        jdbc.update("UPDATE recuperaciones_contrasena SET expira = now() - interval '1 minute' "
                + "WHERE cuenta_id = ?", dueno.cuenta().getId());
        assertThat(post("/api/v1/auth/estado-enlace-contrasena", null, Map.of("token", token))
                .json().path("valido").asBoolean()).isFalse();
        Respuesta vencido = restablecer(token);
        assertThat(vencido.estado()).isEqualTo(400);
        assertThat(vencido.codigo()).isEqualTo("ENLACE_RECUPERACION_INVALIDO");

        // El límite por hora es el mismo exista o no la cuenta: no revela quién está registrado.
        for (String correo : new String[] {email, unico("nadie") + "@prueba.test"}) {
            // The registered address already spent one request at the start of the test, so its
            // loop starts at 1. For example, the real address sends i=1,2 and the unknown one
            // sends i=0,1,2, so both reach three accepted requests and the fourth gets 429.
            int yaPedidas = correo.equals(email) ? 1 : 0;
            for (int i = yaPedidas; i < 3; i++) {
                assertThat(post("/api/v1/auth/recuperar-contrasena", null, Map.of("email", correo)).estado())
                        .isEqualTo(202);
            }
            Respuesta demasiadas = post("/api/v1/auth/recuperar-contrasena", null, Map.of("email", correo));
            assertThat(demasiadas.estado()).isEqualTo(429);
            assertThat(demasiadas.codigo()).isEqualTo("DEMASIADAS_SOLICITUDES");
        }
    }

    private Respuesta restablecer(String token) {
        return post("/api/v1/auth/restablecer-contrasena", null, Map.of("token", token, "contrasenaNueva", NUEVA));
    }

    private static String token(String texto) {
        // Captures the token from the fragment after #token=, limited to letters, digits,
        // underscore and hyphen.
        Matcher m = Pattern.compile("/restablecer-contrasena#token=([A-Za-z0-9_-]+)").matcher(texto);
        // Fails the test outright if the message holds no link, before group(1) is read.
        assertThat(m.find()).isTrue();
        return m.group(1);
    }
}
