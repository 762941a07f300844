package com.welvitia.pedidos;

import static org.assertj.core.api.Assertions.assertThat;

import com.welvitia.PruebaIntegracion;
import com.welvitia.security.acceso.Permiso;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import tools.jackson.databind.JsonNode;

/** J13–J16: pedidos, prendas, abonos y el finalizado automático. */
class PedidosTest extends PruebaIntegracion {

    private static final ZoneId ZONA = ZoneId.of("America/Bogota");

    @Autowired
    private FinalizadoAutomatico finalizado;

    @Test
    void j13_crearListarContarEditarYTicket() {
        Usuario dueno = nuevoDueno();
        String tipo = tipo(dueno);
        String clave = UUID.randomUUID().toString();
        Map<String, Object> cuerpo = new HashMap<>(Map.of(
                "clienteNuevo", Map.of("nombre", "José", "apellido", "Núñez", "telefono", "3001234567"),
                "fechaEntrega", hoy().plusDays(2).toString(),
                "prendas", List.of(linea(tipo, 2), linea(tipo, 1)),
                "abonoInicial", Map.of("monto", 10000, "metodo", "EFECTIVO")));
        Respuesta creado = post("/api/v1/pedidos", dueno.token(), cuerpo, "Idempotency-Key", clave);
        assertThat(creado.estado()).isEqualTo(201);
        JsonNode p = creado.json();
        assertThat(p.path("numero").asString()).isEqualTo("#1");
        assertThat(p.path("total").decimalValue()).isEqualByComparingTo("60000");
        assertThat(p.path("saldo").decimalValue()).isEqualByComparingTo("50000");
        String id = p.path("id").asString();

        // Reenvío de la misma clave: el mismo pedido, sin cobrar dos veces.
        JsonNode otra = post("/api/v1/pedidos", dueno.token(), cuerpo, "Idempotency-Key", clave).json();
        assertThat(otra.path("id").asString()).isEqualTo(id);
        assertThat(otra.path("abonos").size()).isEqualTo(1);

        // Búsqueda sin tildes, por prefijo de teléfono, por número, y filtros.
        for (String filtro : List.of("buscar=jose", "buscar=nunez", "buscar=300123", "buscar=%231", "conSaldo=true",
                "estado=EN_PROCESO", "sinEntregar=true")) {
            assertThat(get("/api/v1/pedidos?" + filtro, dueno.token()).json().path("totalElementos").asLong())
                    .as(filtro).isEqualTo(1);
        }
        for (String filtro : List.of("buscar=maria", "estado=ENTREGADO", "vencidos=true")) {
            assertThat(get("/api/v1/pedidos?" + filtro, dueno.token()).json().path("totalElementos").asLong())
                    .as(filtro).isZero();
        }
        assertThat(get("/api/v1/pedidos?sort=cliente", dueno.token()).codigo()).isEqualTo("ORDENAMIENTO_NO_PERMITIDO");
        JsonNode resumen = get("/api/v1/pedidos/resumen", dueno.token()).json();
        assertThat(resumen.path("enProceso").asLong()).isEqualTo(1);
        assertThat(resumen.path("total").asLong()).isEqualTo(1);

        // Edición con If-Match: la versión vieja choca; la leída pasa y sube la versión.
        JsonNode detalle = get("/api/v1/pedidos/" + id, dueno.token()).json();
        long version = detalle.path("version").asLong();
        Map<String, Object> edicion = Map.of("fechaEntrega", hoy().plusDays(3).toString(), "descuento", 5000,
                "prendas", List.of(linea(tipo, 2, detalle.path("prendas").get(0).path("id").asString())));
        Respuesta vieja = llamar("PUT", "/api/v1/pedidos/" + id, dueno.token(), edicion, "If-Match", String.valueOf(version + 7));
        assertThat(vieja.estado()).isEqualTo(409);
        assertThat(vieja.codigo()).isEqualTo("CONFLICTO_CONCURRENCIA");
        JsonNode editado = llamar("PUT", "/api/v1/pedidos/" + id, dueno.token(), edicion, "If-Match", "\"" + version + "\"").json();
        assertThat(editado.path("prendas").size()).isEqualTo(1);
        assertThat(editado.path("total").decimalValue()).isEqualByComparingTo("35000");
        assertThat(editado.path("version").asLong()).isGreaterThan(version);

        JsonNode ticket = get("/api/v1/pedidos/" + id + "/ticket", dueno.token()).json();
        assertThat(ticket.path("numero").asString()).isEqualTo("#1");
        assertThat(ticket.path("piezas").asInt()).isEqualTo(2);
        assertThat(ticket.path("saldo").decimalValue()).isEqualByComparingTo("25000");
        assertThat(ticket.path("cliente").path("nombre").asString()).isEqualTo("José");
        assertThat(ticket.path("negocio").path("nombre").asString()).startsWith("Taller");
    }

