/*
 * Turns the optional listing filters into one JPA Specification for GastoRepository. Each filter
 * yields either a predicate or Specification.unrestricted(), and de joins them with allOf, so
 * absent filters add nothing and present ones are ANDed. Text search matches razon after accent
 * and case folding through SinTildes, and also an ID prefix when the text looks like a provisional
 * number.
 */
package com.welvitia.gastos;

import com.welvitia.common.busqueda.SinTildes;
import com.welvitia.gastos.domain.Gasto;
import com.welvitia.gastos.domain.TipoGasto;
import com.welvitia.pedidos.domain.MetodoPago;

import jakarta.persistence.criteria.Predicate;

import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.data.jpa.domain.Specification;

/**
 * Los filtros del listado de gastos: cada criterio se arma solo si viene.
 */
final class GastoFiltros {

    /** P-1a2b3c o P1a2b3c: número provisional, los primeros seis caracteres del ID. */
    private static final Pattern PROVISIONAL = Pattern.compile("^P-?([0-9a-f]{6})$", Pattern.CASE_INSENSITIVE);

    private GastoFiltros() {}

    static Specification<Gasto> de(String buscar, LocalDate desde, LocalDate hasta,
                                   MetodoPago metodo, TipoGasto tipo) {
        // The argument order does not change the result. With no filters at all, the specification
        // restricts nothing.
        return Specification.allOf(texto(buscar), fechaDesde(desde), fechaHasta(hasta), metodo(metodo), tipo(tipo));
    }

    private static Specification<Gasto> tipo(TipoGasto tipo) {
        return tipo == null ? Specification.unrestricted()
                : (root, query, cb) -> cb.equal(root.get("tipo"), tipo);
    }

    /**
     * Busca por razón sin distinguir tildes ni mayúsculas, o por número
     * provisional, que es un prefijo del ID.
     */
    private static Specification<Gasto> texto(String buscar) {
        if (buscar == null || buscar.isBlank()) {
            return Specification.unrestricted();
        }
        // patron and provisional are computed once, outside the lambda, and captured by it.
        String patron = SinTildes.patron(buscar);
        // Both forms can match at once: for buscar P-1A2B3C, razon is searched with the SinTildes
        // pattern and the ID with 1a2b3c%.
        String provisional = prefijoProvisional(buscar);
        return (root, query, cb) -> {
            Predicate porRazon =
                    cb.like(SinTildes.columna(cb, root.<String>get("razon")), patron);
            // The ID goes through the SQL function text so that LIKE can apply to it.
            return provisional == null ? porRazon
                    : cb.or(porRazon, cb.like(cb.function("text", String.class, root.get("id")),
                            provisional + "%"));
        };
    }

    /** El prefijo de ID si la búsqueda tiene forma de número provisional; si no, null. */
    static String prefijoProvisional(String buscar) {
        if (buscar == null) {
            return null;
        }
        // The trimmed input must match whole, so P-12345 or X1a2b3c give null. The six hex
        // characters are lowercased, so p-1A2B3C and P1a2b3c both give 1a2b3c.
        Matcher provisional = PROVISIONAL.matcher(buscar.trim());
        return provisional.matches() ? provisional.group(1).toLowerCase() : null;
    }

    /** Las fechas se comparan contra {@code fecha}, con los extremos incluidos. */
    private static Specification<Gasto> fechaDesde(LocalDate desde) {
        // Both bounds are inclusive; desde and hasta on the same day keep only that day's
        // expenses.
        return desde == null ? Specification.unrestricted()
                : (root, query, cb) -> cb.greaterThanOrEqualTo(root.<LocalDate>get("fecha"), desde);
    }

    private static Specification<Gasto> fechaHasta(LocalDate hasta) {
        return hasta == null ? Specification.unrestricted()
                : (root, query, cb) -> cb.lessThanOrEqualTo(root.<LocalDate>get("fecha"), hasta);
    }

    private static Specification<Gasto> metodo(MetodoPago metodo) {
        return metodo == null ? Specification.unrestricted()
                : (root, query, cb) -> cb.equal(root.get("metodo"), metodo);
    }
}
