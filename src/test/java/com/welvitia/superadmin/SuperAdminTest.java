/*
 * Integration tests for managing SuperAdmins and for platform mail. The first test has the
 * principal invite a SuperAdmin by email; the invitee accepts through the link token, and the test
 * then checks who may invite, cancel or remove. The second test runs the principal's startup
 * initializer by hand, and the new principal sets a password through the recovery link. The last
 * test calls the expiry-notice job directly with chosen instants and publishes a CuentaVerificada
 * event to trigger the registration notice to the principal.
 */
package com.welvitia.superadmin;

import static org.assertj.core.api.Assertions.assertThat;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.welvitia.PruebaIntegracion;
import com.welvitia.security.cuenta.Cuenta;
import com.welvitia.security.cuenta.CuentaVerificada;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;

/** J29 SuperAdmins y J30 correos por evento y por tarea programada. */
class SuperAdminTest extends PruebaIntegracion {

    @RegisterExtension
    static GreenMailExtension correos = servidorCorreo();

    /**
     * Called directly with a chosen instant, so the tests do not depend on the job's schedule.
     */
    @Autowired
    AvisosVencimiento avisos;
    @Autowired
    ApplicationEventPublisher eventos;

    @Test
    void invitarAceptarYQuitarSuperAdmins() {
        Usuario principal = superAdmin(PlataformaTest.PRINCIPAL);
        String email = unico("sa") + "@prueba.test";
        String base = "/api/v1/admin/superadmins";
        Map<String, Object> invitacion = Map.of("email", email, "nombre", "Sara", "apellido", "Admin");
        assertThat(post(base + "/invitaciones", principal.token(), invitacion).estado()).isEqualTo(204);
        // The invitation token is read from the link in the invitation message.
        String token = tokenDelEnlace(correo(correos, email, 1)[1]);
        assertThat(get("/api/v1/invitaciones/superadmin/" + token, null).json().path("email").asString())
                .isEqualTo(email);
        String aceptar = "/api/v1/invitaciones/superadmin/" + token + "/aceptar";
        // An empty body fails validation. The first accept with a password succeeds, and a second
        // accept finds the invitation already used.
        assertThat(post(aceptar, null, Map.of()).codigo()).isEqualTo("VALIDACION");
        assertThat(post(aceptar, null, Map.of("contrasena", CONTRASENA)).estado()).isEqualTo(204);
        assertThat(post(aceptar, null, Map.of("contrasena", CONTRASENA)).codigo()).isEqualTo("INVITACION_INVALIDA");
        Cuenta nueva = cuentas.buscarPorEmail(email).orElseThrow();
        assertThat(nueva.isSuperAdmin()).isTrue();
        assertThat(encoder.matches(CONTRASENA, nueva.getPasswordHash())).isTrue();
        // Once accepted, the same address cannot be invited again.
        assertThat(post(base + "/invitaciones", principal.token(), invitacion).codigo()).isEqualTo("CORREO_EN_USO");

        // Solo el principal invita, cancela y quita; al principal no se le quita.
        Usuario otro = superAdmin(email);
        // The new SuperAdmin's listing says soyPrincipal is false, yet it still includes their own
        // address.
        Respuesta lista = get(base, otro.token());
        assertThat(lista.json().path("soyPrincipal").asBoolean()).isFalse();
        assertThat(lista.json().path("superAdmins").toString()).contains(email);
        Map<String, Object> tercera = Map.of("email", unico("sa") + "@prueba.test", "nombre", "T", "apellido", "A");
        assertThat(post(base + "/invitaciones", otro.token(), tercera).codigo()).isEqualTo("SOLO_SUPERADMIN_PRINCIPAL");
        assertThat(post(base + "/invitaciones", principal.token(), tercera).estado()).isEqualTo(204);
        // Takes the first pending invitation's id from the principal's listing.
        String pendiente = get(base, principal.token()).json().path("invitaciones").get(0).path("id").asString();
        assertThat(llamar("DELETE", base + "/invitaciones/" + pendiente, otro.token(), null).codigo())
                .isEqualTo("SOLO_SUPERADMIN_PRINCIPAL");
        assertThat(llamar("DELETE", base + "/invitaciones/" + pendiente, principal.token(), null).estado()).isEqualTo(204);
        // Deleting the same invitation twice answers INVITACION_NO_ENCONTRADA the second time.
        assertThat(llamar("DELETE", base + "/invitaciones/" + pendiente, principal.token(), null).codigo())
                .isEqualTo("INVITACION_NO_ENCONTRADA");
        // The principal cannot remove themself.
        assertThat(llamar("DELETE", base + "/" + principal.cuenta().getId(), principal.token(), null).codigo())
                .isEqualTo("SUPERADMIN_PRINCIPAL");
        assertThat(llamar("DELETE", base + "/" + UUID.randomUUID(), principal.token(), null).codigo())
                .isEqualTo("SUPERADMIN_NO_ENCONTRADO");
        assertThat(llamar("DELETE", base + "/" + nueva.getId(), principal.token(), null).estado()).isEqualTo(204);
        // Removing the second SuperAdmin revokes their session immediately.
        assertThat(get("/api/v1/admin/resumen", otro.token()).estado()).isEqualTo(401);
    }

