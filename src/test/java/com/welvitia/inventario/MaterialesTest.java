package com.welvitia.inventario;

import static org.assertj.core.api.Assertions.assertThat;

import com.welvitia.PruebaIntegracion;
import com.welvitia.security.acceso.Permiso;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;

/** J21: materiales y movimientos de inventario. */
class MaterialesTest extends PruebaIntegracion {

    @Test
    void j21_materialesYReglasDeExistencia() {
        Usuario dueno = nuevoDueno();
        JsonNode hilo = post("/api/v1/materiales", dueno.token(),
                Map.of("nombre", "Hilo blanco", "unidad", "CARRETE", "stockMinimo", 2, "cantidadInicial", 5)).json();
        String id = hilo.path("id").asString();
        assertThat(hilo.path("cantidad").decimalValue()).isEqualByComparingTo("5");
        assertThat(post("/api/v1/materiales", dueno.token(),
                Map.of("nombre", "hilo BLANCO", "unidad", "CARRETE", "stockMinimo", 0)).codigo()).isEqualTo("MATERIAL_DUPLICADO");

        String ruta = "/api/v1/materiales/" + id + "/movimientos";
        String clave = UUID.randomUUID().toString();
        Map<String, Object> salida = Map.of("tipo", "SALIDA", "cantidad", 4, "razon", "Pedido #1");
        assertThat(post(ruta, dueno.token(), salida, "Idempotency-Key", clave).json().path("stockBajo").asBoolean()).isTrue();
        // El reintento no descuenta dos veces; sacar más de lo que hay se rechaza.
        assertThat(post(ruta, dueno.token(), salida, "Idempotency-Key", clave).json().path("cantidad").decimalValue())
                .isEqualByComparingTo("1");
        Respuesta sinStock = post(ruta, dueno.token(), Map.of("tipo", "SALIDA", "cantidad", 2, "razon", "Otro"),
                "Idempotency-Key", UUID.randomUUID().toString());
        assertThat(sinStock.estado()).isEqualTo(422);
        assertThat(sinStock.codigo()).isEqualTo("STOCK_INSUFICIENTE");
        assertThat(post(ruta, dueno.token(), Map.of("tipo", "ENTRADA", "cantidad", 10, "razon", "Compra"),
                "Idempotency-Key", UUID.randomUUID().toString()).json().path("cantidad").decimalValue()).isEqualByComparingTo("11");
        Usuario soloEntradas = nuevoEmpleado(dueno.tenantId(), Permiso.REGISTRAR_ENTRADAS);
        assertThat(post(ruta, soloEntradas.token(), salida, "Idempotency-Key", UUID.randomUUID().toString()).codigo())
                .isEqualTo("SIN_PERMISO");

        JsonNode historial = get(ruta, dueno.token()).json();
        assertThat(historial.path("totalElementos").asLong()).isEqualTo(3);
        assertThat(historial.path("contenido").get(0).path("razon").asString()).isEqualTo("Compra");
        assertThat(historial.path("contenido").get(2).path("razon").asString()).isEqualTo("Cantidad inicial");

        JsonNode editado = llamar("PUT", "/api/v1/materiales/" + id, dueno.token(),
                Map.of("nombre", "Hilo blanco 100", "unidad", "CARRETE", "stockMinimo", 20),
                "If-Match", get("/api/v1/materiales/" + id, dueno.token()).json().path("version").asString()).json();
        assertThat(editado.path("stockBajo").asBoolean()).isTrue();
        assertThat(get("/api/v1/materiales?stockBajo=true&buscar=hilo", dueno.token()).json().path("totalElementos").asLong())
                .isEqualTo(1);
        llamar("PATCH", "/api/v1/materiales/" + id + "/desactivar", dueno.token(), null);
        assertThat(post(ruta, dueno.token(), Map.of("tipo", "ENTRADA", "cantidad", 1, "razon", "Compra"),
                "Idempotency-Key", UUID.randomUUID().toString()).codigo()).isEqualTo("MATERIAL_INACTIVO");
        assertThat(get("/api/v1/materiales?estado=INACTIVOS", dueno.token()).json().path("totalElementos").asLong()).isEqualTo(1);
        assertThat(llamar("PATCH", "/api/v1/materiales/" + id + "/reactivar", dueno.token(), null)
                .json().path("activo").asBoolean()).isTrue();
    }
}
