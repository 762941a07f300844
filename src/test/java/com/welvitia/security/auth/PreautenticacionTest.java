/*
 * Runs Google sign-in and the pre-authentication token paths against a fake Google server. That
 * server is started as a child Java process before the tests, polled until its certificates
 * endpoint answers, and stopped after them. Tests fetch ID tokens for a chosen email and audience
 * from its /token endpoint. The injected JdbcTemplate marks businesses for deletion directly, so
 * the login responses switch to the pre-authentication path. The first test walks a Google account
 * from sign-up to account deletion, and the second recovers a password owner's business.
 */
package com.welvitia.security.auth;

import static org.assertj.core.api.Assertions.assertThat;

import com.welvitia.PruebaIntegracion;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * J7 y J8: Google (con el sustituto de stubs/ en el puerto de las pruebas) y los caminos con el
 * token de preautenticación.
 */
class PreautenticacionTest extends PruebaIntegracion {

    /**
     * Read from the WELVITIA_GOOGLE_PRUEBAS environment variable, with 8098 as the fallback. The
     * same value is used to start the stub, probe it and request tokens.
     */
    private static final String PUERTO_GOOGLE = System.getenv().getOrDefault("WELVITIA_GOOGLE_PRUEBAS", "8098");
    /**
     * The audience accepted on sign-in; a token issued for any other audience must be refused.
     */
    private static final String AUDIENCIA = "welvitia-pruebas.apps.googleusercontent.com";
    /**
     * One shared client serves both the readiness probe and the token requests.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Set in arrancarGoogle and destroyed in pararGoogle, so the process lives for the whole
     * class.
     */
    private static Process google;

    @Autowired
    JdbcTemplate jdbc;

    @BeforeAll
    static void arrancarGoogle() throws Exception {
        // Uses the executable of the current JVM, falling back to "java" on the PATH. It launches
        // the stub source file directly, with the port as its only argument. inheritIO sends the
        // stub's output to the test log.
        String java = ProcessHandle.current().info().command().orElse("java");
        google = new ProcessBuilder(java, "stubs/GoogleFalso.java", PUERTO_GOOGLE).inheritIO().start();
        // Tries up to 150 times and sleeps 100 ms after each failed connection, so it waits about
        // 15 seconds while the port stays closed. A 200 from the certificates endpoint ends the
        // wait.
        for (int i = 0; i < 150; i++) {
            try {
                if (HTTP.send(HttpRequest.newBuilder(URI.create(
                        "http://127.0.0.1:" + PUERTO_GOOGLE + "/oauth2/v3/certs")).build(),
                        HttpResponse.BodyHandlers.discarding()).statusCode() == 200) {
                    return;
                }
            } catch (java.io.IOException aunNo) {
                Thread.sleep(100);
            }
        }
        // Reached when no attempt got a 200, which fails the whole class before any test runs.
        throw new AssertionError("El Google de pruebas no arrancó");
    }

    @AfterAll
    static void pararGoogle() {
        google.destroy();
    }

