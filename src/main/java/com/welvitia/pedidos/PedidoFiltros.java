/*
 * Turns the order list filters into JPA Criteria predicates for Spring Data. de builds one
 * Specification per criterion and ANDs them; absent criteria contribute
 * Specification.unrestricted, so they add nothing. Conditions on garments and payments are written
 * as correlated subqueries (EXISTS or aggregates) rather than joins, so each order appears once
 * and paging counts stay right. Derived facts such as the order state, overdue status and
 * outstanding balance are computed in SQL from Prenda and Abono rows. The caller supplies today's
 * date, so the overdue and ordering rules never read the clock.
 */
package com.welvitia.pedidos;

import com.welvitia.clientes.domain.Cliente;
import com.welvitia.common.busqueda.SinTildes;
import com.welvitia.pedidos.domain.Abono;
import com.welvitia.pedidos.domain.EstadoPedido;
import com.welvitia.pedidos.domain.EstadoPrenda;
import com.welvitia.pedidos.domain.Pedido;
import com.welvitia.pedidos.domain.Prenda;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.data.jpa.domain.Specification;

/**
 * Criterios de búsqueda de pedidos como cláusulas {@link Specification}, que se
 * combinan con {@code and}, más un buscador de texto.
 */
final class PedidoFiltros {

    /**
     * Número {@code L}, {@code #L} o {@code G-L}: con {@code G}, además del
     * número debe coincidir el número global.
     */
    private static final Pattern NUMERO = Pattern.compile("^#?(?:(\\d{1,18})-)?(\\d{1,18})$");

    /** Código del ticket provisional, {@code P-XXXXXX} sin distinguir mayúsculas. */
    private static final Pattern PROVISIONAL = Pattern.compile("^P-?([0-9a-f]{6})$", Pattern.CASE_INSENSITIVE);

    /**
     * Holds only static factories, so it is never instantiated.
     */
    private PedidoFiltros() {}

    /** Filtros combinables. Todos son opcionales; {@code null} o {@code false} = sin restricción. */
    record Criterios(
            String buscar,
            EstadoPedido estado,
            UUID clienteId,
            UUID responsableId,
            LocalDate entregaDesde,
            LocalDate entregaHasta,
            boolean vencidos,
            boolean conSaldo,
            boolean sinEntregar
    ) {}

    /**
     * An empty Criterios (all null, all false) yields no predicate, so annulled orders are listed
     * too; only estado, vencidos, conSaldo and sinEntregar exclude them. hoy is consulted only by
     * vencidos.
     */
    static Specification<Pedido> de(Criterios c, LocalDate hoy) {
        return Specification.allOf(
                texto(c.buscar()),
                estado(c.estado()),
                igual("clienteId", c.clienteId()),
                responsable(c.responsableId()),
                entregaDesde(c.entregaDesde()),
                entregaHasta(c.entregaHasta()),
                c.vencidos() ? vencidos(hoy) : Specification.unrestricted(),
                c.conSaldo() ? conSaldo() : Specification.unrestricted(),
                c.sinEntregar() ? sinEntregar() : Specification.unrestricted());
    }

