/*
 * Checks two things: that the activity log is searchable without accents, and that the cleanup
 * task purges old rows. An owner reactivates an employee whose surname has a tilde, then searches
 * for it with the plain spelling and checks that an employee without permissions can't read the
 * log. A long-expired invitation is then saved directly through its repository.
 * TareasLimpieza.limpiar is called with the current instant, and the invitation must be gone.
 */
package com.welvitia.actividad;

import static org.assertj.core.api.Assertions.assertThat;

import com.welvitia.PruebaIntegracion;
import com.welvitia.empleados.Invitacion;
import com.welvitia.empleados.InvitacionRepository;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** J25: el registro de actividad busca sin tildes; la limpieza nocturna purga lo vencido. */
class ActividadTest extends PruebaIntegracion {

    @Autowired
    TareasLimpieza limpieza;
    @Autowired
    InvitacionRepository invitaciones;

    @Test
    void registroBuscaSinTildesYLimpiezaNocturna() {
        Usuario dueno = nuevoDueno();
        Usuario empleado = nuevoEmpleado(dueno.tenantId());
        var cuenta = empleado.cuenta();
        // The surname is changed before the reactivation so the logged entry carries "Muñoz" and
        // must be found by "munoz".
        cuenta.setApellido("Muñoz");
        cuentas.save(cuenta);
        assertThat(llamar("PATCH", "/api/v1/empleados/" + empleado.accesoId() + "/reactivar", dueno.token(), null)
                .estado()).isEqualTo(204);

        // The business is new, so exactly one entry matches: the reactivation.
        Respuesta lista = get("/api/v1/actividad?buscar=munoz", dueno.token());
        assertThat(lista.json().path("totalElementos").asLong()).isEqualTo(1);
        assertThat(lista.json().path("contenido").get(0).path("accion").asString()).isEqualTo("EMPLEADO_REACTIVADO");
        // The employee was made with no permissions and gets 403 on the log.
        assertThat(get("/api/v1/actividad", empleado.token()).estado()).isEqualTo(403);

        Invitacion vieja = new Invitacion();
        vieja.setId(UUID.randomUUID());
        vieja.setTenantId(dueno.tenantId());
        vieja.setEmail(unico("vieja") + "@prueba.test");
        vieja.setNombre("Vieja");
        vieja.setApellido("Invitación");
        vieja.setRol("EMPLEADO");
        // The token hash is any unique string here; it is never checked in this test.
        vieja.setTokenHash(UUID.randomUUID().toString());
        // Created 100 days ago and expired 95 days ago, so it lies far in the past relative to the
        // instant given to limpiar.
        vieja.setExpira(Instant.now().minus(95, ChronoUnit.DAYS));
        vieja.setCreadoEn(Instant.now().minus(100, ChronoUnit.DAYS));
        invitaciones.save(vieja);
        assertThat(limpieza.limpiar(Instant.now())).isPositive();
        assertThat(invitaciones.findById(vieja.getId())).isEmpty();
    }
}
