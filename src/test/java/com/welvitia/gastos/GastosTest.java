/*
 * Follows expenses through their life over HTTP. It covers creation under an Idempotency-Key, a
 * payment to a team member with a numbered receipt and the amount in words, and an update guarded
 * by If-Match. Deletion, listing and sums filtered by state, restore and history come next. The
 * suma helper normalizes the returned sum to a plain string, so scale differences don't affect the
 * comparisons.
 */
package com.welvitia.gastos;

import static org.assertj.core.api.Assertions.assertThat;

import com.welvitia.PruebaIntegracion;
import com.welvitia.security.acceso.Permiso;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;

/** J20: gastos y pagos a personas del equipo. */
class GastosTest extends PruebaIntegracion {

    @Test
    void j20_registrarCorregirEliminarRestaurarYComprobante() {
        Usuario dueno = nuevoDueno();
        String clave = UUID.randomUUID().toString();
        Map<String, Object> arriendo = Map.of("razon", "Arriendo del local", "monto", 50000, "metodo", "EFECTIVO");
        // The idempotency key becomes the expense id, and repeating the same request returns that
        // id instead of creating a second expense.
        Respuesta creado = post("/api/v1/gastos", dueno.token(), arriendo, "Idempotency-Key", clave);
        assertThat(creado.estado()).isEqualTo(201);
        assertThat(post("/api/v1/gastos", dueno.token(), arriendo, "Idempotency-Key", clave).json().path("id").asString())
                .isEqualTo(clave);

        // Pago a una persona del equipo: número de comprobante y monto en letras.
        Usuario sinPagar = nuevoEmpleado(dueno.tenantId(), Permiso.REGISTRAR_GASTOS);
        Map<String, Object> pago = Map.of("razon", "Pago", "monto", 1500, "metodo", "TRANSFERENCIA",
                "tipo", "PAGO_PERSONA", "beneficiarioAccesoId", sinPagar.accesoId(), "detalle", "adelanto");
        // An employee with only REGISTRAR_GASTOS can't record a payment to a person, even naming
        // itself.
        assertThat(post("/api/v1/gastos", sinPagar.token(), pago, "Idempotency-Key", UUID.randomUUID().toString())
                .codigo()).isEqualTo("SIN_PERMISO");
        JsonNode pagado = post("/api/v1/gastos", dueno.token(), pago, "Idempotency-Key", UUID.randomUUID().toString()).json();
        // The reason sent is replaced by a generated label that starts with the beneficiary's
        // name.
        assertThat(pagado.path("razon").asString()).startsWith("Ganancia ocasional · Ana Prueba");
        JsonNode comprobante = get("/api/v1/gastos/" + pagado.path("id").asString() + "/comprobante", dueno.token()).json();
        // The first receipt in this business is number 1, and 1500 is written out as mil
        // quinientos.
        assertThat(comprobante.path("numero").asLong()).isEqualTo(1);
        assertThat(comprobante.path("montoEnLetras").asString().toLowerCase()).contains("mil quinientos");
        // A plain expense has no receipt.
        assertThat(get("/api/v1/gastos/" + clave + "/comprobante", dueno.token()).codigo()).isEqualTo("COMPROBANTE_NO_ENCONTRADO");

        JsonNode leido = get("/api/v1/gastos/" + clave, dueno.token()).json();
        Map<String, Object> corregido = Map.of("razon", "Arriendo de abril", "monto", 60000, "metodo", "EFECTIVO");
        // A stale version in If-Match is refused with CONFLICTO_CONCURRENCIA.
        assertThat(llamar("PUT", "/api/v1/gastos/" + clave, dueno.token(), corregido, "If-Match", "99").codigo())
                .isEqualTo("CONFLICTO_CONCURRENCIA");
        assertThat(llamar("PUT", "/api/v1/gastos/" + clave, dueno.token(), corregido,
                "If-Match", leido.path("version").asString()).json().path("monto").decimalValue()).isEqualByComparingTo("60000");
        // Rent corrected to 60000 plus the 1500 payment gives 61500.
        assertThat(suma(dueno, "")).isEqualTo("61500");

        // La suma cuenta solo los vigentes, sea cual sea el estado listado.
        assertThat(llamar("DELETE", "/api/v1/gastos/" + clave, dueno.token(), null).estado()).isEqualTo(204);
        assertThat(suma(dueno, "?estado=VIGENTES")).isEqualTo("1500");
        assertThat(suma(dueno, "?estado=TODOS")).isEqualTo("1500");
        assertThat(get("/api/v1/gastos?estado=TODOS", dueno.token()).json().path("totalElementos").asLong()).isEqualTo(2);
        assertThat(suma(dueno, "?estado=ELIMINADOS")).isEqualTo("0");
        // eliminados=true with buscar finds the deleted rent by its text.
        assertThat(get("/api/v1/gastos?eliminados=true&buscar=arriendo", dueno.token()).json().path("totalElementos").asLong())
                .isEqualTo(1);
        assertThat(post("/api/v1/gastos/" + clave + "/restaurar", dueno.token(), null).json().path("eliminado").asBoolean())
                .isFalse();
        // The history holds four entries after create, update, delete and restore.
        assertThat(get("/api/v1/gastos/" + clave + "/historial", dueno.token()).json().size()).isEqualTo(4);
    }

    /**
     * stripTrailingZeros followed by toPlainString turns 61500.00 into "61500" rather than
     * "6.15E+4".
     */
    private String suma(Usuario u, String filtro) {
        return get("/api/v1/gastos" + filtro, u.token()).json().path("suma").decimalValue().stripTrailingZeros().toPlainString();
    }
}
