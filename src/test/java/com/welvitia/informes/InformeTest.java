package com.welvitia.informes;

import static org.assertj.core.api.Assertions.assertThat;

import com.welvitia.PruebaIntegracion;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;

/** J37: informes de ventas y cartera. */
class InformeTest extends PruebaIntegracion {

    @Test
    void j37_ventasDelDiaYCartera() {
        Usuario dueno = nuevoDueno();
        JsonNode pedido = conMovimientos(dueno, "3006667788");

        JsonNode ventas = get("/api/v1/informes/ventas", dueno.token()).json();
        assertThat(ventas.path("pedidos").asLong()).isEqualTo(1);
        assertThat(ventas.path("ventas").decimalValue()).isEqualByComparingTo("40000");
        assertThat(ventas.path("ticketPromedio").decimalValue()).isEqualByComparingTo("40000");
        assertThat(ventas.path("ingresos").decimalValue()).isEqualByComparingTo("15000");
        assertThat(ventas.path("porMetodo").get(0).path("metodo").asString()).isEqualTo("EFECTIVO");
        assertThat(ventas.path("agrupacion").asString()).isEqualTo("HORA");
        assertThat(ventas.path("serie").size()).isEqualTo(24);

        JsonNode cartera = get("/api/v1/informes/cartera", dueno.token()).json();
        assertThat(cartera.path("totalAdeudado").decimalValue()).isEqualByComparingTo("25000");
        assertThat(cartera.path("pedidosConSaldo").asLong()).isEqualTo(1);
        assertThat(cartera.path("mayoresSaldos").get(0).path("id").asString()).isEqualTo(pedido.path("id").asString());
        assertThat(cartera.path("proximos").asLong()).isEqualTo(1);
        assertThat(cartera.path("porEntregar").get(0).path("piezasPendientes").asLong()).isEqualTo(2);

        assertThat(get("/api/v1/informes/cartera", nuevoEmpleado(dueno.tenantId()).token()).estado()).isEqualTo(403);
    }
}
