/*
 * Builds the cash summary for the current tenant over an inclusive date range, recomputing it on
 * every call from aggregated rows. resumen fills in default dates and validates the range. It then
 * loads the tenant for its cash hours and fetches the grouped sums once. That single list is
 * folded into overall totals, cash-only totals, non-cash totals per method and one row per day,
 * plus an open/closed state. movimientos applies the same defaults and range check, then hands a
 * paged listing to the repository. Every figure goes through totales, so neto always equals
 * ingresos minus devoluciones minus egresos.
 */
package com.welvitia.resumen;

import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.RecursoNoEncontradoException;
import com.welvitia.common.exception.SolicitudInvalidaException;
import com.welvitia.common.tenant.TenantContext;
import com.welvitia.common.tiempo.Fechas;
import com.welvitia.common.web.Ordenamiento;
import com.welvitia.pedidos.domain.MetodoPago;
import com.welvitia.resumen.dto.ResumenDtos.DiaResumen;
import com.welvitia.resumen.dto.ResumenDtos.EstadoDia;
import com.welvitia.resumen.dto.ResumenDtos.MovimientoResponse;
import com.welvitia.resumen.dto.ResumenDtos.ResumenResponse;
import com.welvitia.resumen.dto.ResumenDtos.SumaMovimientos;
import com.welvitia.resumen.dto.ResumenDtos.TipoMovimiento;
import com.welvitia.resumen.dto.ResumenDtos.Totales;
import com.welvitia.resumen.dto.ResumenDtos.TotalesMetodo;
import com.welvitia.resumen.dto.ResumenDtos.Transferencias;
import com.welvitia.tenant.TenantRepository;
import com.welvitia.tenant.domain.Tenant;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Reporte de caja, calculado y no almacenado. */
@Service
@Transactional(readOnly = true)
public class ResumenService {

    /** Máximo de días consultables. */
    static final long DIAS_MAXIMOS = 366;

    /** Campos por los que se puede ordenar. */
    private static final Set<String> ORDENABLES = Set.of("momento");

    private final MovimientoRepository movimientos;
    private final TenantRepository tenants;

    public ResumenService(MovimientoRepository movimientos, TenantRepository tenants) {
        this.movimientos = movimientos;
        this.tenants = tenants;
    }

    /**
     * Sin desde: hoy. Sin hasta: el mismo día de inicio. El día de hoy lo decide el servidor
     * (Fechas.hoy), no el cliente.
     */
    public ResumenResponse resumen(LocalDate desde, LocalDate hasta) {
        // Today is read once and reused for the default start and for the state check, so both see
        // the same date even if the call crosses midnight.
        LocalDate hoy = Fechas.hoy();
        LocalDate inicio = desde != null ? desde : hoy;
        LocalDate fin = hasta != null ? hasta : inicio;
        // Runs before any repository call, so an inverted or oversized range fails without
        // touching the database.
        validar(inicio, fin);

        // Throws NEGOCIO_NO_ENCONTRADO when the context's tenant id has no tenant row; this
        // happens before the sums query.
        Tenant tenant = negocio();
        // One query covers the whole range. All totals below are derived in memory from this same
        // list, so total, efectivo, transferencias and dias always agree with each other.
        List<SumaMovimientos> sumas = movimientos.sumas(inicio, fin);

        return new ResumenResponse(
                inicio,
                fin,
                tenant.getHoraInicioCaja(),
                tenant.getHoraFinCaja(),
                estado(inicio, fin, hoy, tenant),
                totales(sumas),
                totales(sumas.stream().filter(s -> esEfectivo(s.metodo())).toList()),
                transferencias(sumas),
                dias(inicio, fin, sumas));
    }

    /** Detalle de un periodo: abonos, devoluciones y gastos juntos, ordenados por momento. */
    public Page<MovimientoResponse> movimientos(
            LocalDate desde,
            LocalDate hasta,
            TipoMovimiento tipo,
            MetodoPago metodo,
            String buscar,
            Pageable pageable) {
        // Rejects any sort field other than momento before dates are defaulted or checked.
        Ordenamiento.validar(pageable, ORDENABLES);
        LocalDate inicio = desde != null ? desde : Fechas.hoy();
        LocalDate fin = hasta != null ? hasta : inicio;
        validar(inicio, fin);

        // Only the momento order is read. With no sort, or a descending one, the newest rows come
        // first; for example sort=momento,asc makes recientesPrimero false.
        Sort.Order orden = pageable.getSort().getOrderFor("momento");
        boolean recientesPrimero = orden == null || orden.isDescending();

        // Direction goes to the repository as the boolean, while page number and size still come
        // from pageable.
        return movimientos.pagina(inicio, fin, tipo, metodo, buscar, recientesPrimero, pageable);
    }

    /** Totales de un conjunto de sumas: neto = ingresos − devoluciones − egresos. */
    private static Totales totales(List<SumaMovimientos> sumas) {
        // Each suma starts from BigDecimal.ZERO, so an empty list yields four zeros, never nulls.
        BigDecimal ingresos = suma(sumas, TipoMovimiento.ABONO);
        BigDecimal devoluciones = suma(sumas, TipoMovimiento.DEVOLUCION);
        BigDecimal egresos = suma(sumas, TipoMovimiento.GASTO);
        // Example: ingresos 100, devoluciones 10 and egresos 30 give a neto of 60.
        BigDecimal neto = ingresos.subtract(devoluciones).subtract(egresos);
        return new Totales(ingresos, devoluciones, egresos, neto);
    }

