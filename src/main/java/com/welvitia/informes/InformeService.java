/*
 * Builds the two report responses from InformeRepository and MovimientoRepository inside a
 * read-only transaction. ventas first resolves and validates the range, then fills a gap-free
 * daily series and derives the totals and the average ticket. It nets payments against the other
 * non-expense movements for each payment method, then adds a chart series by hour for a one-day
 * period or by day otherwise. cartera combines the receivables summary, the largest balances and
 * the pending-delivery list counted per category. The current day always comes from Fechas.hoy().
 */
package com.welvitia.informes;

import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.SolicitudInvalidaException;
import com.welvitia.common.tiempo.Fechas;
import com.welvitia.informes.dto.InformeDtos;
import com.welvitia.pedidos.domain.MetodoPago;
import com.welvitia.resumen.MovimientoRepository;
import com.welvitia.resumen.dto.ResumenDtos;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Agrega las consultas de informes: ventas e ingresos de un periodo (serie
 * diaria sin huecos, ticket promedio, ingresos netos por método) y la foto de
 * cartera y entregas. Solo lee.
 */
@Service
@Transactional(readOnly = true)
public class InformeService {

    /** Máximo de días de un periodo. */
    static final long DIAS_MAXIMOS = 366;
    /** Días próximos que cuenta «por entregar» además de hoy. */
    static final int DIAS_PROXIMOS = 3;
    /** Tamaño de la lista de mayores saldos. */
    static final int LIMITE_LISTAS = 10;

    private final InformeRepository repo;
    private final MovimientoRepository movimientos;

    public InformeService(InformeRepository repo, MovimientoRepository movimientos) {
        this.repo = repo;
        this.movimientos = movimientos;
    }

    // ── Ventas ───────────────────────────────────────────────────────────────

