/*
 * Covers password login, refresh-token rotation, logout, lockout, the session list and switching
 * between businesses. login posts credentials with optional extra header pairs, and cookie turns a
 * Set-Cookie response header into a Cookie request header. Web clients carry the refresh token in
 * a cookie, while X-Cliente android carries it in the X-Refresh-Token header. The injected
 * JdbcTemplate moves a session's rotation time back to simulate elapsed time, and jwt reads
 * session and tenant ids out of access tokens.
 */
package com.welvitia.security.auth;

import static org.assertj.core.api.Assertions.assertThat;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.welvitia.PruebaIntegracion;
import com.welvitia.security.cuenta.Cuenta;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** J3, J4 y J5: login, refresh y salida; mis sesiones; mis negocios. */
class SesionAuthTest extends PruebaIntegracion {

    @RegisterExtension
    static final GreenMailExtension CORREO = servidorCorreo();

    @Autowired
    JdbcTemplate jdbc;

    /**
     * cabeceras are alternating header names and values, for example "X-Cliente", "android".
     */
    private Respuesta login(String identificador, String contrasena, String... cabeceras) {
        return post("/api/v1/auth/login", null,
                Map.of("identificador", identificador, "contrasena", contrasena), cabeceras);
    }

    /**
     * Keeps only name=value before the first ';' and drops the attributes. For instance "r=abc;
     * Path=/; HttpOnly" becomes "r=abc".
     */
    private static String cookie(Respuesta r) {
        String valor = r.cruda().headers().firstValue("Set-Cookie").orElseThrow();
        return valor.substring(0, valor.indexOf(';'));
    }

    @Test
    void loginRefrescoPorCookieYPorCabeceraYSalida() {
        Usuario dueno = nuevoDueno();
        String email = dueno.cuenta().getEmail();

        // A wrong password gets SESION_INVALIDA.
        assertThat(login(email, "otra-clave1").codigo()).isEqualTo("SESION_INVALIDA");

        // The upper-cased email still logs in, so the identifier is matched regardless of case.
        Respuesta web = login(email.toUpperCase(), CONTRASENA);
        assertThat(web.estado()).isEqualTo(200);
        assertThat(web.json().path("negocio").path("tenantId").asString()).isEqualTo(dueno.tenantId().toString());
        assertThat(web.json().path("negocio").path("dueno").asBoolean()).isTrue();
        String token = web.json().path("accessToken").asString();
        assertThat(get("/api/v1/negocio/estado", token).estado()).isEqualTo(200);

        // The refresh is sent with the cookie alone and no bearer, and its new access token works.
        Respuesta renovada = post("/api/v1/auth/refresh", null, null, "Cookie", cookie(web));
        assertThat(renovada.estado()).isEqualTo(200);
        assertThat(get("/api/v1/negocio", renovada.json().path("accessToken").asString()).estado()).isEqualTo(200);

        // With X-Cliente android no cookie is set and the refresh token comes in a header.
        // Refreshing through that header returns a different token.
        Respuesta app = login(email, CONTRASENA, "X-Cliente", "android");
        String refreshApp = app.cruda().headers().firstValue("X-Refresh-Token").orElseThrow();
        assertThat(app.cruda().headers().firstValue("Set-Cookie")).isEmpty();
        Respuesta renovadaApp = post("/api/v1/auth/refresh", null, null,
                "X-Cliente", "android", "X-Refresh-Token", refreshApp);
        assertThat(renovadaApp.estado()).isEqualTo(200);
        assertThat(renovadaApp.cruda().headers().firstValue("X-Refresh-Token").orElseThrow()).isNotEqualTo(refreshApp);

        // Logout uses the cookie from the refreshed response. It clears the cookie with Max-Age=0,
        // and afterwards both the earlier access token and that cookie are refused.
        String cookieNueva = cookie(renovada);
        Respuesta salida = post("/api/v1/auth/logout", token, null, "Cookie", cookieNueva);
        assertThat(salida.estado()).isEqualTo(204);
        assertThat(salida.cruda().headers().firstValue("Set-Cookie").orElseThrow()).contains("Max-Age=0");
        assertThat(get("/api/v1/negocio", token).estado()).isEqualTo(401);
        assertThat(post("/api/v1/auth/refresh", null, null, "Cookie", cookieNueva).codigo()).isEqualTo("SESION_INVALIDA");

        // Un SuperAdmin entra a la plataforma: sin negocio y con el rol SUPER_ADMIN.
        Cuenta admin = nuevaCuenta(unico("super") + "@prueba.test");
        // The super admin flag is set through the repository. Login then returns a null negocio
        // and SUPER_ADMIN as the first role.
        admin.setSuperAdmin(true);
        cuentas.save(admin);
        Respuesta plataforma = login(admin.getEmail(), CONTRASENA);
        assertThat(plataforma.json().path("negocio").isNull()).isTrue();
        assertThat(plataforma.json().path("roles").get(0).asString()).isEqualTo("SUPER_ADMIN");
    }

    @Test
    void bloqueoTrasIntentosFallidos() {
        Usuario dueno = nuevoDueno();
        String email = dueno.cuenta().getEmail();
        // Five wrong passwords each give 401. The sixth attempt is refused with 429 and
        // Retry-After even though the password is right.
        for (int i = 0; i < 5; i++) {
            assertThat(login(email, "mala-clave1").estado()).isEqualTo(401);
        }
        Respuesta bloqueada = login(email, CONTRASENA);
        assertThat(bloqueada.estado()).isEqualTo(429);
        assertThat(bloqueada.codigo()).isEqualTo("DEMASIADAS_SOLICITUDES");
        assertThat(bloqueada.cruda().headers().firstValue("Retry-After")).isPresent();
        // CuentaBloqueada: el dueño recibe el aviso.
        assertThat(correo(CORREO, email, 1)[0]).isEqualTo("Bloqueamos tu cuenta de WelviTia por 15 minutos");
        // Exactly one message reaches this address, the lock notice.
        assertThat(CORREO.getReceivedMessagesForDomain(email)).hasSize(1);
    }