    @Test
    void principalCreadoAlArrancarSinContrasena() {
        String email = unico("principal") + "@prueba.test";
        // The configured address has a leading space and is upper case, yet the account is found
        // below by the plain lower-case address.
        var inicializador = new InicializadorSuperAdminPrincipal(cuentas, new SuperAdminProperties(" " + email.toUpperCase(), 72),
                "Super", "Admin");
        // Runs a second time to show that a repeated startup does not fail on the existing
        // account.
        inicializador.run();
        inicializador.run();
        Cuenta principal = cuentas.buscarPorEmail(email).orElseThrow();
        assertThat(principal.isSuperAdmin()).isTrue();
        // The principal starts with no password but is already verified, which is why the recovery
        // link below can set one.
        assertThat(principal.getPasswordHash()).isNull();
        assertThat(principal.isVerificada()).isTrue();

        // Define su contraseña con el enlace del correo y entra al panel.
        assertThat(post("/api/v1/auth/recuperar-contrasena", null, Map.of("email", email)).estado()).isEqualTo(202);
        String token = tokenDelEnlace(correo(correos, email, 1)[1]);
        assertThat(post("/api/v1/auth/restablecer-contrasena", null, Map.of("token", token, "contrasenaNueva", CONTRASENA))
                .estado()).isEqualTo(204);
        // Logging in with the new password gives the SUPER_ADMIN role and access to the panel.
        Respuesta entrada = post("/api/v1/auth/login", null, Map.of("identificador", email, "contrasena", CONTRASENA));
        assertThat(entrada.json().path("roles").get(0).asString()).isEqualTo("SUPER_ADMIN");
        assertThat(get("/api/v1/admin/resumen", entrada.json().path("accessToken").asString()).estado()).isEqualTo(200);
    }

    @Test
    void avisosDeVencimientoYDeRegistro() {
        Usuario dueno = nuevoDueno();
        Cuenta cuenta = cuentas.findById(dueno.cuenta().getId()).orElseThrow();
        Instant ahora = Instant.now();
        // A trial that ends three days from the chosen instant.
        cuenta.setPruebaHasta(ahora.plus(3, ChronoUnit.DAYS));
        cuentas.save(cuenta);
        // enviar returns how many notices it sent, here at least one.
        assertThat(avisos.enviar(ahora)).isPositive();
        assertThat(correo(correos, cuenta.getEmail(), 1)[0]).endsWith("vence en 3 días");
        // A second run at the same instant sends nothing new, so the address still has one
        // message.
        avisos.enviar(ahora);
        assertThat(correos.getReceivedMessagesForDomain(cuenta.getEmail())).hasSize(1);
        assertThat(get("/api/v1/notificaciones", dueno.token()).json().path("contenido").get(0).path("tipo")
                .asString()).isEqualTo("VENCIMIENTO");
        // Vencida: un segundo aviso, una sola vez.
        avisos.enviar(ahora.plus(4, ChronoUnit.DAYS));
        // Four days later the trial has ended, so a second notice with a different subject goes
        // out.
        assertThat(correo(correos, cuenta.getEmail(), 2)[0]).endsWith("venció");

        // The event is enough to mail the principal a notice that carries the new owner's name in
        // the subject.
        eventos.publishEvent(new CuentaVerificada(unico("nuevo") + "@prueba.test", "Nuevo Dueño"));
        assertThat(correo(correos, PlataformaTest.PRINCIPAL, 1)[0]).isEqualTo("Nuevo registro en WelviTia: Nuevo Dueño");
    }
}
