/*
 * Integration tests for the download sync. The first test takes a full copy and then a
 * differential from its cursor that lists deletions. It also covers the sub-syncs for stock
 * movements, expense changes, activity and the ticket, and what an employee may see. The second
 * test gives two rows the same cambio_en at a page boundary and walks the pages with desde and
 * continuar, to show that none is lost. The last test checks that the X-Ocurrido-En header is
 * accepted only together with X-Cliente android and only inside a time margin.
 */
package com.welvitia.sincronizacion;

import static org.assertj.core.api.Assertions.assertThat;

import com.welvitia.PruebaIntegracion;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

import tools.jackson.databind.JsonNode;

/** J35: sincronización de bajada y la hora en que ocurrió una operación. */
class SyncTest extends PruebaIntegracion {

    @Autowired
    private NamedParameterJdbcTemplate jdbc;

    @Autowired
    private TransactionTemplate transacciones;

    /**
     * URL-encodes the cursor so the colons of an ISO-8601 instant reach the server intact as a
     * query value.
     */
    private static String desde(String cursor) {
        return "?desde=" + URLEncoder.encode(cursor, StandardCharsets.UTF_8);
    }

    @Test
    void j35_copiaCompletaLuegoDiferencialConBorradosYSubSyncs() {
        Usuario dueno = nuevoDueno();
        // Seeds one order with its client, garment type and material. The counts of exactly 1
        // checked below, including the single movement at the movimientos sub-sync, depend on
        // this.
        conMovimientos(dueno, "3007778899");
        String abreviatura = post("/api/v1/abreviaturas", dueno.token(), Map.of("clave", "bol", "valor", "bolsillo"))
                .json().path("id").asString();
        String gasto = UUID.randomUUID().toString();
        // The Idempotency-Key doubles as the expense id. The later DELETE and the eliminados entry
        // "gastos:" + gasto both use it.
        post("/api/v1/gastos", dueno.token(), Map.of("razon", "Luz", "monto", 3000, "metodo", "EFECTIVO"),
                "Idempotency-Key", gasto);

        // With no desde parameter the server answers with a full copy and completo set to true.
        JsonNode completo = get("/api/v1/sync/bajar", dueno.token()).json();
        assertThat(completo.path("completo").asBoolean()).isTrue();
        assertThat(completo.path("hayMas").asBoolean()).isFalse();
        for (String lista : List.of("pedidos", "clientes", "tiposPrenda", "abreviaturas", "materiales")) {
            assertThat(completo.path(lista).size()).as(lista).isEqualTo(1);
        }
        assertThat(completo.path("gastos").size()).isEqualTo(2);
        assertThat(completo.path("eliminados").size()).isZero();
        // The cursor from the full copy is what the differential is asked against.
        String cursor = completo.path("cursor").asString();

        assertThat(llamar("DELETE", "/api/v1/abreviaturas/" + abreviatura, dueno.token(), null).estado()).isEqualTo(204);
        assertThat(llamar("DELETE", "/api/v1/gastos/" + gasto, dueno.token(), null).estado()).isEqualTo(204);
        JsonNode diferencial = get("/api/v1/sync/bajar" + desde(cursor), dueno.token()).json();
        assertThat(diferencial.path("completo").asBoolean()).isFalse();
        List<String> eliminados = new ArrayList<>();
        // Flattens each deletion to tipo:id so that both expected deletions can be checked in one
        // contains.
        diferencial.path("eliminados").forEach(e -> eliminados.add(e.path("tipo").asString() + ":" + e.path("id").asString()));
        assertThat(eliminados).contains("abreviaturas:" + abreviatura, "gastos:" + gasto);
        assertThat(Instant.parse(diferencial.path("cursor").asString())).isAfter(Instant.parse(cursor));
        // A cursor forty days old gets a full copy back instead of a differential.
        String viejo = Instant.now().minus(40, ChronoUnit.DAYS).toString();
        assertThat(get("/api/v1/sync/bajar" + desde(viejo), dueno.token()).json().path("completo").asBoolean()).isTrue();

        assertThat(get("/api/v1/sync/movimientos", dueno.token()).json().path("movimientos").size()).isEqualTo(1);
        assertThat(get("/api/v1/sync/gasto-cambios", dueno.token()).json().path("cambios").size()).isGreaterThan(0);
        assertThat(get("/api/v1/sync/actividad", dueno.token()).json().path("entradas").size()).isGreaterThan(0);
        JsonNode ticket = get("/api/v1/sync/ticket", dueno.token()).json();
        assertThat(ticket.path("negocio").isNull()).isFalse();
        // Sending back the huella from the previous ticket response makes negocio come back null,
        // as the assertion expects.
        assertThat(get("/api/v1/sync/ticket?huella=" + ticket.path("huella").asString(), dueno.token()).json()
                .path("negocio").isNull()).isTrue();

        Usuario empleado = nuevoEmpleado(dueno.tenantId());
        // An employee's sync carries no expenses, and the expense-change sub-sync is forbidden to
        // them with 403.
        assertThat(get("/api/v1/sync/bajar", empleado.token()).json().path("gastos").size()).isZero();
        assertThat(get("/api/v1/sync/gasto-cambios", empleado.token()).estado()).isEqualTo(403);
    }

