/*
 * Exercises team management over HTTP. An owner invites a member, the invitee reads and accepts
 * the mailed link, and the owner edits the member's permissions, deactivates, reactivates and
 * removes them. Other tests check that the owner's access can't be edited, deactivated or removed,
 * and that the last active administrator is protected once the business has no owner. They also
 * check that expiring, resending and cancelling an invitation invalidate its links, and that an
 * existing account accepts without a password. Finally, an imported person without an account is
 * invited by email and joined to their existing access record.
 */
package com.welvitia.empleados;

import static org.assertj.core.api.Assertions.assertThat;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.welvitia.PruebaIntegracion;
import com.welvitia.security.acceso.Acceso;
import com.welvitia.security.cuenta.Cuenta;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;

import tools.jackson.databind.JsonNode;

/** J22 equipo y J23 aceptar invitación, con las reglas de dueño, último admin y vigencia de la invitación. */
class EquipoTest extends PruebaIntegracion {

    /**
     * GreenMail captures the invitation and notice emails that correo() reads the tokens and text
     * from.
     */
    @RegisterExtension
    static GreenMailExtension correos = servidorCorreo();

    /**
     * Gives direct access to stored invitations so a test can move an expiry into the past.
     */
    @Autowired
    InvitacionRepository invitaciones;

    /**
     * Invites email as an EMPLOYEE named Luis Gómez; callers check the status or error code on the
     * returned Respuesta.
     */
    private Respuesta invitar(Usuario admin, String email) {
        return post("/api/v1/empleados", admin.token(),
                Map.of("nombre", "Luis", "apellido", "Gómez", "email", email, "rol", "EMPLEADO"));
    }

    /**
     * Scans the team list for the member with this email and returns null when none matches;
     * asString(null) yields null for an entry without email, and equals then returns false.
     */
    private JsonNode miembro(Usuario admin, String email) {
        for (JsonNode m : get("/api/v1/empleados", admin.token()).json()) {
            if (email.equals(m.path("email").asString(null))) {
                return m;
            }
        }
        return null;
    }

    @Test
    void invitarAceptarYGestionarAlMiembro() {
        Usuario dueno = nuevoDueno();
        String email = unico("nuevo") + "@prueba.test";
        Respuesta inv = invitar(dueno, email);
        assertThat(inv.estado()).isEqualTo(201);
        // creadoEn must be present as a value, not a JSON null.
        assertThat(inv.json().path("creadoEn").isNull()).isFalse();
        // The new invitation is the only pending one.
        assertThat(get("/api/v1/empleados/invitaciones", dueno.token()).json().size()).isEqualTo(1);

        // Waits for the first mail to this address and reads the token from element 1 of correo's
        // result.
        String token = tokenDelEnlace(correo(correos, email, 1)[1]);
        Respuesta info = get("/api/v1/invitaciones/" + token, null);
        assertThat(info.json().path("email").asString()).isEqualTo(email);
        // An address with no account yet must choose a password when accepting.
        assertThat(info.json().path("requiereContrasena").asBoolean()).isTrue();
        String aceptar = "/api/v1/invitaciones/" + token + "/aceptar";
        // Both a missing password and a too-short one fail validation without using up the
        // invitation, since a valid accept still succeeds afterwards.
        assertThat(post(aceptar, null, Map.of()).codigo()).isEqualTo("VALIDACION");
        assertThat(post(aceptar, null, Map.of("contrasena", "corta")).codigo()).isEqualTo("VALIDACION");
        assertThat(post(aceptar, null, Map.of("contrasena", CONTRASENA)).estado()).isEqualTo(204);
        // A second accept with the same token fails, so the token works only once.
        assertThat(post(aceptar, null, Map.of("contrasena", CONTRASENA)).codigo()).isEqualTo("INVITACION_INVALIDA");
        Cuenta nueva = cuentas.buscarPorEmail(email).orElseThrow();
        // The stored hash matches the chosen password.
        assertThat(encoder.matches(CONTRASENA, nueva.getPasswordHash())).isTrue();

        JsonNode m = miembro(dueno, email);
        // Member routes are keyed by accesoId, the member's access within this business.
        String ruta = "/api/v1/empleados/" + m.path("accesoId").asString();
        Respuesta editado = llamar("PUT", ruta, dueno.token(), Map.of("nombre", "Luis", "apellido", "Gómez",
                "rol", "EMPLEADO", "permisos", List.of("CREAR_PEDIDOS")));
        assertThat(editado.estado()).isEqualTo(200);
        assertThat(editado.json().path("permisos").toString()).contains("CREAR_PEDIDOS");
        assertThat(llamar("PATCH", ruta + "/desactivar", dueno.token(), null).estado()).isEqualTo(204);
        // A deactivated member stays in the list with activo false.
        assertThat(miembro(dueno, email).path("activo").asBoolean()).isFalse();
        assertThat(llamar("PATCH", ruta + "/reactivar", dueno.token(), null).estado()).isEqualTo(204);
        // After reactivation the member appears among the assignable ones.
        assertThat(get("/api/v1/empleados/asignables", dueno.token()).json().toString())
                .contains(m.path("accesoId").asString());
        assertThat(llamar("DELETE", ruta, dueno.token(), null).estado()).isEqualTo(204);
        // Deleting removes the member from the list altogether.
        assertThat(miembro(dueno, email)).isNull();
        // El aviso del cambio de permisos y el de la desactivación también salen por correo.
        assertThat(correo(correos, email, 3)[0]).contains("desactiv");
    }

