/*
 * Checks the cash summary endpoint and its movement listing against the running API. An order with
 * movements comes from the inherited conMovimientos helper, which returns the order's id. Two
 * payments are then added to that order and voided with different reasons. The test compares the
 * overall totals, the totals per payment method and the totals per day. It then exercises the
 * type, text and method filters, a refused sort, a refused date range and the denial for an
 * employee.
 */
package com.welvitia.resumen;

import static org.assertj.core.api.Assertions.assertThat;

import com.welvitia.PruebaIntegracion;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;

/** J36: resumen de caja y sus movimientos. */
class ResumenTest extends PruebaIntegracion {

    /**
     * Registers a payment with a fresh random Idempotency-Key, then voids it by putting that same
     * key in the /abonos/{clave}/anular path. The void call depends on the key also naming the
     * payment. Any status below 300 is accepted for the payment, and exactly 200 for the void.
     */
    private void abonoAnulado(Usuario u, String pedido, int monto, String metodo, String motivo) {
        String clave = UUID.randomUUID().toString();
        assertThat(post("/api/v1/pedidos/" + pedido + "/abonos", u.token(), Map.of("monto", monto, "metodo", metodo),
                "Idempotency-Key", clave).estado()).isLessThan(300);
        assertThat(llamar("PATCH", "/api/v1/abonos/" + clave + "/anular", u.token(),
                Map.of("motivo", motivo, "razon", "Prueba")).estado()).isEqualTo(200);
    }

    /**
     * Compares the four money fields of one totals node with isEqualByComparingTo. A value such as
     * 25000.00 therefore still matches the expected string "25000".
     */
    private static void totales(JsonNode t, String ingresos, String devoluciones, String egresos, String neto) {
        assertThat(t.path("ingresos").decimalValue()).isEqualByComparingTo(ingresos);
        assertThat(t.path("devoluciones").decimalValue()).isEqualByComparingTo(devoluciones);
        assertThat(t.path("egresos").decimalValue()).isEqualByComparingTo(egresos);
        assertThat(t.path("neto").decimalValue()).isEqualByComparingTo(neto);
    }

    @Test
    void j36_netoEsAbonosMenosDevolucionesMenosGastos() {
        Usuario dueno = nuevoDueno();
        String pedido = conMovimientos(dueno, "3005556677").path("id").asString();
        // The voided transfer carries the reason DEVOLUCION and the voided cash payment carries
        // ERROR_REGISTRO. Only the first shows up as a refund: cash devoluciones stays at 0 below.
        abonoAnulado(dueno, pedido, 10000, "TRANSFERENCIA", "DEVOLUCION");
        abonoAnulado(dueno, pedido, 5000, "EFECTIVO", "ERROR_REGISTRO");

        JsonNode r = get("/api/v1/resumen", dueno.token()).json();
        // Either state is accepted, so only the totals below decide the result.
        assertThat(r.path("estado").asString()).isIn("EN_CURSO", "CERRADO");
        // neto is ingresos minus devoluciones minus egresos. Overall this is 25000 - 10000 - 5000
        // = 10000, in cash 15000 - 0 - 5000 = 10000, and in transfers 10000 - 10000 - 0 = 0.
        totales(r.path("total"), "25000", "10000", "5000", "10000");
        totales(r.path("efectivo"), "15000", "0", "5000", "10000");
        totales(r.path("transferencias"), "10000", "10000", "0", "0");
        // The first entry of dias is expected to carry the same figures as the overall total.
        totales(r.path("dias").get(0), "25000", "10000", "5000", "10000");

        String movimientos = "/api/v1/resumen/movimientos";
        // Without filters the listing counts four movements, and filtering by type DEVOLUCION
        // leaves exactly one.
        assertThat(get(movimientos, dueno.token()).json().path("totalElementos").asLong()).isEqualTo(4);
        assertThat(get(movimientos + "?tipo=DEVOLUCION", dueno.token()).json().path("totalElementos").asLong()).isEqualTo(1);
        assertThat(get(movimientos + "?buscar=HILOS", dueno.token()).json().path("contenido").get(0).path("tipo").asString())
                .isEqualTo("GASTO");
        // The text search and the method filter combine, so together they narrow the listing to a
        // single movement.
        assertThat(get(movimientos + "?buscar=diaz&metodo=EFECTIVO", dueno.token()).json().path("totalElementos").asLong())
                .isEqualTo(1);
        // Sorting by monto is refused with its own error code rather than ignored.
        assertThat(get(movimientos + "?sort=monto,asc", dueno.token()).codigo()).isEqualTo("ORDENAMIENTO_NO_PERMITIDO");

        // Today is taken in the America/Bogota zone. A range from 400 days back up to today must
        // be refused with RANGO_FECHAS_INVALIDO.
        LocalDate hoy = LocalDate.now(ZoneId.of("America/Bogota"));
        assertThat(get("/api/v1/resumen?desde=" + hoy.minusDays(400) + "&hasta=" + hoy, dueno.token()).codigo())
                .isEqualTo("RANGO_FECHAS_INVALIDO");
        // An employee of the same tenant gets 403 from the summary.
        assertThat(get("/api/v1/resumen", nuevoEmpleado(dueno.tenantId()).token()).estado()).isEqualTo(403);
    }
}