    /**
     * Número del pedido ({@code 120}, {@code #120}, {@code 3-120}), código del
     * ticket provisional ({@code P-XXXXXX}, prefijo del id del pedido) o parte
     * del nombre, apellido o teléfono del cliente.
     */
    static Specification<Pedido> texto(String buscar) {
        // Null or whitespace-only text means no restriction.
        if (buscar == null || buscar.isBlank()) {
            return Specification.unrestricted();
        }
        // Trimmed once and reused by both regexes, the accent-insensitive pattern and the phone
        // prefix.
        String limpio = buscar.trim();
        // Both matchers are created here but tested inside the lambda, so the regex decision is
        // repeated each time Spring builds a query, for example once for the page and once for the
        // count.
        Matcher numero = NUMERO.matcher(limpio);
        Matcher provisional = PROVISIONAL.matcher(limpio);
        String patron = SinTildes.patron(limpio);
        return (root, query, cb) -> {
            // Selects the ids of clients whose name, surname or phone match. Every search form
            // falls back to this, so searching 120 finds order 120 and also any order whose
            // client's phone starts with 120.
            Subquery<UUID> clientes = query.subquery(UUID.class);
            Root<Cliente> cliente = clientes.from(Cliente.class);
            clientes.select(cliente.get("id")).where(cb.or(
                    // Nombre y apellido se comparan sin tildes.
                    cb.like(SinTildes.columna(cb, cliente.get("nombre")), patron),
                    cb.like(SinTildes.columna(cb, cliente.get("apellido")), patron),
                    // Los teléfonos se buscan por prefijo.
                    cb.like(cliente.get("telefono"), limpio + "%")));
            Predicate porCliente = root.get("clienteId").in(clientes);
            // A provisional code matches P-a1b2c3, Pa1b2c3 or p-A1B2C3. The six hex characters are
            // lowercased and compared as a prefix of the order id rendered through the SQL
            // function text. Such a code can never fit NUMERO, because it starts with a letter.
            if (provisional.matches()) {
                return cb.or(
                        cb.like(cb.function("text", String.class, root.get("id")),
                                provisional.group(1).toLowerCase() + "%"),
                        porCliente);
            }
            // Text that is neither a code nor a number searches clients only.
            if (!numero.matches()) {
                return porCliente;
            }
            // Each group is capped at 18 digits, so Long.parseLong cannot overflow. For #3-120,
            // group 2 is 120 and group 1 is 3, giving numero = 120 and numeroGlobal = 3. Plain 120
            // or #120 leaves group 1 null, so only numero is checked.
            Predicate porNumero = cb.equal(root.get("numero"), Long.parseLong(numero.group(2)));
            if (numero.group(1) != null) {
                porNumero = cb.and(porNumero, cb.equal(root.get("numeroGlobal"), Long.parseLong(numero.group(1))));
            }
            return cb.or(porNumero, porCliente);
        };
    }

    /**
     * Estado derivado: anulado, o según los estados de sus prendas
     * (garantía, luego en proceso, luego finalizado; entregado si no queda
     * ninguna sin entregar).
     */
    static Specification<Pedido> estado(EstadoPedido estado) {
        // Null means no restriction.
        if (estado == null) {
            return Specification.unrestricted();
        }
        return (root, query, cb) -> {
            // Every state except ANULADO also requires the order not to be annulled, so an
            // annulled order with garments in process matches only ANULADO.
            Predicate vigente = cb.isFalse(root.get("anulado"));
            // Precedence comes from negating the stronger states. An order with one garment
            // EN_GARANTIA and another EN_PROCESO is only EN_GARANTIA; one with EN_PROCESO and
            // FINALIZADO is EN_PROCESO. The switch has no default, so a new EstadoPedido constant
            // stops compilation until it gets a case.
            return switch (estado) {
                case ANULADO -> cb.isTrue(root.get("anulado"));
                case EN_GARANTIA -> cb.and(vigente, hayPrenda(root, query, cb, EstadoPrenda.EN_GARANTIA));
                case EN_PROCESO -> cb.and(vigente,
                        cb.not(hayPrenda(root, query, cb, EstadoPrenda.EN_GARANTIA)),
                        hayPrenda(root, query, cb, EstadoPrenda.EN_PROCESO));
                case FINALIZADO -> cb.and(vigente,
                        cb.not(hayPrenda(root, query, cb, EstadoPrenda.EN_GARANTIA)),
                        cb.not(hayPrenda(root, query, cb, EstadoPrenda.EN_PROCESO)),
                        hayPrenda(root, query, cb, EstadoPrenda.FINALIZADO));
                // ENTREGADO means no garment is outside ENTREGADO. Because this is a NOT EXISTS, a
                // non-annulled order with no garments at all also qualifies.
                case ENTREGADO -> cb.and(vigente, cb.not(haySinEntregar(root, query, cb)));
            };
        };
    }