    @Test
    void duenoYUltimoAdministradorProtegidos() {
        Usuario dueno = nuevoDueno();
        // A second administrator in the same business, used to act against the owner.
        Usuario otro = entrar(nuevaCuenta(unico("admin") + "@prueba.test"), dueno.tenantId(), "ADMINISTRADOR");
        String rutaDueno = "/api/v1/empleados/" + dueno.accesoId();
        Map<String, Object> comoEmpleado = Map.of("nombre", "Ana", "apellido", "Prueba", "rol", "EMPLEADO");
        // Neither another administrator nor the owner can move the owner's access to EMPLOYEE.
        assertThat(llamar("PUT", rutaDueno, otro.token(), comoEmpleado).codigo()).isEqualTo("DUENO_PROTEGIDO");
        assertThat(llamar("PUT", rutaDueno, dueno.token(), comoEmpleado).codigo()).isEqualTo("DUENO_PROTEGIDO");
        assertThat(llamar("PATCH", rutaDueno + "/desactivar", otro.token(), null).codigo()).isEqualTo("DUENO_PROTEGIDO");
        assertThat(llamar("DELETE", rutaDueno, otro.token(), null).codigo()).isEqualTo("DUENO_PROTEGIDO");
        // An administrator deleting its own access gets VALIDACION rather than DUENO_PROTEGIDO.
        assertThat(llamar("DELETE", "/api/v1/empleados/" + otro.accesoId(), otro.token(), null).codigo())
                .isEqualTo("VALIDACION");

        // Sin dueño, nadie deja el negocio sin un administrador activo.
        var negocio = tenants.findById(dueno.tenantId()).orElseThrow();
        // Clearing duenoCuentaId through the repository makes the former owner an ordinary
        // administrator for the checks below.
        negocio.setDuenoCuentaId(null);
        tenants.save(negocio);
        // With two active administrators, deactivating one is allowed.
        assertThat(llamar("PATCH", "/api/v1/empleados/" + otro.accesoId() + "/desactivar", dueno.token(), null)
                .estado()).isEqualTo(204);
        // The former owner is now the only active administrator, so demoting it is refused with
        // ULTIMO_ADMIN.
        assertThat(llamar("PUT", rutaDueno, dueno.token(), comoEmpleado).codigo()).isEqualTo("ULTIMO_ADMIN");
        // A third administrator is added and at once deactivated by the former owner; its token
        // then fails with 401, so a deactivated access can no longer act.
        Usuario tercero = entrar(nuevaCuenta(unico("admin") + "@prueba.test"), dueno.tenantId(), "ADMINISTRADOR");
        llamar("PATCH", "/api/v1/empleados/" + tercero.accesoId() + "/desactivar", dueno.token(), null);
        assertThat(llamar("PATCH", rutaDueno + "/desactivar", tercero.token(), null).estado()).isEqualTo(401);
    }

