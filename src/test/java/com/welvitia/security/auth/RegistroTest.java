/*
 * Covers business sign-up confirmed by an emailed code, with mail captured by a GreenMail server.
 * registrar posts a sign-up and requires 202. codigo takes the code from the subject of the nth
 * message sent to an address. The first test goes from the refused login, through a wrong and then
 * a right code, to the seeded data, the duplicate email and the super admin notice. The second
 * test exhausts the attempts on a code, lets a resent code expire, and hits the hourly resend
 * limit.
 */
package com.welvitia.security.auth;

import static org.assertj.core.api.Assertions.assertThat;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.welvitia.PruebaIntegracion;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** J6: registro con el código por correo; vencimiento, intentos y límite de códigos. */
class RegistroTest extends PruebaIntegracion {

    /**
     * Static, so one mail server captures every message of the class.
     */
    @RegisterExtension
    static final GreenMailExtension CORREO = servidorCorreo();

    @Autowired
    JdbcTemplate jdbc;

    /**
     * Each call uses a fresh business name through unico, so repeated runs don't collide.
     */
    private Respuesta registrar(String email) {
        Respuesta r = post("/api/v1/auth/registrar-negocio", null, Map.of(
                "nombre", "Rosa", "apellido", "Pérez", "email", email, "contrasena", CONTRASENA,
                "nombreNegocio", unico("Taller Rosa "), "tipoNegocio", "SASTRERIA", "aceptaTerminos", true));
        assertThat(r.estado()).isEqualTo(202);
        return r;
    }

    private Respuesta verificar(String email, String codigo) {
        return post("/api/v1/auth/verificar-correo", null, Map.of("email", email, "codigo", codigo));
    }

    /**
     * The code is the last six characters of the subject. n selects which message to that address
     * to read, for example 2 for the code after one resend.
     */
    private static String codigo(String email, int n) {
        String asunto = correo(CORREO, email, n)[0];
        return asunto.substring(asunto.length() - 6);
    }

    @Test
    void registroVerificacionYAvisoAlSuperAdmin() throws Exception {
        String email = unico("rosa") + "@prueba.test";
        registrar(email);
        Map<String, String> login = Map.of("identificador", email, "contrasena", CONTRASENA);
        // Until the email is verified, the login is refused with VALIDACION.
        assertThat(post("/api/v1/auth/login", null, login).codigo()).isEqualTo("VALIDACION");

        String codigo = codigo(email, 1);
        // The wrong code is 000000, or 111111 when the real code happens to be 000000, so it
        // always differs from the real one.
        Respuesta mal = verificar(email, codigo.equals("000000") ? "111111" : "000000");
        assertThat(mal.estado()).isEqualTo(400);
        assertThat(mal.codigo()).isEqualTo("VALIDACION");

        Respuesta ok = verificar(email, codigo);
        assertThat(ok.estado()).isEqualTo(200);
        // Verifying logs the user in: the response sets the refresh cookie and carries an access
        // token.
        assertThat(ok.cruda().headers().firstValue("Set-Cookie").orElseThrow()).startsWith(CookieRefresh.NOMBRE);
        UUID tenant = UUID.fromString(ok.json().path("negocio").path("tenantId").asString());
        // Verification fills in the business's nombreClave and the account's pruebaHasta, and
        // leaves no terms pending.
        assertThat(tenants.findById(tenant).orElseThrow().getNombreClave()).isNotNull();
        assertThat(cuentas.buscarPorEmail(email).orElseThrow().getPruebaHasta()).isNotNull();
        assertThat(ok.json().path("cuenta").path("terminosPendientes").asBoolean()).isFalse();
        // NegocioRegistrado: el negocio verificado trae los cinco tipos de prenda de inicio.
        assertThat(get("/api/v1/tipos-prenda", ok.json().path("accessToken").asString()).json().size()).isEqualTo(5);

        // After verification the same credentials log in. A second sign-up with that email gets
        // CORREO_EN_USO.
        assertThat(post("/api/v1/auth/login", null, login).estado()).isEqualTo(200);
        assertThat(post("/api/v1/auth/registrar-negocio", null, Map.of(
                "nombre", "Otra", "apellido", "Vez", "email", email, "contrasena", CONTRASENA,
                "nombreNegocio", unico("Otro "), "tipoNegocio", "OTRO", "aceptaTerminos", true))
                .codigo()).isEqualTo("CORREO_EN_USO");

        // CuentaVerificada: el SuperAdmin principal recibe el aviso del registro.
        for (int i = 0; i < 100; i++) {
            // Polls up to 100 times at 100 ms, about 10 seconds, for a message to the super admin
            // address whose body contains the new email. The notice is not required to have
            // arrived when the verify response returns.
            if (Arrays.stream(CORREO.getReceivedMessagesForDomain("superadmin@welvitia.test"))
                    .anyMatch(m -> GreenMailUtil.getBody(m).contains(email))) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No llegó el aviso del registro al SuperAdmin");
    }

    @Test
    void codigoConIntentosVencimientoYLimiteDeEnvios() throws Exception {
        String email = unico("lia") + "@prueba.test";
        registrar(email);
        String primero = codigo(email, 1);
        String malo = primero.equals("000000") ? "111111" : "000000";
        // Five wrong tries use up the code, so the right first code is then refused with a detail
        // that mentions intentos.
        for (int i = 0; i < 5; i++) {
            verificar(email, malo);
        }
        Respuesta agotado = verificar(email, primero);
        assertThat(agotado.estado()).isEqualTo(400);
        assertThat(agotado.json().path("detail").asString()).contains("intentos");

        Map<String, String> reenvio = Map.of("email", email);
        // A resend returns 202 and produces a second message, whose code is read with n = 2.
        assertThat(post("/api/v1/auth/reenviar-codigo", null, reenvio).estado()).isEqualTo(202);
        String segundo = codigo(email, 2);
        // Moves the unused code of this account one minute into the past, so the next verification
        // reports it as expired.
        jdbc.update("UPDATE verificaciones_correo SET expira = now() - interval '1 minute' "
                + "WHERE usado_en IS NULL AND cuenta_id = (SELECT id FROM cuentas WHERE email = ?)", email);
        assertThat(verificar(email, segundo).json().path("detail").asString()).contains("venció");

        // Cinco códigos por hora: el registro y cuatro reenvíos; el siguiente espera.
        for (int i = 0; i < 3; i++) {
            // The sign-up and the resend above already made two codes, and these three resends
            // bring the hour's total to five, so the call below is the sixth.
            assertThat(post("/api/v1/auth/reenviar-codigo", null, reenvio).estado()).isEqualTo(202);
        }
        assertThat(post("/api/v1/auth/reenviar-codigo", null, reenvio).codigo()).isEqualTo("DEMASIADAS_SOLICITUDES");
        // Un correo desconocido responde igual.
        assertThat(post("/api/v1/auth/reenviar-codigo", null, Map.of("email", unico("nadie") + "@prueba.test"))
                .estado()).isEqualTo(202);
    }
}
