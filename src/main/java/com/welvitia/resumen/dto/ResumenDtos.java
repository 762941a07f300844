/*
 * Response records and enums for the cash summary and the movement listing. ResumenService
 * aggregates SumaMovimientos rows by type into Totales, per-method TotalesMetodo and per-day
 * DiaResumen, then wraps them in ResumenResponse. MovimientoResponse is one row of the paged
 * detail listing. Money is carried as BigDecimal throughout, so sums and differences are exact.
 * The class is only a namespace for these types.
 */
package com.welvitia.resumen.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.welvitia.pedidos.domain.MetodoPago;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.UUID;

/**
 * Contratos del resumen: totales y movimientos. El reporte se calcula y no se guarda. En cada
 * columna, en cada renglón por método y en cada día se cumple:
 *
 *     ingresos − devoluciones − egresos = neto
 */
public final class ResumenDtos {

    /**
     * The private constructor keeps this holder from being instantiated.
     */
    private ResumenDtos() {}

    /** Renglón de transferencia: totales de un método distinto de EFECTIVO. */
    public record TotalesMetodo(
            MetodoPago metodo, BigDecimal ingresos, BigDecimal devoluciones, BigDecimal egresos, BigDecimal neto) {}

    /** Solo cuando el periodo es un único día que no es futuro. */
    public enum EstadoDia {
        /**
         * Returned only for today, while the current time is inside the cash hours.
         */
        EN_CURSO,
        /**
         * Returned for any single past day, and for today outside the cash hours.
         */
        CERRADO
    }

    /** El estado lo calcula el servidor comparando la hora actual con el horario de caja. */
    public record ResumenResponse(
            LocalDate desde,
            LocalDate hasta,
            @JsonFormat(pattern = "HH:mm") LocalTime horaInicio,
            @JsonFormat(pattern = "HH:mm") LocalTime horaFin,
            EstadoDia estado,
            /** Todos los métodos: EFECTIVO + transferencias. */
            Totales total,
            /** Solo EFECTIVO. */
            Totales efectivo,
            /** Solo no-EFECTIVO. */
            Transferencias transferencias,
            /** Un renglón por día del rango; en ceros donde no hubo movimiento. */
            List<DiaResumen> dias) {}

    /** Ingresos, devoluciones, egresos y neto. */
    public record Totales(BigDecimal ingresos, BigDecimal devoluciones, BigDecimal egresos, BigDecimal neto) {}

    /** La línea del total más el desglose por método. */
    public record Transferencias(
            BigDecimal ingresos,
            BigDecimal devoluciones,
            BigDecimal egresos,
            BigDecimal neto,
            List<TotalesMetodo> porMetodo) {}

    /** Totales de un día del periodo; un día sin movimiento aparece en ceros. */
    public record DiaResumen(LocalDate fecha, BigDecimal ingresos, BigDecimal devoluciones, BigDecimal egresos, BigDecimal neto) {}

    /** ABONO: cobro que entra; DEVOLUCION: cobro que sale; GASTO: egreso de dinero. */
    public enum TipoMovimiento {
        /**
         * The only type that adds to ingresos.
         */
        ABONO,
        /**
         * Subtracted from neto as devoluciones.
         */
        DEVOLUCION,
        /**
         * Subtracted from neto as egresos.
         */
        GASTO
    }

    /** Un movimiento de caja del periodo. */
    public record MovimientoResponse(
            TipoMovimiento tipo,
            /** Id de la fila según su tipo. */
            UUID id,
            LocalDate fecha,
            Instant momento,
            MetodoPago metodo,
            BigDecimal monto,
            String razon,
            UUID pedidoId,
            String pedidoNumero,
            String cliente) {}

    /**
     * Fila agregada de la consulta, que se agrupa en Java por día y por método. El tipo decide si
     * suma (abono) o resta (devolución y gasto).
     */
    public record SumaMovimientos(LocalDate fecha, TipoMovimiento tipo, MetodoPago metodo, BigDecimal monto) {}
}