    @Test
    void invitacionVencidaReenviadaCanceladaYCuentaExistente() {
        Usuario dueno = nuevoDueno();
        String email = unico("vence") + "@prueba.test";
        UUID id = UUID.fromString(invitar(dueno, email).json().path("id").asString());
        String primero = tokenDelEnlace(correo(correos, email, 1)[1]);
        Invitacion inv = invitaciones.findById(id).orElseThrow();
        // An expiry one minute in the past makes the link invalid, while the invitation still
        // appears as pending.
        inv.setExpira(Instant.now().minusSeconds(60));
        invitaciones.save(inv);
        assertThat(get("/api/v1/invitaciones/" + primero, null).codigo()).isEqualTo("INVITACION_INVALIDA");
        assertThat(get("/api/v1/empleados/invitaciones", dueno.token()).json().size()).isEqualTo(1);

        String base = "/api/v1/empleados/invitaciones/" + id;
        // Resending sends a second mail with a new token, and the first token stops working.
        assertThat(post(base + "/reenviar", dueno.token(), null).estado()).isEqualTo(204);
        String segundo = tokenDelEnlace(correo(correos, email, 2)[1]);
        assertThat(segundo).isNotEqualTo(primero);
        assertThat(get("/api/v1/invitaciones/" + segundo, null).estado()).isEqualTo(200);
        assertThat(get("/api/v1/invitaciones/" + primero, null).codigo()).isEqualTo("INVITACION_INVALIDA");
        // The first DELETE cancels the invitation; the second finds nothing and gets
        // INVITACION_NO_ENCONTRADA.
        assertThat(llamar("DELETE", base, dueno.token(), null).estado()).isEqualTo(204);
        assertThat(llamar("DELETE", base, dueno.token(), null).codigo()).isEqualTo("INVITACION_NO_ENCONTRADA");
        // The resent link is dead too once the invitation is cancelled.
        assertThat(get("/api/v1/invitaciones/" + segundo, null).codigo()).isEqualTo("INVITACION_INVALIDA");

        // Ya en el equipo: no se invita. Una cuenta con contraseña acepta sin enviar otra.
        assertThat(invitar(dueno, dueno.cuenta().getEmail()).codigo()).isEqualTo("EMPLEADO_YA_EN_EQUIPO");
        // nuevaCuenta creates an account that already has a password; the result of the invitation
        // itself is not checked, only the mail it sends.
        String existente = nuevaCuenta(unico("existe") + "@prueba.test").getEmail();
        invitar(dueno, existente);
        String token = tokenDelEnlace(correo(correos, existente, 1)[1]);
        assertThat(get("/api/v1/invitaciones/" + token, null).json().path("requiereContrasena").asBoolean()).isFalse();
        assertThat(post("/api/v1/invitaciones/" + token + "/aceptar", null, Map.of()).estado()).isEqualTo(204);
        // The existing account ends up as an active member.
        assertThat(miembro(dueno, existente).path("activo").asBoolean()).isTrue();
    }

    @Test
    void invitarPersonaImportada() {
        Usuario dueno = nuevoDueno();
        // Builds an inactive account with no email and an inactive EMPLOYEE access in the owner's
        // business, the shape the invitacion-importada endpoint accepts.
        Cuenta importada = new Cuenta();
        importada.setId(UUID.randomUUID());
        importada.setUsuario(unico("importado."));
        importada.setNombre("Rosa");
        importada.setApellido("Importada");
        importada.setActivo(false);
        cuentas.save(importada);
        Acceso acceso = new Acceso();
        acceso.setCuentaId(importada.getId());
        acceso.setTenantId(dueno.tenantId());
        acceso.setActivo(false);
        acceso.getRoles().add(roles.findByNombre("EMPLEADO").orElseThrow());
        acceso = accesos.save(acceso);

        String email = unico("rosa") + "@prueba.test";
        String ruta = "/api/v1/empleados/" + acceso.getId() + "/invitacion-importada";
        // The invitation is tied to the existing access, as the returned accesoId shows.
        Respuesta inv = post(ruta, dueno.token(), Map.of("correo", email));
        assertThat(inv.estado()).isEqualTo(201);
        assertThat(inv.json().path("accesoId").asString()).isEqualTo(acceso.getId().toString());
        // A second invitation while one is pending is refused with INVITACION_PENDIENTE.
        assertThat(post(ruta, dueno.token(), Map.of("correo", email)).codigo()).isEqualTo("INVITACION_PENDIENTE");
        // The owner's access has an account, so inviting it this way is refused with
        // NO_ES_IMPORTADO_SIN_CUENTA.
        assertThat(post("/api/v1/empleados/" + dueno.accesoId() + "/invitacion-importada", dueno.token(),
                Map.of("correo", email)).codigo()).isEqualTo("NO_ES_IMPORTADO_SIN_CUENTA");

        String token = tokenDelEnlace(correo(correos, email, 1)[1]);
        assertThat(post("/api/v1/invitaciones/" + token + "/aceptar", null, Map.of("contrasena", CONTRASENA))
                .estado()).isEqualTo(204);
        // Accepting activates the same access record and points it at the account created for the
        // invited email.
        Acceso unido = accesos.findById(acceso.getId()).orElseThrow();
        assertThat(unido.isActivo()).isTrue();
        assertThat(unido.getCuentaId()).isEqualTo(cuentas.buscarPorEmail(email).orElseThrow().getId());
    }
}