    static Specification<Pedido> responsable(UUID responsableId) {
        // Matches orders with at least one garment assigned to the given person. EXISTS keeps an
        // order with three such garments from appearing three times.
        return responsableId == null ? Specification.unrestricted() : (root, query, cb) -> {
            Subquery<Integer> sub = query.subquery(Integer.class);
            Root<Prenda> prenda = sub.from(Prenda.class);
            sub.select(cb.literal(1)).where(
                    cb.equal(prenda.get("pedido"), root),
                    cb.equal(prenda.get("responsableId"), responsableId));
            return cb.exists(sub);
        };
    }

    /**
     * Overdue means not annulled, delivery date strictly before hoy, and at least one garment
     * neither delivered nor flagged enGarantia. With hoy on day 10, an order due on day 9 whose
     * only pending garment is under warranty does not count.
     */
    static Specification<Pedido> vencidos(LocalDate hoy) {
        return (root, query, cb) -> cb.and(
                cb.isFalse(root.get("anulado")),
                cb.lessThan(root.get("fechaEntrega"), hoy),
                haySinEntregarFueraDeGarantia(root, query, cb));
    }

    /**
     * Orden por entrega: primero las de hoy en adelante, de la más próxima a
     * la más lejana; después las pasadas, de la más reciente a la más antigua.
     * Desempate por número. La consulta de conteo no se ordena.
     */
    static Specification<Pedido> ordenEntregaMasProxima(LocalDate hoy) {
        return (root, query, cb) -> {
            // Spring Data runs a Long count query for paging, and ordering is skipped there
            // because it adds nothing to a count.
            if (!Long.class.equals(query.getResultType())) {
                var entrega = root.<LocalDate>get("fechaEntrega");
                var porVenir = cb.greaterThanOrEqualTo(entrega, hoy);
                // grupo puts upcoming dates (0) before past ones (1). proxima holds the date only
                // for upcoming orders and null otherwise, so it sorts group 0 ascending while the
                // later descending entrega key sorts group 1. With hoy on day 10 and dates 12, 10,
                // 8 and 3, the result is 10, 12, 8, 3; the nulls fall only in group 1, so where
                // nulls sort never matters.
                var grupo = cb.<Integer>selectCase()
                        .when(porVenir, 0).otherwise(1);
                var proxima = cb.<LocalDate>selectCase()
                        .when(porVenir, entrega)
                        .otherwise(cb.nullLiteral(LocalDate.class));
                // orderBy replaces any ordering the query already had.
                query.orderBy(
                        cb.asc(grupo),
                        cb.asc(proxima),
                        cb.desc(entrega),
                        cb.asc(root.get("numero")));
            }
            // Always-true predicate, so this specification only contributes ordering.
            return cb.conjunction();
        };
    }

    static Specification<Pedido> sinEntregar() {
        // Not annulled, with at least one garment not yet ENTREGADO. Unlike vencidos, garments
        // under warranty count as pending.
        return (root, query, cb) -> cb.and(cb.isFalse(root.get("anulado")), haySinEntregar(root, query, cb));
    }

