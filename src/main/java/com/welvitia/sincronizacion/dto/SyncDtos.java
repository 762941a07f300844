/*
 * Groups the immutable record types exchanged during client-server synchronization, so one import
 * reaches the whole contract. Every response carries an Instant cursor that the client sends back
 * on its next request. The narrower responses for activity, material movements and expense changes
 * share the same cursor plus hayMas shape as the main delta. The main delta bundles the changed
 * clients, garment types, abbreviations, materials, orders and expenses with Eliminado entries
 * that identify each deletion only by a type string and a UUID.
 */
package com.welvitia.sincronizacion.dto;

import com.welvitia.abreviaturas.dto.AbreviaturaDtos;
import com.welvitia.actividad.ActividadDtos;
import com.welvitia.clientes.dto.ClienteDtos;
import com.welvitia.gastos.dto.GastoDtos;
import com.welvitia.inventario.dto.MaterialDtos;
import com.welvitia.pedidos.dto.PedidoDtos;
import com.welvitia.tipoprenda.dto.TipoPrendaDtos;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/** Contrato de la sincronización cliente↔servidor. */
public final class SyncDtos {

    /**
     * The private, empty constructor keeps the holder from being instantiated, so only its nested
     * records are used.
     */
    private SyncDtos() {
    }

    /**
     * Delta desde el cursor. Si {@code hayMas} es true, el lote viene truncado: el cliente vuelve a
     * consultar enviando el nuevo {@code cursor} hasta que {@code hayMas} sea false.
     * {@code pedidosRestantes} indica los pedidos que aún faltan tras este lote.
     */
    public record SyncResponse(
            Instant cursor,
            Instant ahora,
            boolean completo,
            boolean hayMas,
            long pedidosRestantes,
            List<ClienteDtos.ClienteResponse> clientes,
            List<TipoPrendaDtos.TipoPrendaResponse> tiposPrenda,
            List<AbreviaturaDtos.AbreviaturaResponse> abreviaturas,
            List<MaterialDtos.MaterialResponse> materiales,
            List<PedidoDtos.PedidoResponse> pedidos,
            List<GastoDtos.GastoResponse> gastos,
            List<Eliminado> eliminados) {
    }

    /** Entradas del log de actividad desde un cursor. */
    public record SyncActividadResponse(Instant cursor, boolean hayMas, List<ActividadDtos.ActividadResponse> entradas) {
    }

    /** Movimientos de material desde un cursor. */
    public record SyncMovimientosResponse(Instant cursor, boolean hayMas,
            List<MaterialDtos.MovimientoMaterialResponse> movimientos) {
    }

    /** Cambios de gastos desde un cursor. */
    public record SyncCambiosGastosResponse(Instant cursor, boolean hayMas, List<GastoDtos.GastoCambioResponse> cambios) {
    }

    /** Entidad eliminada desde el último cursor. */
    public record Eliminado(String tipo, UUID id) {
    }
}