    /**
     * Produces the non-cash totals plus a breakdown per method; a method with no rows in the
     * period gets no breakdown row.
     */
    private static Transferencias transferencias(List<SumaMovimientos> sumas) {
        List<SumaMovimientos> noEfectivo = sumas.stream()
                .filter(s -> !esEfectivo(s.metodo()))
                .toList();

        // EnumMap iterates in MetodoPago declaration order, so breakdown rows follow the enum
        // order rather than the query order.
        Map<MetodoPago, List<SumaMovimientos>> porMetodo = new EnumMap<>(MetodoPago.class);
        for (SumaMovimientos s : noEfectivo) {
            porMetodo.computeIfAbsent(s.metodo(), k -> new ArrayList<>()).add(s);
        }
        List<TotalesMetodo> detalle = porMetodo.entrySet().stream()
                .map(e -> {
                    // A method's list can mix several days and types; totales sorts them out by
                    // type.
                    Totales t = totales(e.getValue());
                    return new TotalesMetodo(
                            e.getKey(), t.ingresos(), t.devoluciones(), t.egresos(), t.neto());
                })
                .toList();

        // Computed from the full non-cash list, so it equals the sum of the per-method rows.
        Totales t = totales(noEfectivo);
        return new Transferencias(t.ingresos(), t.devoluciones(), t.egresos(), t.neto(), detalle);
    }

    /** Un renglón por día del rango, incluidos los ceros. */
    private static List<DiaResumen> dias(LocalDate inicio, LocalDate fin, List<SumaMovimientos> sumas) {
        // Only dates that have rows appear as keys in this map.
        Map<LocalDate, List<SumaMovimientos>> porDia = sumas.stream().collect(Collectors.groupingBy(SumaMovimientos::fecha));

        List<DiaResumen> resultado = new ArrayList<>();
        // Steps through every day with both ends included, so a range from the 2nd to the 4th
        // gives three rows; validar caps the loop at 366 rows.
        for (LocalDate d = inicio; !d.isAfter(fin); d = d.plusDays(1)) {
            // A day without rows gets an empty list and therefore all-zero totals.
            Totales t = totales(porDia.getOrDefault(d, List.of()));
            resultado.add(new DiaResumen(d, t.ingresos(), t.devoluciones(), t.egresos(), t.neto()));
        }
        return resultado;
    }

    private static BigDecimal suma(List<SumaMovimientos> sumas, TipoMovimiento tipo) {
        // Filters by type only and ignores date and method, so callers must narrow the list first.
        return sumas.stream()
                .filter(s -> s.tipo() == tipo)
                .map(SumaMovimientos::monto)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private static void validar(LocalDate inicio, LocalDate fin) {
        if (inicio.isAfter(fin)) {
            throw new SolicitudInvalidaException(
                    CodigoError.RANGO_FECHAS_INVALIDO, "La fecha inicial no puede ser posterior a la final.");
        }
        // The +1 counts both ends, so equal start and end make 1 day, and a DAYS.between of 366
        // gives 367, which is rejected.
        long dias = ChronoUnit.DAYS.between(inicio, fin) + 1;
        if (dias > DIAS_MAXIMOS) {
            throw new SolicitudInvalidaException(CodigoError.RANGO_FECHAS_INVALIDO, "El periodo no puede superar 366 días.");
        }
    }

    /**
     * Solo para un único día que no es futuro: un día pasado está CERRADO; hoy está EN_CURSO si la
     * hora actual cae dentro del horario de caja. En otro caso, null.
     */
    private static EstadoDia estado(LocalDate inicio, LocalDate fin, LocalDate hoy, Tenant t) {
        // Ranges longer than one day, and future days, have no state; estado is then null in the
        // response.
        if (!inicio.equals(fin) || inicio.isAfter(hoy)) {
            return null;
        }
        if (inicio.isBefore(hoy)) {
            return EstadoDia.CERRADO;
        }
        // The window includes the start hour and excludes the end hour. With 08:00–18:00, 08:00 is
        // EN_CURSO and 18:00 is CERRADO. A window whose end is not after its start never counts as
        // open.
        LocalTime ahora = LocalTime.now(Fechas.ZONA);
        boolean abierto = !ahora.isBefore(t.getHoraInicioCaja()) && ahora.isBefore(t.getHoraFinCaja());
        return abierto ? EstadoDia.EN_CURSO : EstadoDia.CERRADO;
    }

    /** EFECTIVO va aparte; el resto cuenta como transferencia. */
    private static boolean esEfectivo(MetodoPago metodo) {
        // Any MetodoPago value other than EFECTIVO is grouped under transferencias.
        return metodo == MetodoPago.EFECTIVO;
    }

    private Tenant negocio() {
        // The tenant comes from TenantContext rather than a parameter, so the context must already
        // be set for this request.
        return tenants.findById(TenantContext.getTenantId())
                .orElseThrow(() -> new RecursoNoEncontradoException(CodigoError.NEGOCIO_NO_ENCONTRADO, "Negocio no encontrado."));
    }
}
