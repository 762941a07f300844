/*
 * Checks the database through plain SQL on the program's own connection. It confirms that
 * migration version 1 applied its script with the seeded roles and the single platform
 * configuration row. It shows that the licencias_negocio view follows the owner account's plan and
 * dates. It also checks that SinTildes folds accents exactly as PostgreSQL's translate does with
 * the same character lists. Each test makes its own owner, so rows from other tests don't
 * interfere.
 */
package com.welvitia;

import static org.assertj.core.api.Assertions.assertThat;

import com.welvitia.common.busqueda.SinTildes;
import com.welvitia.security.cuenta.Cuenta;
import com.welvitia.tenant.domain.PlanTenant;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** El esquema V1 aplicado al arrancar, la vista de licencias y el plegado de tildes en SQL. */
class EsquemaTest extends PruebaIntegracion {

    @Autowired
    JdbcTemplate jdbc;

    @Test
    void v1AplicadoConSusSemillas() {
        // Only a successful history row for version '1' is read, and its script name must match
        // the initial schema file.
        assertThat(jdbc.queryForObject("select script from flyway_schema_history where success and version = '1'",
                String.class)).isEqualTo("V1__esquema_inicial.sql");
        assertThat(jdbc.queryForList("select nombre from roles order by nombre", String.class))
                .containsExactly("ADMINISTRADOR", "EMPLEADO");
        assertThat(jdbc.queryForObject("select count(*) from configuracion_plataforma where id = 1", Integer.class))
                .isEqualTo(1);
    }

    @Test
    void licenciasNegocioSaleDeLaCuentaDelDueno() {
        Usuario dueno = nuevoDueno();
        Map<String, Object> prueba = jdbc.queryForMap(
                "select plan, prueba_hasta, vence from licencias_negocio where tenant_id = ?", dueno.tenantId());
        assertThat(prueba.get("plan")).isEqualTo("DEMO");
        // A new owner from nuevaCuenta starts a trial, so the view shows plan DEMO and a vence
        // equal to prueba_hasta.
        assertThat(prueba.get("vence")).isEqualTo(prueba.get("prueba_hasta"));

        Cuenta cuenta = cuentas.findById(dueno.cuenta().getId()).orElseThrow();
        // The instant is truncated to whole seconds so the exact equality at the end doesn't
        // depend on sub-second precision.
        Instant hasta = Instant.now().plus(90, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS);
        cuenta.setPlan(PlanTenant.LICENCIADO);
        cuenta.setLicenciaHasta(hasta);
        // Only the account is saved. The view's plan and vence change with no write to
        // licencias_negocio itself.
        cuentas.save(cuenta);
        Map<String, Object> licencia = jdbc.queryForMap(
                "select plan, vence from licencias_negocio where tenant_id = ?", dueno.tenantId());
        assertThat(licencia.get("plan")).isEqualTo("LICENCIADO");
        assertThat(((Timestamp) licencia.get("vence")).toInstant()).isEqualTo(hasta);
    }

    @Test
    void sinTildesCoincideConElTranslateDeSql() {
        String texto = "ÁÉÍÓÚ Ñandú Güiro Çà âãèëêìïîòöôõùû";
        // The SQL side lowercases the text, then translates it with the same two lists SinTildes
        // exposes. Any drift between those lists and plegar makes the assertion fail.
        String enSql = jdbc.queryForObject("select translate(lower(?), ?, ?)", String.class,
                texto, SinTildes.CON_TILDE, SinTildes.SIN_TILDE);
        assertThat(SinTildes.plegar(texto)).isEqualTo(enSql);
        // patron trims, folds accents, escapes _ and % with a backslash and wraps the result in %
        // for a contains search: " Ñandú_100% " becomes "%nandu\_100\%%".
        assertThat(SinTildes.patron(" Ñandú_100% ")).isEqualTo("%nandu\\_100\\%%");
    }
}