    @Test
    void j14_estadosResponsableEntregaGarantia() {
        Usuario dueno = nuevoDueno();
        String tipo = tipo(dueno);
        JsonNode p = pedido(dueno, hoy(), linea(tipo, 1), linea(tipo, 1));
        String id = p.path("id").asString();
        String a = p.path("prendas").get(0).path("id").asString();
        String b = p.path("prendas").get(1).path("id").asString();

        Usuario empleado = nuevoEmpleado(dueno.tenantId(), Permiso.FINALIZAR_PRENDAS);
        JsonNode varias = patch("/api/v1/pedidos/" + id + "/prendas/estado", empleado,
                Map.of("prendaIds", List.of(a, b), "estado", "FINALIZADO")).json();
        assertThat(varias.path("estado").asString()).isEqualTo("FINALIZADO");

        // Responsable: un miembro activo sí; un acceso desconocido no.
        JsonNode asignado = patch("/api/v1/pedidos/" + id + "/prendas/" + a + "/responsable", dueno,
                Map.of("responsableId", empleado.accesoId())).json();
        assertThat(asignado.path("prendas").get(0).path("responsable").asString()).isEqualTo("Ana Prueba");
        assertThat(patch("/api/v1/pedidos/" + id + "/prendas/" + a + "/responsable", dueno,
                Map.of("responsableId", UUID.randomUUID())).estado()).isEqualTo(404);

        // Entregar pagado: el saldo entra como abono y las prendas quedan entregadas.
        JsonNode entregado = patch("/api/v1/pedidos/" + id + "/entregar", dueno, Map.of("prendaIds", List.of(a, b),
                "metodoSaldo", "TRANSFERENCIA", "claveAbono", UUID.randomUUID())).json();
        assertThat(entregado.path("estado").asString()).isEqualTo("ENTREGADO");
        assertThat(entregado.path("pagado").asBoolean()).isTrue();
        assertThat(entregado.path("abonos").get(0).path("metodo").asString()).isEqualTo("TRANSFERENCIA");

        // Garantía con cobro, idempotente por su clave.
        String clave = UUID.randomUUID().toString();
        Map<String, Object> garantia = Map.of("prendaIds", List.of(a), "motivo", "Costura suelta", "cobro", 5000);
        Respuesta abierta = post("/api/v1/pedidos/" + id + "/garantias", dueno.token(), garantia, "Idempotency-Key", clave);
        assertThat(abierta.estado()).isEqualTo(201);
        assertThat(abierta.json().path("estado").asString()).isEqualTo("EN_GARANTIA");
        assertThat(abierta.json().path("saldo").decimalValue()).isEqualByComparingTo("5000");
        JsonNode repetida = post("/api/v1/pedidos/" + id + "/garantias", dueno.token(), garantia, "Idempotency-Key", clave).json();
        assertThat(repetida.path("garantias").size()).isEqualTo(1);
        assertThat(repetida.path("cargoGarantia").decimalValue()).isEqualByComparingTo("5000");
    }

