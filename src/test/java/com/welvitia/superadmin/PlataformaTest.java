/*
 * Integration tests for the SuperAdmin platform endpoints. They cover the summary, business and
 * owner listings, platform configuration and the action log, license and business-limit changes,
 * blocking, owner transfer, deletion recovery, and support sessions. Each test gets a fresh owner
 * and the principal SuperAdmin from superAdmin(PRINCIPAL). The tests then check both the HTTP
 * answer and, through the cuentas and tenants repositories, the stored state. Some steps change
 * entities directly through those repositories to reach states such as an expired license or a
 * missing owner.
 */
package com.welvitia.superadmin;

import static org.assertj.core.api.Assertions.assertThat;

import com.welvitia.PruebaIntegracion;
import com.welvitia.common.tiempo.Fechas;
import com.welvitia.security.cuenta.Cuenta;
import com.welvitia.tenant.domain.PlanTenant;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** J26 panel, J27 licencias y negocios, J28 sesión de soporte del SuperAdmin. */
class PlataformaTest extends PruebaIntegracion {

    /**
     * The principal SuperAdmin's address; SuperAdminTest uses it too.
     */
    static final String PRINCIPAL = "superadmin@welvitia.test";

    @Test
    void panelDuenosBitacoraYConfiguracion() {
        Usuario sa = superAdmin(PRINCIPAL);
        Usuario dueno = nuevoDueno();
        String nombre = tenants.findById(dueno.tenantId()).orElseThrow().getNombre();
        // An ordinary owner is forbidden from the admin summary.
        assertThat(get("/api/v1/admin/resumen", dueno.token()).estado()).isEqualTo(403);
        assertThat(get("/api/v1/admin/resumen", sa.token()).json().path("total").asLong()).isPositive();
        // Spaces in the generated business name are encoded by hand as %20 for the query string.
        Respuesta negocios = get("/api/v1/admin/negocios?sort=registro,desc&buscar="
                + nombre.replace(" ", "%20"), sa.token());
        // A newly registered business shows the PRUEBA state.
        assertThat(negocios.json().path("contenido").get(0).path("estado").asString()).isEqualTo("PRUEBA");
        // Sorting by slug is refused with its own error code.
        assertThat(get("/api/v1/admin/negocios?sort=slug", sa.token()).codigo()).isEqualTo("ORDENAMIENTO_NO_PERMITIDO");
        assertThat(get("/api/v1/admin/negocios/" + dueno.tenantId(), sa.token()).json().path("nombre").asString())
                .isEqualTo(nombre);
        assertThat(get("/api/v1/admin/negocios/" + UUID.randomUUID(), sa.token()).codigo())
                .isEqualTo("NEGOCIO_NO_ENCONTRADO");
        // Searching by the owner's email must match exactly one owner.
        assertThat(get("/api/v1/admin/duenos?buscar=" + dueno.cuenta().getEmail(), sa.token())
                .json().path("totalElementos").asLong()).isEqualTo(1);
        assertThat(get("/api/v1/admin/yo", sa.token()).json().path("principal").asBoolean()).isTrue();

        // Solo el principal cambia la configuración.
        String telefono = String.valueOf(System.nanoTime() % 10_000_000_000L);
        // The phone is built from System.nanoTime() modulo 10^10, so it is at most ten digits and
        // differs between runs. That lets the action-log search below find exactly this one
        // change.
        Map<String, Object> config = Map.of("diasPrueba", 30, "diasAviso", 7, "empresaNombre", "WelviTia",
                "empresaTelefono", telefono, "empresaWeb", "");
        // A second SuperAdmin with a unique address, who is not the principal.
        Usuario otro = superAdmin(unico("sa") + "@prueba.test");
        assertThat(get("/api/v1/admin/yo", otro.token()).json().path("principal").asBoolean()).isFalse();
        assertThat(llamar("PUT", "/api/v1/admin/configuracion", otro.token(), config).codigo())
                .isEqualTo("SOLO_SUPERADMIN_PRINCIPAL");
        assertThat(llamar("PUT", "/api/v1/admin/configuracion", sa.token(), config).estado()).isEqualTo(200);
        // The non-principal can still read the configuration the principal saved.
        assertThat(get("/api/v1/admin/configuracion", otro.token()).json().path("empresaTelefono").asString())
                .isEqualTo(telefono);
        Respuesta acciones = get("/api/v1/admin/acciones?accion=CONFIGURACION_CAMBIADA&buscar=" + telefono, sa.token());
        assertThat(acciones.json().path("totalElementos").asLong()).isEqualTo(1);
        // A desde later than hasta is rejected as SOLICITUD_INVALIDA.
        assertThat(get("/api/v1/admin/acciones?desde=2026-02-01&hasta=2026-01-01", sa.token()).codigo())
                .isEqualTo("SOLICITUD_INVALIDA");
    }