    /** Dos cambios en el mismo microsegundo (dos sesiones a la vez) que quedan en el corte de página. */
    @Test
    void j35_losEmpatadosEnElCorteDeLaPaginaLleganEnLaSiguiente() {
        Usuario dueno = nuevoDueno();
        JsonNode pedido = conMovimientos(dueno, "3001112233");
        Map<String, Object> otro = Map.of("clienteId", pedido.path("cliente").path("id").asString(),
                "fechaEntrega", pedido.path("fechaEntrega").asString(),
                "prendas", List.of(Map.of("tipoPrendaId", pedido.path("prendas").get(0).path("tipoPrendaId").asString(),
                        "cantidad", 1, "descripcion", "Ruedo", "precioUnitario", 20000)));
        // Adds a full page of orders on top of the seeded one, so the total is PEDIDOS_POR_PAGINA
        // + 1 and needs at least two pages.
        for (int i = 0; i < SyncService.PEDIDOS_POR_PAGINA; i++) {
            post("/api/v1/pedidos", dueno.token(), otro, "Idempotency-Key", UUID.randomUUID().toString());
        }
        // Takes the first material listed, which is the one seeded above. Its movements then total
        // ENTRADAS_POR_PAGINA + 1 counting the seeded one.
        String material = get("/api/v1/materiales", dueno.token()).json().path("contenido").get(0).path("id").asString();
        for (int i = 0; i < SyncService.ENTRADAS_POR_PAGINA; i++) {
            post("/api/v1/materiales/" + material + "/movimientos", dueno.token(),
                    Map.of("tipo", "ENTRADA", "cantidad", 1, "razon", "Compra"), "Idempotency-Key", UUID.randomUUID().toString());
        }
        // Ties two rows of each table so the page cut can fall between equal timestamps.
        empatar("pedidos", dueno.tenantId());
        empatar("material_movimientos", dueno.tenantId());

        // Ids are gathered in a set, so a row sent twice cannot inflate the count, and a row
        // skipped at the cut would make it one short.
        assertThat(recorrer("/api/v1/sync/bajar", "pedidos", dueno)).hasSize(SyncService.PEDIDOS_POR_PAGINA + 1);
        assertThat(recorrer("/api/v1/sync/movimientos", "movimientos", dueno)).hasSize(SyncService.ENTRADAS_POR_PAGINA + 1);
    }

    /** Los ids que baja un sync siguiendo sus páginas. */
    private Set<String> recorrer(String ruta, String lista, Usuario u) {
        Set<String> ids = new HashSet<>();
        // The first request goes without a cursor; every later one carries the last page's cursor.
        String consulta = "";
        JsonNode pagina;
        do {
            pagina = get(ruta + consulta, u.token()).json();
            pagina.path(lista).forEach(f -> ids.add(f.path("id").asString()));
            // The next page asks from the returned cursor with continuar=true, and the loop runs
            // while the server reports hayMas.
            consulta = desde(pagina.path("cursor").asString()) + "&continuar=true";
        } while (pagina.path("hayMas").asBoolean());
        return ids;
    }

    /** Da a dos filas del negocio el mismo cambio_en, posterior a todo; el disparador se apaga solo en la transacción. */
    private void empatar(String tabla, UUID tenant) {
        // Everything runs in one transaction. In PostgreSQL now() is the transaction's start time,
        // so both rows get exactly the same cambio_en. The trigger named tabla_cambio_en is off
        // during the UPDATE so it does not replace the value written here.
        transacciones.executeWithoutResult(t -> {
            jdbc.getJdbcTemplate().execute("ALTER TABLE " + tabla + " DISABLE TRIGGER " + tabla + "_cambio_en");
            // LIMIT 2 picks any two rows of the tenant; the new timestamp puts them after every
            // other row.
            jdbc.update("UPDATE " + tabla + " SET cambio_en = now() WHERE id IN (SELECT id FROM " + tabla
                    + " WHERE tenant_id = :tenant LIMIT 2)", new MapSqlParameterSource("tenant", tenant));
            jdbc.getJdbcTemplate().execute("ALTER TABLE " + tabla + " ENABLE TRIGGER " + tabla + "_cambio_en");
        });
    }

    @Test
    void laHoraDeLaOperacionSoloLaMandaLaAppYDentroDelMargen() {
        Usuario dueno = nuevoDueno();
        String hace = Instant.now().minus(1, ChronoUnit.HOURS).toString();
        // Without X-Cliente the header is rejected, even though one hour ago is inside the margin.
        assertThat(llamar("GET", "/api/v1/sync/movimientos", dueno.token(), null, "X-Ocurrido-En", hace).codigo())
                .isEqualTo("MOMENTO_HECHO_INVALIDO");
        assertThat(llamar("GET", "/api/v1/sync/movimientos", dueno.token(), null,
                "X-Ocurrido-En", hace, "X-Cliente", "android").estado()).isEqualTo(200);
        // Nine days back is outside the margin, even with the android client.
        String viejo = Instant.now().minus(9, ChronoUnit.DAYS).toString();
        assertThat(llamar("GET", "/api/v1/sync/movimientos", dueno.token(), null,
                "X-Ocurrido-En", viejo, "X-Cliente", "android").codigo()).isEqualTo("MOMENTO_HECHO_INVALIDO");
    }
}