    @Test
    void transicionesYSusPermisos() {
        Usuario dueno = nuevoDueno();
        String tipo = tipo(dueno);
        JsonNode p = pedido(dueno, hoy().plusDays(1), linea(tipo, 1), linea(tipo, 1));
        String id = p.path("id").asString();
        String a = p.path("prendas").get(0).path("id").asString();
        String b = p.path("prendas").get(1).path("id").asString();
        String estadoA = "/api/v1/pedidos/" + id + "/prendas/" + a + "/estado";

        Usuario sinPermisos = nuevoEmpleado(dueno.tenantId(), Permiso.CREAR_PEDIDOS);
        assertThat(patch(estadoA, sinPermisos, Map.of("estado", "FINALIZADO")).codigo()).isEqualTo("SIN_PERMISO");
        // Un precio distinto del precio base del catálogo exige CAMBIAR_PRECIO.
        Map<String, Object> otroPrecio = new HashMap<>(linea(tipo, 1));
        otroPrecio.put("precioUnitario", 15000);
        assertThat(post("/api/v1/pedidos", sinPermisos.token(), Map.of("clienteId", p.path("cliente").path("id").asString(),
                "fechaEntrega", hoy().toString(), "prendas", List.of(otroPrecio)), "Idempotency-Key", UUID.randomUUID().toString())
                .codigo()).isEqualTo("SIN_PERMISO");

        Usuario finalizador = nuevoEmpleado(dueno.tenantId(), Permiso.FINALIZAR_PRENDAS);
        assertThat(patch(estadoA, finalizador, Map.of("estado", "FINALIZADO")).estado()).isEqualTo(200);
        assertThat(patch(estadoA, finalizador, Map.of("estado", "EN_PROCESO")).codigo()).isEqualTo("SIN_PERMISO");
        assertThat(patch(estadoA, finalizador, Map.of("estado", "ENTREGADO")).codigo()).isEqualTo("SIN_PERMISO");
        Usuario devolvedor = nuevoEmpleado(dueno.tenantId(), Permiso.DEVOLVER_PRENDAS);
        assertThat(patch(estadoA, devolvedor, Map.of("estado", "EN_PROCESO")).json().path("prendas").get(0)
                .path("historial").size()).isEqualTo(3);
        // FINALIZADO → EN_GARANTIA solo para prendas en garantía.
        patch(estadoA, dueno, Map.of("estado", "FINALIZADO"));
        assertThat(patch(estadoA, dueno, Map.of("estado", "EN_GARANTIA")).codigo()).isEqualTo("TRANSICION_INVALIDA");

        // Todas o ninguna: b sigue EN_PROCESO, así que a tampoco se entrega.
        Respuesta mezcla = patch("/api/v1/pedidos/" + id + "/prendas/estado", dueno,
                Map.of("prendaIds", List.of(a, b), "estado", "ENTREGADO"));
        assertThat(mezcla.estado()).isEqualTo(422);
        assertThat(mezcla.codigo()).isEqualTo("TRANSICION_INVALIDA");
        assertThat(get("/api/v1/pedidos/" + id, dueno.token()).json().path("prendas").get(0).path("estado").asString())
                .isEqualTo("FINALIZADO");

        // Entregar con saldo y cobrarlo exige REGISTRAR_ABONOS; sin cobrar, ENTREGAR_CON_SALDO.
        Usuario entregador = nuevoEmpleado(dueno.tenantId(), Permiso.ENTREGAR_PRENDAS);
        assertThat(patch("/api/v1/pedidos/" + id + "/entregar", entregador, Map.of("prendaIds", List.of(a),
                "metodoSaldo", "EFECTIVO", "claveAbono", UUID.randomUUID())).codigo()).isEqualTo("SIN_PERMISO");
        assertThat(patch(estadoA, entregador, Map.of("estado", "ENTREGADO")).codigo()).isEqualTo("SIN_PERMISO");
        assertThat(post("/api/v1/pedidos/" + id + "/garantias", dueno.token(), Map.of("prendaIds", List.of(a),
                "motivo", "Mancha"), "Idempotency-Key", UUID.randomUUID().toString()).codigo()).isEqualTo("PRENDA_NO_ENTREGADA");

        // Entregada hace casi ocho días (reenvío de la cola): la garantía de 7 días ya venció.
        String haceOchoDias = Instant.now().minus(Duration.ofDays(7).plusHours(23).plusMinutes(50)).toString();
        assertThat(patch(estadoA, dueno, Map.of("estado", "ENTREGADO"), "X-Ocurrido-En", haceOchoDias, "X-Cliente", "android").estado()).isEqualTo(200);
        assertThat(post("/api/v1/pedidos/" + id + "/garantias", dueno.token(), Map.of("prendaIds", List.of(a),
                "motivo", "Mancha"), "Idempotency-Key", UUID.randomUUID().toString()).codigo()).isEqualTo("GARANTIA_VENCIDA");
    }

