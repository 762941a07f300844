/*
 * Drives an owner's deletion request through the HTTP endpoint, then runs TareasEliminacion.diaria
 * directly. Instead of waiting, it uses JdbcTemplate to backdate timestamps. The request needs the
 * password and the business name: a name that differs only in case fails with 422, and surrounding
 * spaces are accepted. The request is then backdated past 90 days, and two more owners are created
 * whose trials ended 355 and 400 days ago. A single nightly run purges the first owner, warns the
 * second and deletes the third as abandoned, and the test checks the mail for each.
 */
package com.welvitia.eliminacion;

import static org.assertj.core.api.Assertions.assertThat;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.welvitia.PruebaIntegracion;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** J34: pedir la eliminación del negocio; avisos, programación y borrado de cada noche. */
class EliminacionTest extends PruebaIntegracion {

    /**
     * GreenMail collects outgoing mail so that correo() can read the confirmation, warning and
     * deletion messages.
     */
    @RegisterExtension
    static GreenMailExtension correos = servidorCorreo();

    @Autowired
    private TareasEliminacion tareas;
    @Autowired
    private JdbcTemplate jdbc;

    /** Un dueño cuya prueba gratis venció hace tantos días. */
    private Usuario vencidoHace(int dias) {
        // make_interval is PostgreSQL syntax; it moves the trial end back by that many days so the
        // nightly task sees an account expired that long ago.
        Usuario u = nuevoDueno();
        jdbc.update("UPDATE cuentas SET prueba_hasta = now() - make_interval(days => ?) WHERE id = ?",
                dias, u.cuenta().getId());
        return u;
    }

    /**
     * Reads the deletion timestamp, the deletion origin and the abandonment-warning date of one
     * tenant straight from the table.
     */
    private Map<String, Object> tenant(UUID id) {
        return jdbc.queryForMap("SELECT eliminado_en, eliminacion_origen, aviso_abandono_para FROM tenants WHERE id = ?", id);
    }

    @Test
    void j34_eliminacionPedidaConElNombreYTareasNocturnas() {
        Usuario dueno = nuevoDueno();
        String nombre = tenants.findById(dueno.tenantId()).orElseThrow().getNombre();
        String ruta = "/api/v1/negocio/eliminacion";
        // Upper-casing makes the name differ only by case, and that is rejected with 422
        // CONFIRMACION_INCORRECTA.
        Respuesta mal = post(ruta, dueno.token(), Map.of("confirmacion", CONTRASENA, "nombre", nombre.toUpperCase()));
        assertThat(mal.estado()).isEqualTo(422);
        assertThat(mal.codigo()).isEqualTo("CONFIRMACION_INCORRECTA");

        // The same name padded with spaces is accepted.
        Respuesta bien = post(ruta, dueno.token(), Map.of("confirmacion", CONTRASENA, "nombre", " " + nombre + " "));
        assertThat(bien.estado()).isEqualTo(200);
        // seBorraEl lies 90 days ahead; toDays truncates, so the few seconds the test takes can
        // turn the result into 89.
        assertThat(Duration.between(Instant.now(), Instant.parse(bien.json().path("seBorraEl").asString())).toDays())
                .isBetween(89L, 90L);
        assertThat(correo(correos, dueno.cuenta().getEmail(), 1)[0]).startsWith("Eliminaste " + nombre);
        // Once deletion is requested, the owner's token stops working and the business endpoint
        // answers 401.
        assertThat(get("/api/v1/negocio", dueno.token()).estado()).isEqualTo(401);

        // 91 days is past the 90-day window returned above, so the nightly task treats this
        // request as due.
        jdbc.update("UPDATE tenants SET eliminacion_solicitada_en = now() - interval '91 days' WHERE id = ?",
                dueno.tenantId());
        Usuario porAvisar = vencidoHace(355);
        Usuario abandonado = vencidoHace(400);
        // One run covers all three cases: the due request, a trial expired 355 days ago that only
        // gets a warning, and one expired 400 days ago that is deleted with origin ABANDONO.
        tareas.diaria();

        assertThat(tenant(dueno.tenantId()).get("eliminado_en")).isNotNull();
        // Besides the tenant getting eliminado_en, the owner's account row is gone.
        assertThat(cuentas.findById(dueno.cuenta().getId())).isEmpty();
        assertThat(tenant(porAvisar.tenantId()).get("aviso_abandono_para")).isNotNull();
        assertThat(correo(correos, porAvisar.cuenta().getEmail(), 1)[0]).contains(" se eliminará el ");
        assertThat(tenant(abandonado.tenantId()).get("eliminacion_origen")).isEqualTo("ABANDONO");
        assertThat(correo(correos, abandonado.cuenta().getEmail(), 1)[0]).endsWith(" se eliminó por falta de uso");
    }
}