    /**
     * The email is URL-encoded and the audience is appended as given. The response body is
     * returned as the ID token.
     */
    private static String tokenGoogle(String email, String aud) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + PUERTO_GOOGLE + "/token?email="
                + URLEncoder.encode(email, StandardCharsets.UTF_8) + "&aud=" + aud)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void googleRegistraCreaElPrimerNegocioYEliminaLaCuentaConfirmandoConGoogle() throws Exception {
        String email = unico("gabi") + "@prueba.test";
        // Wrong audience: the same email is refused with SESION_INVALIDA.
        assertThat(post("/api/v1/auth/google", null,
                Map.of("idToken", tokenGoogle(email, "otra.apps.googleusercontent.com"))).codigo())
                .isEqualTo("SESION_INVALIDA");

        Respuesta nueva = post("/api/v1/auth/google", null, Map.of("idToken", tokenGoogle(email, AUDIENCIA)));
        assertThat(nueva.estado()).isEqualTo(200);
        // A new Google account gets a pre-authentication token and no businesses in deletion.
        String preauth = nueva.json().path("preauthToken").asString();
        assertThat(nueva.json().path("negociosEnEliminacion").size()).isZero();

        // No bearer token is sent; the pre-authentication token alone authorises creating the
        // first business, which returns 201.
        Respuesta primero = post("/api/v1/auth/crear-primer-negocio", null, Map.of("preauthToken", preauth,
                "nombreNegocio", unico("Modas "), "tipoNegocio", "MODISTERIA", "aceptaTerminos", true));
        assertThat(primero.estado()).isEqualTo(201);
        UUID tenant = UUID.fromString(primero.json().path("negocio").path("tenantId").asString());

        // Signing in again now returns the created business directly. tieneContrasena is false
        // because the account never set a password.
        Respuesta otraVez = post("/api/v1/auth/google", null, Map.of("idToken", tokenGoogle(email, AUDIENCIA)));
        assertThat(otraVez.json().path("negocio").path("tenantId").asString()).isEqualTo(tenant.toString());
        assertThat(otraVez.json().path("cuenta").path("tieneContrasena").asBoolean()).isFalse();

        // Con su negocio en eliminación entra preautenticado y elimina su cuenta confirmando con Google.
        jdbc.update("UPDATE tenants SET eliminacion_solicitada_en = now() WHERE id = ?", tenant);
        // With the business marked, Google sign-in lists it under negociosEnEliminacion and hands
        // out a new pre-authentication token.
        Respuesta pre = post("/api/v1/auth/google", null, Map.of("idToken", tokenGoogle(email, AUDIENCIA)));
        assertThat(pre.json().path("negociosEnEliminacion").get(0).path("tenantId").asString())
                .isEqualTo(tenant.toString());
        String token = pre.json().path("preauthToken").asString();
        // A Google token for a different email does not confirm the deletion. Only a token for the
        // account's own email yields 204.
        assertThat(post("/api/v1/auth/eliminar-cuenta", null, Map.of("preauthToken", token, "tenantId", tenant,
                "googleIdToken", tokenGoogle(unico("otro") + "@prueba.test", AUDIENCIA)))
                .codigo()).isEqualTo("CONFIRMACION_INCORRECTA");
        assertThat(post("/api/v1/auth/eliminar-cuenta", null, Map.of("preauthToken", token, "tenantId", tenant,
                "googleIdToken", tokenGoogle(email, AUDIENCIA))).estado()).isEqualTo(204);
        // The account id comes from the first sign-in; after deletion its eliminadaEn must be set.
        assertThat(cuentas.findById(UUID.fromString(nueva.json().path("cuenta").path("id").asString()))
                .orElseThrow().getEliminadaEn()).isNotNull();
    }

    @Test
    void recuperarUnNegocioEnEliminacion() {
        Usuario dueno = nuevoDueno();
        // Marks the owner's business for deletion with origin DUENO, bypassing the API.
        jdbc.update("UPDATE tenants SET eliminacion_solicitada_en = now(), eliminacion_origen = 'DUENO' "
                + "WHERE id = ?", dueno.tenantId());
        // The password login now returns only a pre-authentication token and no accessToken.
        Respuesta login = post("/api/v1/auth/login", null,
                Map.of("identificador", dueno.cuenta().getEmail(), "contrasena", CONTRASENA));
        String preauth = login.json().path("preauthToken").asString();
        assertThat(login.json().path("accessToken").isMissingNode()).isTrue();

        // A malformed token gives SESION_INVALIDA, and a valid token with a tenant the account
        // doesn't own gives SIN_ACCESO_NEGOCIO.
        assertThat(post("/api/v1/auth/recuperar-negocio", null,
                Map.of("preauthToken", "no-es-un-token", "tenantId", dueno.tenantId())).codigo())
                .isEqualTo("SESION_INVALIDA");
        assertThat(post("/api/v1/auth/recuperar-negocio", null,
                Map.of("preauthToken", preauth, "tenantId", UUID.randomUUID())).codigo())
                .isEqualTo("SIN_ACCESO_NEGOCIO");
        // Un token de preautenticación no sirve como access token.
        assertThat(get("/api/v1/negocio", preauth).estado()).isEqualTo(401);

        // Recovery clears eliminacionSolicitadaEn and returns an access token that can read the
        // business data.
        Respuesta recuperado = post("/api/v1/auth/recuperar-negocio", null,
                Map.of("preauthToken", preauth, "tenantId", dueno.tenantId()));
        assertThat(recuperado.estado()).isEqualTo(200);
        assertThat(tenants.findById(dueno.tenantId()).orElseThrow().getEliminacionSolicitadaEn()).isNull();
        assertThat(get("/api/v1/negocio", recuperado.json().path("accessToken").asString()).estado()).isEqualTo(200);
    }
}