    @Test
    void rotacionConGraciaYReusoTardioCierraLaSesion() {
        Usuario dueno = nuevoDueno();
        Respuesta web = login(dueno.cuenta().getEmail(), CONTRASENA);
        // r1 is the first refresh cookie and r2 the one issued by refreshing with r1.
        String r1 = cookie(web);
        Respuesta segunda = post("/api/v1/auth/refresh", null, null, "Cookie", r1);
        String r2 = cookie(segunda);
        // Dentro de la gracia el refresh anterior todavía sirve (dos pestañas a la vez).
        assertThat(post("/api/v1/auth/refresh", null, null, "Cookie", r1).estado()).isEqualTo(200);

        // The session id comes from the refreshed access token, so the update hits this session's
        // row.
        UUID sesion = jwt.leerAccessToken(segunda.json().path("accessToken").asString()).sesionId();
        // Backdating rotado_en by five minutes makes r1 a reuse outside the grace window. That
        // closes the session, so r2 and the access token get 401 as well.
        jdbc.update("UPDATE sesiones SET rotado_en = now() - interval '5 minutes' WHERE id = ?", sesion);
        assertThat(post("/api/v1/auth/refresh", null, null, "Cookie", r1).codigo()).isEqualTo("SESION_INVALIDA");
        // El reuso tardío cierra la sesión: tampoco sirve el refresh vigente.
        assertThat(post("/api/v1/auth/refresh", null, null, "Cookie", r2).estado()).isEqualTo(401);
        assertThat(get("/api/v1/negocio", segunda.json().path("accessToken").asString()).estado()).isEqualTo(401);
    }

    @Test
    void misSesionesCerrarUnaYLasOtras() {
        Usuario dueno = nuevoDueno();
        String email = dueno.cuenta().getEmail();
        String a = login(email, CONTRASENA).json().path("accessToken").asString();
        String b = login(email, CONTRASENA).json().path("accessToken").asString();

        Respuesta lista = get("/api/v1/auth/sesiones", b);
        // Three sessions: the one behind dueno.token() and the two logins above. Exactly one is
        // flagged actual, the one of token b.
        assertThat(lista.json().size()).isEqualTo(3);
        String idA = jwt.leerAccessToken(a).sesionId().toString();
        int actuales = 0;
        for (var s : lista.json()) {
            actuales += s.path("actual").asBoolean() ? 1 : 0;
        }
        assertThat(actuales).isEqualTo(1);

        // Token b closes session a by id, and a then gets NO_AUTENTICADO.
        assertThat(llamar("DELETE", "/api/v1/auth/sesiones/" + idA, b, null).estado()).isEqualTo(204);
        // El token de una sesión cerrada ya no entra.
        assertThat(get("/api/v1/negocio", a).codigo()).isEqualTo("NO_AUTENTICADO");

        // cerrar-otras also ends the session of dueno.token(), leaving only b's in the list.
        assertThat(post("/api/v1/auth/sesiones/cerrar-otras", b, null).estado()).isEqualTo(204);
        assertThat(get("/api/v1/negocio", dueno.token()).estado()).isEqualTo(401);
        assertThat(get("/api/v1/auth/sesiones", b).json().size()).isEqualTo(1);
    }

    @Test
    void misNegociosCrearConTopeYCambiar() {
        Usuario dueno = nuevoDueno();
        Map<String, String> nuevo = Map.of("nombreNegocio", unico("Sucursal "), "tipoNegocio", "LAVASECO");
        // The owner's first business already fills the limit, so a second is refused with
        // LIMITE_NEGOCIOS until maximoNegocios is raised to 2.
        assertThat(post("/api/v1/auth/negocios", dueno.token(), nuevo).codigo()).isEqualTo("LIMITE_NEGOCIOS");

        Cuenta cuenta = cuentas.findById(dueno.cuenta().getId()).orElseThrow();
        cuenta.setMaximoNegocios(2);
        cuentas.save(cuenta);
        Respuesta creado = post("/api/v1/auth/negocios", dueno.token(), nuevo);
        assertThat(creado.estado()).isEqualTo(201);
        // The new business has its own tenant, and the returned token already belongs to it.
        String otro = creado.json().path("negocio").path("tenantId").asString();
        assertThat(otro).isNotEqualTo(dueno.tenantId().toString());
        String tokenOtro = creado.json().path("accessToken").asString();

        Respuesta mios = get("/api/v1/auth/negocios", tokenOtro);
        assertThat(mios.json().size()).isEqualTo(2);

        // Switching back issues a token for the original tenant. A tenant the account doesn't
        // belong to gets SIN_ACCESO_NEGOCIO.
        Respuesta cambio = post("/api/v1/auth/cambiar-negocio", tokenOtro, Map.of("tenantId", dueno.tenantId()));
        assertThat(cambio.estado()).isEqualTo(200);
        assertThat(jwt.leerAccessToken(cambio.json().path("accessToken").asString()).tenantId()).isEqualTo(dueno.tenantId());
        assertThat(post("/api/v1/auth/cambiar-negocio", tokenOtro, Map.of("tenantId", UUID.randomUUID()))
                .codigo()).isEqualTo("SIN_ACCESO_NEGOCIO");
    }
}