    public InformeDtos.VentasResponse ventas(LocalDate desde, LocalDate hasta) {
        // Validation runs before any query, so an invalid range touches no data.
        Periodo p = periodo(desde, hasta);

        // Serie completa: los días sin actividad aparecen en cero.
        Map<LocalDate, InformeDtos.VentaDia> porFecha = repo.ventasPorDia(p.inicio(), p.fin()).stream()
                .collect(Collectors.toMap(InformeDtos.VentaDia::fecha, Function.identity()));
        // The repository groups by fecha, so toMap sees at most one row per date and cannot hit a
        // duplicate key. The loop stops at ultimoDia, so days after today are not added when the
        // range includes today.
        List<InformeDtos.VentaDia> dias = new ArrayList<>();
        LocalDate ultimo = ultimoDia(p);
        for (LocalDate d = p.inicio(); !d.isAfter(ultimo); d = d.plusDays(1)) {
            dias.add(porFecha.getOrDefault(d, new InformeDtos.VentaDia(d, 0, BigDecimal.ZERO)));
        }

        // The totals are summed over the filled series, so they cover only the days that appear in
        // dias.
        long pedidos = dias.stream().mapToLong(InformeDtos.VentaDia::pedidos).sum();
        BigDecimal ventas = dias.stream().map(InformeDtos.VentaDia::ventas).reduce(BigDecimal.ZERO, BigDecimal::add);
        // The average is rounded to whole units with HALF_UP: 1000 over 3 orders gives 333, and
        // 1001 over 2 gives 501. With no orders it is zero instead of dividing by zero.
        BigDecimal promedio = pedidos == 0 ? BigDecimal.ZERO
                : ventas.divide(BigDecimal.valueOf(pedidos), 0, RoundingMode.HALF_UP);

        // Ingresos reales del periodo, neteados por método.
        Map<MetodoPago, BigDecimal[]> porMetodo = new EnumMap<>(MetodoPago.class);
        // Each method gets a two-element pair. Slot 0 accumulates ABONO amounts and slot 1
        // accumulates every other non-GASTO movement.
        for (ResumenDtos.SumaMovimientos s : movimientos.sumas(p.inicio(), p.fin())) {
            if (s.tipo() == ResumenDtos.TipoMovimiento.GASTO) {
                continue; // un gasto no es ingreso
            }
            BigDecimal[] par = porMetodo.computeIfAbsent(s.metodo(),
                    k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            int i = (s.tipo() == ResumenDtos.TipoMovimiento.ABONO) ? 0 : 1;
            par[i] = par[i].add(s.monto());
        }
        // Neto is slot 0 minus slot 1. The list is sorted by neto from highest to lowest. The sort
        // is stable, so methods with equal neto keep the enum order of the EnumMap.
        List<InformeDtos.IngresoMetodo> metodos = porMetodo.entrySet().stream()
                .map(e -> new InformeDtos.IngresoMetodo(e.getKey(), e.getValue()[0], e.getValue()[1],
                        e.getValue()[0].subtract(e.getValue()[1])))
                .sorted(Comparator.comparing(InformeDtos.IngresoMetodo::neto).reversed())
                .toList();
        // Total income is the sum of the per-method net amounts, so it can be negative if outflows
        // exceed payments.
        BigDecimal ingresos = metodos.stream().map(InformeDtos.IngresoMetodo::neto)
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        // The chart series is computed last because it reuses the filled dias list.
        return new InformeDtos.VentasResponse(p.inicio(), p.fin(), pedidos, ventas, promedio,
                ingresos, metodos, dias, agrupacion(p), serieVentas(p, dias));
    }

    /** Serie de la gráfica: por hora si el periodo es de un día, si no por día. */
    private List<InformeDtos.PuntoVentas> serieVentas(Periodo p, List<InformeDtos.VentaDia> dias) {
        List<InformeDtos.PuntoVentas> serie = new ArrayList<>();
        if (agrupacion(p) == InformeDtos.Agrupacion.HORA) {
            // This branch is taken only when inicio equals fin, so the sales query needs only
            // inicio.
            Map<Integer, BigDecimal> ventasHora = repo.ventasPorHora(p.inicio());
            Map<Integer, BigDecimal> ingresosHora = movimientos.ingresosPorHora(p.inicio(), p.fin());
            // The hourly chart always has 24 points keyed "00" to "23", and hours with no data are
            // shown as zero.
            for (int h = 0; h < HORAS_DEL_DIA; h++) {
                serie.add(new InformeDtos.PuntoVentas(clave(h),
                        ventasHora.getOrDefault(h, BigDecimal.ZERO),
                        ingresosHora.getOrDefault(h, BigDecimal.ZERO)));
            }
            return serie;
        }
        // On daily charts, ABONO adds to the day and other non-GASTO movements subtract. An abono
        // of 50 and a movement of 20 on the same date give 30.
        Map<LocalDate, BigDecimal> ingresosDia = new HashMap<>();
        for (ResumenDtos.SumaMovimientos s : movimientos.sumas(p.inicio(), p.fin())) {
            if (s.tipo() == ResumenDtos.TipoMovimiento.GASTO) {
                continue;
            }
            BigDecimal monto = (s.tipo() == ResumenDtos.TipoMovimiento.ABONO) ? s.monto() : s.monto().negate();
            ingresosDia.merge(s.fecha(), monto, BigDecimal::add);
        }
        // The chart follows dias, so it has exactly the same days as the daily series.
        for (InformeDtos.VentaDia d : dias) {
            serie.add(new InformeDtos.PuntoVentas(d.fecha().toString(), d.ventas(),
                    ingresosDia.getOrDefault(d.fecha(), BigDecimal.ZERO)));
        }
        return serie;
    }

    // ── Cartera ──────────────────────────────────────────────────────────────

    public InformeDtos.CarteraResponse cartera() {
        // hoy is read once, so the snapshot date and the categories in porEntregar are based on
        // the same day.
        LocalDate hoy = Fechas.hoy();
        InformeRepository.ResumenCartera resumen = repo.resumenCartera();
        List<InformeDtos.PedidoPorEntregar> porEntregar = repo.porEntregar(hoy, DIAS_PROXIMOS);
        // groupingBy leaves out categories that have no orders, which is why the counts below
        // default to 0.
        Map<InformeDtos.CategoriaEntrega, Long> cuenta = porEntregar.stream().collect(
                Collectors.groupingBy(InformeDtos.PedidoPorEntregar::categoria, Collectors.counting()));
        return new InformeDtos.CarteraResponse(hoy, resumen.adeudado(), resumen.pedidos(),
                repo.mayoresSaldos(LIMITE_LISTAS),
                cuenta.getOrDefault(InformeDtos.CategoriaEntrega.VENCIDO, 0L),
                cuenta.getOrDefault(InformeDtos.CategoriaEntrega.HOY, 0L),
                cuenta.getOrDefault(InformeDtos.CategoriaEntrega.PROXIMO, 0L),
                porEntregar);
    }

    // ── Periodo ──────────────────────────────────────────────────────────────

    private record Periodo(LocalDate inicio, LocalDate fin) {
    }

    /**
     * With no dates the period is today. With only desde it is that single day. With only hasta it
     * runs from today, so a past hasta is rejected.
     */
    private static Periodo periodo(LocalDate desde, LocalDate hasta) {
        LocalDate inicio = desde != null ? desde : Fechas.hoy();
        LocalDate fin = hasta != null ? hasta : inicio;
        if (inicio.isAfter(fin)) {
            throw new SolicitudInvalidaException(CodigoError.RANGO_FECHAS_INVALIDO,
                    "La fecha inicial no puede ser posterior a la final.");
        }
        // The count includes both ends: the same date counts as 1 day. A range of 366 days is
        // accepted and 367 is rejected.
        if (ChronoUnit.DAYS.between(inicio, fin) + 1 > DIAS_MAXIMOS) {
            throw new SolicitudInvalidaException(CodigoError.RANGO_FECHAS_INVALIDO,
                    "El periodo no puede superar " + DIAS_MAXIMOS + " días.");
        }
        return new Periodo(inicio, fin);
    }

    /** Último día de la serie: si el periodo incluye hoy, no pasa de hoy. */
    private static LocalDate ultimoDia(Periodo p) {
        LocalDate hoy = Fechas.hoy();
        // Truncates only when the period actually spans today. For example, a period from
        // yesterday to tomorrow ends at today. A period lying entirely in the future keeps its fin
        // and yields zeros.
        return p.fin().isAfter(hoy) && !p.inicio().isAfter(hoy) ? hoy : p.fin();
    }

    /** Periodo de un día: la gráfica se desglosa por hora; desde dos días, por día. */
    private static InformeDtos.Agrupacion agrupacion(Periodo p) {
        // A single-day period gives HORA. Any longer period gives DIA.
        return p.inicio().isEqual(p.fin()) ? InformeDtos.Agrupacion.HORA : InformeDtos.Agrupacion.DIA;
    }

    /**
     * Sets the number of hourly points the chart uses.
     */
    private static final int HORAS_DEL_DIA = 24;

    /**
     * Pads to two digits, so 7 becomes "07", which keeps the hourly keys sortable as text.
     */
    private static String clave(int hora) {
        return String.format("%02d", hora);
    }
}