    @Test
    void licenciaSeSumaSobreElCalendarioDeBogota() {
        Usuario sa = superAdmin(PRINCIPAL);
        Usuario dueno = nuevoDueno();
        String ruta = "/api/v1/admin/negocios/" + dueno.tenantId() + "/licencia";
        // Four bodies that must all be rejected: no amount, two months, months and days together,
        // and 91 days.
        for (Object cuerpo : new Object[] {Map.of(), Map.of("meses", 2), Map.of("meses", 1, "dias", 1),
                Map.of("dias", 91)}) {
            assertThat(llamar("PATCH", ruta, sa.token(), cuerpo).codigo()).isEqualTo("SOLICITUD_INVALIDA");
        }
        // En prueba: tres meses desde hoy.
        Instant antes = Instant.now();
        // The time is taken before the call. The stored end must then fall between antes plus
        // three months and now plus three months, both computed as calendar months in Fechas.ZONA.
        Respuesta r = llamar("PATCH", ruta, sa.token(), Map.of("meses", 3));
        assertThat(r.json().path("estado").asString()).isEqualTo("LICENCIADO");
        Instant hasta = cuentas.findById(dueno.cuenta().getId()).orElseThrow().getLicenciaHasta();
        assertThat(hasta).isBetween(antes.atZone(Fechas.ZONA).plusMonths(3).toInstant(),
                Instant.now().atZone(Fechas.ZONA).plusMonths(3).toInstant());
        // Vigente: los días se suman sobre su fin.
        String rutaDueno = "/api/v1/admin/duenos/" + dueno.cuenta().getId();
        // On a license still running, ten days are added to its current end, so the new end equals
        // the old one plus ten calendar days exactly.
        assertThat(llamar("PATCH", rutaDueno + "/licencia", sa.token(), Map.of("dias", 10)).estado()).isEqualTo(204);
        assertThat(cuentas.findById(dueno.cuenta().getId()).orElseThrow().getLicenciaHasta())
                .isEqualTo(hasta.atZone(Fechas.ZONA).plusDays(10).toInstant());
        // Vencida: cuenta desde hoy.
        Cuenta cuenta = cuentas.findById(dueno.cuenta().getId()).orElseThrow();
        // An end forty days in the past makes the license expired. The next grant then counts from
        // now, not from that old end.
        cuenta.setLicenciaHasta(Instant.now().minus(40, ChronoUnit.DAYS));
        cuentas.save(cuenta);
        antes = Instant.now();
        llamar("PATCH", rutaDueno + "/licencia", sa.token(), Map.of("meses", 1));
        assertThat(cuentas.findById(cuenta.getId()).orElseThrow().getLicenciaHasta())
                .isAfterOrEqualTo(antes.atZone(Fechas.ZONA).plusMonths(1).toInstant());
        assertThat(cuentas.findById(cuenta.getId()).orElseThrow().getPlan()).isEqualTo(PlanTenant.LICENCIADO);
        // The owner gets a LICENCIA notification as the newest item.
        assertThat(get("/api/v1/notificaciones", dueno.token()).json().path("contenido").get(0).path("tipo")
                .asString()).isEqualTo("LICENCIA");

        assertThat(llamar("PATCH", rutaDueno + "/maximo", sa.token(), Map.of("maximo", 5)).estado()).isEqualTo(204);
        assertThat(cuentas.findById(cuenta.getId()).orElseThrow().getMaximoNegocios()).isEqualTo(5);
        // The SuperAdmin's own account is not an owner here, so the limit change answers
        // CUENTA_NO_ENCONTRADA.
        assertThat(llamar("PATCH", "/api/v1/admin/duenos/" + sa.cuenta().getId() + "/maximo", sa.token(),
                Map.of("maximo", 5)).codigo()).isEqualTo("CUENTA_NO_ENCONTRADA");
        var negocio = tenants.findById(dueno.tenantId()).orElseThrow();
        // With the business's owner cleared, granting a license through the business path fails
        // with SIN_DUENO.
        negocio.setDuenoCuentaId(null);
        tenants.save(negocio);
        assertThat(llamar("PATCH", ruta, sa.token(), Map.of("meses", 1)).codigo()).isEqualTo("SIN_DUENO");
    }

