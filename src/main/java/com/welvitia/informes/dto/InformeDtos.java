/*
 * Groups the immutable response records of two reports: a sales report over a date range, with
 * totals, breakdowns by payment method and by day, and a time series bucketed by hour or by day;
 * and a portfolio report of outstanding balances and upcoming deliveries. The records only carry
 * data and are linked only by nesting: the two top-level responses hold lists of the smaller
 * records.
 */
package com.welvitia.informes.dto;

import com.welvitia.pedidos.domain.MetodoPago;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/**
 * Non-instantiable holder whose nested records and enums are referenced as InformeDtos.X.
 */
public final class InformeDtos {

    private InformeDtos() {
    }

    // ----- Informe de ventas ------------------------------------------------

    public record VentasResponse(
            LocalDate desde,
            LocalDate hasta,
            long pedidos,
            /** Cantidad total vendida en el período. */
            BigDecimal ventas,
            /** Venta promedio por pedido. */
            BigDecimal ticketPromedio,
            /** Bruto de los pagos en el período. */
            BigDecimal ingresos,
            List<IngresoMetodo> porMetodo,
            List<VentaDia> porDia,
            /** Granularidad con la que se armó {@code serie}. */
            Agrupacion agrupacion,
            List<PuntoVentas> serie) {
    }

    /** Cómo se agrupó la serie temporal del informe de ventas. */
    public enum Agrupacion { HORA, DIA }

    /** Un cubo de la serie temporal del informe de ventas, sea por hora o por día. */
    public record PuntoVentas(String clave, BigDecimal ventas, BigDecimal ingresos) {
    }

    /**
     * One payment method's line in the sales report, with neto reported beside the gross ingresos
     * and the devoluciones of that same method.
     */
    public record IngresoMetodo(
            MetodoPago metodo,
            BigDecimal ingresos,
            /** Lo devuelto por este método. */
            BigDecimal devoluciones,
            BigDecimal neto) {
    }

    /**
     * Per-day row of the sales report: the date, its order count and its sales amount.
     */
    public record VentaDia(LocalDate fecha, long pedidos, BigDecimal ventas) {
    }

    // ----- Cartera ----------------------------------------------------------

    public enum CategoriaEntrega {
        /** La fecha prometida ya pasó. */
        VENCIDO,
        /** Se entrega hoy. */
        HOY,
        /** Se entrega en un día futuro. */
        PROXIMO
    }

    public record CarteraResponse(
            /** Fecha de corte: la de hoy. */
            LocalDate hoy,
            /** Suma de todos los saldos. */
            BigDecimal totalAdeudado,
            /** Cuántos pedidos tienen algo pendiente. */
            long pedidosConSaldo,
            /** Los pedidos con mayores saldos. */
            List<PedidoConSaldo> mayoresSaldos,
            long vencidos,
            long paraHoy,
            long proximos,
            List<PedidoPorEntregar> porEntregar) {
    }

    public record PedidoConSaldo(
            UUID id,
            String numero,
            String cliente,
            BigDecimal total,
            BigDecimal saldo,
            LocalDate fechaEntrega) {
    }

    /**
     * A pending delivery, classified against the cut-off date into exactly one CategoriaEntrega
     * value.
     */
    public record PedidoPorEntregar(
            UUID id,
            String numero,
            String cliente,
            LocalDate fechaEntrega,
            CategoriaEntrega categoria,
            /** Piezas aún pendientes. */
            long piezasPendientes) {
    }
}
