/*
 * Checks the permission listing for an employee, and that creating an abbreviation needs the
 * CREAR_ABREVIATURAS grant while reading the business data needs the administrator role. One owner
 * and two employees share a tenant, and only one employee gets the grant.
 */
package com.welvitia.security.acceso;

import static org.assertj.core.api.Assertions.assertThat;

import com.welvitia.PruebaIntegracion;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** J11: mis permisos, y las reglas @PreAuthorize y @permisos.tiene aplicadas. */
class PermisosTest extends PruebaIntegracion {

    @Test
    void misPermisosYReglasDeRolYPermiso() {
        Usuario dueno = nuevoDueno();
        Usuario sinPermiso = nuevoEmpleado(dueno.tenantId());
        Usuario conPermiso = nuevoEmpleado(dueno.tenantId(), Permiso.CREAR_ABREVIATURAS);

        Respuesta mios = get("/api/v1/permisos/mios", conPermiso.token());
        assertThat(mios.json().path("admin").asBoolean()).isFalse();
        // Only the first listed permission is checked, and it must be the one granted.
        assertThat(mios.json().path("permisos").get(0).asString()).isEqualTo("CREAR_ABREVIATURAS");

        // unico makes the key distinct per run. The same body is sent first by the employee
        // without the grant, then by the one with it.
        Map<String, String> abreviatura = Map.of("clave", unico("c"), "valor", "Camisa");
        Respuesta negada = post("/api/v1/abreviaturas", sinPermiso.token(), abreviatura);
        assertThat(negada.estado()).isEqualTo(403);
        // The 403 carries the SIN_PERMISO code, which the business-data request below also
        // expects.
        assertThat(negada.codigo()).isEqualTo("SIN_PERMISO");
        assertThat(post("/api/v1/abreviaturas", conPermiso.token(), abreviatura).estado()).isEqualTo(201);

        // hasRole('ADMINISTRADOR'): el empleado no ve los datos del negocio.
        assertThat(get("/api/v1/negocio", conPermiso.token()).codigo()).isEqualTo("SIN_PERMISO");
    }
}