    /**
     * Saldo = suma de prendas − descuento + cargo de garantía − abonos
     * vigentes, comparado en SQL.
     */
    static Specification<Pedido> conSaldo() {
        // Example: garments 2 × 50 and 1 × 30 sum to 130; minus descuento 10 plus cargoGarantia 20
        // gives 140; with 100 in non-annulled abonos, 140 > 100 keeps the order. The comparison is
        // strict, so a balance of exactly zero is excluded, and annulled orders never match.
        return (root, query, cb) -> {
            Subquery<BigDecimal> prendas = query.subquery(BigDecimal.class);
            Root<Prenda> prenda = prendas.from(Prenda.class);
            // cantidad is cast to BigDecimal so it can be multiplied by precioUnitario. coalesce
            // turns an order without garments into 0; a null sum would make the comparison unknown
            // and drop the row.
            prendas.select(cb.coalesce(cb.sum(cb.prod(prenda.get("precioUnitario"),
                    prenda.get("cantidad").as(BigDecimal.class))), BigDecimal.ZERO))
                    .where(cb.equal(prenda.get("pedido"), root));

            Subquery<BigDecimal> abonos = query.subquery(BigDecimal.class);
            Root<Abono> abono = abonos.from(Abono.class);
            // Annulled abonos are left out, and coalesce gives 0 when there are none, so an order
            // with no payments is compared against zero.
            abonos.select(cb.coalesce(cb.sum(abono.get("monto")), BigDecimal.ZERO))
                    .where(cb.equal(abono.get("pedido"), root), cb.isFalse(abono.get("anulado")));

            return cb.and(
                    cb.isFalse(root.get("anulado")),
                    cb.greaterThan(
                            cb.sum(cb.diff(prendas, root.<BigDecimal>get("descuento")),
                                    root.<BigDecimal>get("cargoGarantia")),
                            abonos));
        };
    }

    /**
     * Generic equality on a named Pedido attribute. The name must match a mapped field, or the
     * query fails when it is built.
     */
    private static Specification<Pedido> igual(String campo, Object valor) {
        return valor == null ? Specification.unrestricted() : (root, query, cb) -> cb.equal(root.get(campo), valor);
    }

    /**
     * Inclusive lower bound. Combined with entregaHasta on the same day, it selects orders due
     * exactly that day.
     */
    private static Specification<Pedido> entregaDesde(LocalDate desde) {
        return desde == null ? Specification.unrestricted()
                : (root, query, cb) -> cb.greaterThanOrEqualTo(root.get("fechaEntrega"), desde);
    }

    /**
     * Inclusive upper bound. A date before entregaDesde gives an empty result, not an error.
     */
    private static Specification<Pedido> entregaHasta(LocalDate hasta) {
        return hasta == null ? Specification.unrestricted()
                : (root, query, cb) -> cb.lessThanOrEqualTo(root.get("fechaEntrega"), hasta);
    }

    /**
     * Correlated EXISTS for a garment of this order in the given state. Each call adds a fresh
     * subquery, so the FINALIZADO case builds three of them.
     */
    private static Predicate hayPrenda(Root<Pedido> root, CriteriaQuery<?> query,
                                       CriteriaBuilder cb, EstadoPrenda estado) {
        Subquery<Integer> sub = query.subquery(Integer.class);
        Root<Prenda> prenda = sub.from(Prenda.class);
        sub.select(cb.literal(1)).where(
                cb.equal(prenda.get("pedido"), root),
                cb.equal(prenda.get("estado"), estado));
        return cb.exists(sub);
    }

    /**
     * Uses the enGarantia flag, not the EN_GARANTIA state, to leave out garments under warranty.
     */
    private static Predicate haySinEntregarFueraDeGarantia(Root<Pedido> root, CriteriaQuery<?> query,
                                                           CriteriaBuilder cb) {
        Subquery<Integer> sub = query.subquery(Integer.class);
        Root<Prenda> prenda = sub.from(Prenda.class);
        sub.select(cb.literal(1)).where(
                cb.equal(prenda.get("pedido"), root),
                cb.notEqual(prenda.get("estado"), EstadoPrenda.ENTREGADO),
                cb.isFalse(prenda.get("enGarantia")));
        return cb.exists(sub);
    }

    /**
     * Shared by sinEntregar and the ENTREGADO state; sinEntregar uses it as is and ENTREGADO uses
     * it negated.
     */
    private static Predicate haySinEntregar(Root<Pedido> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
        Subquery<Integer> sub = query.subquery(Integer.class);
        Root<Prenda> prenda = sub.from(Prenda.class);
        sub.select(cb.literal(1)).where(
                cb.equal(prenda.get("pedido"), root),
                cb.notEqual(prenda.get("estado"), EstadoPrenda.ENTREGADO));
        return cb.exists(sub);
    }
}