    @Test
    void j15_abonosSaldoYAnulacion() {
        Usuario dueno = nuevoDueno();
        JsonNode p = pedido(dueno, hoy(), linea(tipo(dueno), 1));
        String id = p.path("id").asString();
        String clave = UUID.randomUUID().toString();
        Map<String, Object> abono = Map.of("monto", 8000, "metodo", "EFECTIVO");
        assertThat(post("/api/v1/pedidos/" + id + "/abonos", dueno.token(), abono, "Idempotency-Key", clave).estado())
                .isEqualTo(201);
        JsonNode repetido = post("/api/v1/pedidos/" + id + "/abonos", dueno.token(), abono, "Idempotency-Key", clave).json();
        assertThat(repetido.path("abonado").decimalValue()).isEqualByComparingTo("8000");
        assertThat(post("/api/v1/pedidos/" + id + "/abonos", dueno.token(), Map.of("monto", 12001, "metodo", "EFECTIVO"),
                "Idempotency-Key", UUID.randomUUID().toString()).codigo()).isEqualTo("ABONO_SUPERA_SALDO");

        Map<String, String> razon = Map.of("razon", "Cliente desistió");
        assertThat(patch("/api/v1/pedidos/" + id + "/anular", dueno, razon).codigo()).isEqualTo("PEDIDO_CON_ABONOS");
        // Anular el abono por su clave de registro.
        Map<String, String> anulacion = Map.of("motivo", "DEVOLUCION", "razon", "Se le devolvió");
        JsonNode sinAbono = patch("/api/v1/abonos/" + clave + "/anular", dueno, anulacion).json();
        assertThat(sinAbono.path("abonado").decimalValue()).isEqualByComparingTo("0");
        assertThat(sinAbono.path("abonos").get(0).path("anulado").asBoolean()).isTrue();
        assertThat(patch("/api/v1/abonos/" + clave + "/anular", dueno, anulacion).codigo()).isEqualTo("ABONO_YA_ANULADO");

        assertThat(patch("/api/v1/pedidos/" + id + "/anular", dueno, razon).json().path("estado").asString())
                .isEqualTo("ANULADO");
        assertThat(post("/api/v1/pedidos/" + id + "/abonos", dueno.token(), abono,
                "Idempotency-Key", UUID.randomUUID().toString()).codigo()).isEqualTo("PEDIDO_ANULADO");
        assertThat(get("/api/v1/pedidos/resumen", dueno.token()).json().path("anulados").asLong()).isEqualTo(1);
    }

    @Test
    void j16_finalizadoAutomaticoDeLosQueSeEntreganHoy() {
        Usuario dueno = nuevoDueno();
        var negocio = tenants.findById(dueno.tenantId()).orElseThrow();
        negocio.setFinalizadoAutomatico(true);
        tenants.save(negocio);
        LocalDate manana = hoy().plusDays(1);
        String id = pedido(dueno, manana, linea(tipo(dueno), 1)).path("id").asString();

        // El pase de medianoche de mañana (el mismo cuerpo que corre al arrancar).
        assertThat(finalizado.ejecutar(manana.atStartOfDay(ZONA).plusSeconds(5).toInstant())).isGreaterThanOrEqualTo(1);
        JsonNode prenda = get("/api/v1/pedidos/" + id, dueno.token()).json().path("prendas").get(0);
        assertThat(prenda.path("estado").asString()).isEqualTo("FINALIZADO");
        assertThat(prenda.path("historial").get(1).path("usuario").asString()).isEqualTo("Sistema");
    }

    // ----- Apoyo ----------------------------------------------------------------

    private static LocalDate hoy() {
        return LocalDate.now(ZONA);
    }

    private String tipo(Usuario u) {
        return post("/api/v1/tipos-prenda", u.token(), Map.of("nombre", unico("Camisa "), "precioBase", 20000))
                .json().path("id").asString();
    }

    private static Map<String, Object> linea(String tipo, int cantidad, String... id) {
        Map<String, Object> l = new HashMap<>(Map.of("tipoPrendaId", tipo, "cantidad", cantidad,
                "descripcion", "Ajuste de mangas", "precioUnitario", 20000));
        if (id.length > 0) {
            l.put("id", id[0]);
        }
        return l;
    }

    @SafeVarargs
    private JsonNode pedido(Usuario u, LocalDate entrega, Map<String, Object>... lineas) {
        String telefono = "3" + ThreadLocalRandom.current().nextLong(100_000_000L, 999_999_999L);
        Respuesta r = post("/api/v1/pedidos", u.token(), Map.of(
                "clienteNuevo", Map.of("nombre", "Ana", "apellido", "Pérez", "telefono", telefono),
                "fechaEntrega", entrega.toString(), "prendas", List.of(lineas)),
                "Idempotency-Key", UUID.randomUUID().toString());
        assertThat(r.estado()).isEqualTo(201);
        return r.json();
    }

    private Respuesta patch(String ruta, Usuario u, Object cuerpo, String... cabeceras) {
        return llamar("PATCH", ruta, u.token(), cuerpo, cabeceras);
    }
}