    @Test
    void bloquearCambiarDuenoYRecuperar() {
        Usuario sa = superAdmin(PRINCIPAL);
        Usuario dueno = nuevoDueno();
        String base = "/api/v1/admin/negocios/" + dueno.tenantId();
        Respuesta bloqueado = llamar("PATCH", base + "/bloquear", sa.token(), Map.of("motivo", "Falta de pago"));
        assertThat(bloqueado.json().path("estado").asString()).isEqualTo("BLOQUEADO");
        // Blocking the business cuts the owner's session, which now gets 401.
        assertThat(get("/api/v1/empleados", dueno.token()).estado()).isEqualTo(401);
        assertThat(llamar("PATCH", base + "/desbloquear", sa.token(), null).json().path("activo").asBoolean()).isTrue();

        Usuario admin = entrar(nuevaCuenta(unico("admin") + "@prueba.test"), dueno.tenantId(), "ADMINISTRADOR");
        Usuario empleado = nuevoEmpleado(dueno.tenantId());
        Respuesta admins = get(base + "/administradores", sa.token());
        // The list holds the owner and the new administrator, owner first; the employee is not
        // included.
        assertThat(admins.json().size()).isEqualTo(2);
        assertThat(admins.json().get(0).path("dueno").asBoolean()).isTrue();
        // An employee cannot be made owner, only an active administrator can.
        assertThat(llamar("PUT", base + "/dueno", sa.token(), Map.of("cuentaId", empleado.cuenta().getId())).codigo())
                .isEqualTo("NO_ES_ADMIN_ACTIVO");
        assertThat(llamar("PUT", base + "/dueno", sa.token(), Map.of("cuentaId", admin.cuenta().getId())).estado())
                .isEqualTo(200);
        assertThat(tenants.findById(dueno.tenantId()).orElseThrow().getDuenoCuentaId())
                .isEqualTo(admin.cuenta().getId());

        // Recovery applies only to a business whose deletion was requested, so it fails until
        // eliminacionSolicitadaEn is set.
        assertThat(llamar("PATCH", base + "/recuperar", sa.token(), null).codigo()).isEqualTo("NEGOCIO_NO_EN_ELIMINACION");
        var negocio = tenants.findById(dueno.tenantId()).orElseThrow();
        negocio.setEliminacionSolicitadaEn(Instant.now());
        tenants.save(negocio);
        assertThat(llamar("PATCH", base + "/recuperar", sa.token(), null).json().path("eliminacionSolicitadaEn")
                .isNull()).isTrue();
        // Four entries, as many as the successful block, unblock, owner change and recovery calls
        // above.
        assertThat(get("/api/v1/admin/acciones?negocio=" + dueno.tenantId(), sa.token())
                .json().path("totalElementos").asLong()).isEqualTo(4);
    }

    @Test
    void sesionDeSoporte() {
        Usuario sa = superAdmin(PRINCIPAL);
        Usuario dueno = nuevoDueno();
        // Opening support returns a token carrying both the ADMINISTRADOR and SOPORTE roles.
        Respuesta soporte = post("/api/v1/admin/negocios/" + dueno.tenantId() + "/soporte", sa.token(),
                Map.of("motivo", "El dueño pidió ayuda"));
        assertThat(soporte.estado()).isEqualTo(200);
        assertThat(soporte.json().path("roles").toString()).contains("ADMINISTRADOR", "SOPORTE");
        String token = soporte.json().path("accessToken").asString();
        assertThat(get("/api/v1/empleados", token).estado()).isEqualTo(200);
        // The owner is notified that a support session started.
        assertThat(get("/api/v1/notificaciones", dueno.token()).json().path("contenido").get(0).path("tipo")
                .asString()).isEqualTo("SOPORTE");
        // The owner's token cannot end the session; only the support token can.
        assertThat(post("/api/v1/auth/soporte/terminar", dueno.token(), null).estado()).isEqualTo(403);
        assertThat(post("/api/v1/auth/soporte/terminar", token, null).estado()).isEqualTo(204);
        // After the session ends, the support token gets 401, while the SuperAdmin's own session
        // stays valid.
        assertThat(get("/api/v1/empleados", token).estado()).isEqualTo(401);
        assertThat(get("/api/v1/admin/resumen", sa.token()).estado()).isEqualTo(200);
    }
}
