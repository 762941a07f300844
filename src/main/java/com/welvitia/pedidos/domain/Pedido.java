/*
 * Soft-deleted JPA aggregate root that owns garments, payments and warranties through cascades.
 * Money figures are not stored but derived from the children on each call: subtotal feeds total,
 * abonado counts the payments that are not annulled, and saldo is total minus abonado, floored at
 * zero. pagado, activo and porCobrarAlEntregar build on these. descuento and cargoGarantia are the
 * only stored amounts. agregarGarantia and registrarAbono first reject annulled orders, and anular
 * makes its own checks.
 */
package com.welvitia.pedidos.domain;

import com.welvitia.common.domain.BaseEntity;
import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.ReglaNegocioException;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.SoftDelete;

/**
 * Agregado raíz: un pedido con sus prendas, abonos y garantías. Los cálculos que el usuario ve (totales,
 * saldo, pagado) viven aquí, en métodos de este agregado.
 */
@Entity
@Table(name = "pedidos")
@SoftDelete(columnName = "eliminado")
@Getter
@Setter
public class Pedido extends BaseEntity {

    /** Número interno global; no es el que se muestra. */
    @Column(name = "numero_global", nullable = false, updatable = false)
    private long numeroGlobal;

    /** El número con el que se muestra el pedido (ver {@link #numeroVisible()}). */
    @Column(nullable = false, updatable = false)
    private long numero;

    /**
     * Fixed at creation, like numeroGlobal, numero and fecha.
     */
    @Column(name = "cliente_id", nullable = false, updatable = false)
    private UUID clienteId;

    @Column(nullable = false, updatable = false)
    private LocalDate fecha;

    /**
     * Still updatable. vencido compares it with the given day.
     */
    @Column(name = "fecha_entrega", nullable = false)
    private LocalDate fechaEntrega;

    @Column(nullable = false, precision = 12, scale = 2)
    private BigDecimal descuento = BigDecimal.ZERO;

    /** Lo acumulado por garantías (suma de sus cobros). */
    @Column(name = "cargo_garantia", nullable = false, precision = 12, scale = 2)
    private BigDecimal cargoGarantia = BigDecimal.ZERO;

    @Column(nullable = false)
    private boolean anulado = false;

    @Column(name = "razon_anulacion")
    private String razonAnulacion;

    /** Clave de idempotencia con la que se creó el pedido. */
    @Column(name = "clave_idempotencia", nullable = false, updatable = false)
    private UUID claveIdempotencia;


    /**
     * With orphanRemoval, dropping a garment from this list deletes its row. Abonos and garantias
     * lack it.
     */
    @OneToMany(mappedBy = "pedido", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("posicion ASC")
    private List<Prenda> prendas = new ArrayList<>();

    /**
     * Annulled payments stay in the list and abonado simply skips them.
     */
    @OneToMany(mappedBy = "pedido", cascade = CascadeType.ALL)
    @OrderBy("creadoEn ASC")
    private List<Abono> abonos = new ArrayList<>();

    @OneToMany(mappedBy = "pedido", cascade = CascadeType.ALL)
    @OrderBy("creadoEn ASC")
    private List<Garantia> garantias = new ArrayList<>();

    // ---- Número visible: único punto que conoce el prefijo del pedido ----
    //
    // Se genera desde `numero`, no desde `numeroGlobal`.

    public String numeroVisible() {
        return numeroVisible(numero);
    }

    public static String numeroVisible(long numero) {
        // For example, numero 42 gives "#42". numeroGlobal plays no part.
        return "#" + numero;
    }

    // ---- Composición ----

    public void agregarPrenda(Prenda prenda) {
        prenda.setPedido(this);
        // The next position is one past the highest, not the list size. Positions 1 and 3 give 4,
        // and an empty list gives 1.
        prenda.setPosicion(prendas.stream().mapToInt(Prenda::getPosicion).max().orElse(0) + 1);
        prendas.add(prenda);
    }

    // ---- Totales (calculados) ----

    public BigDecimal subtotal() {
        return prendas.stream().map(Prenda::subtotal).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /** Total = prendas − descuento (sin bajar de cero) + garantías cobradas. */
    public BigDecimal total() {
        // Example: subtotal 100, descuento 120 and cargoGarantia 15 give max(-20, 0) + 15 = 15.
        // The discount never eats into warranty charges.
        return subtotal().subtract(descuento).max(BigDecimal.ZERO).add(cargoGarantia);
    }

    public BigDecimal abonado() {
        return abonos.stream().filter(a -> !a.isAnulado())
                .map(Abono::getMonto).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    public BigDecimal saldo() {
        // Overpayment is hidden. A total of 50 with 80 paid gives a saldo of 0, not -30.
        return total().subtract(abonado()).max(BigDecimal.ZERO);
    }

    /**
     * Lo que falta por cobrar si se entregan las prendas en {@code aEntregar} (además de las ya entregadas
     * y las que están en garantía), acotado al saldo.
     */
    public BigDecimal porCobrarAlEntregar(Collection<UUID> aEntregar) {
        // The set makes lookups cheap, and duplicate ids count once. Example: A is delivered at
        // 40, B is requested at 60, C is pending at 50, abonado is 70 and saldo is 80. Then valor
        // is 100, minus 70 gives 30, and min(30, 80) gives 30.
        var ahora = new HashSet<>(aEntregar);
        var valor = BigDecimal.ZERO;
        // Valor de las prendas entregadas, en garantía o por entregar, y cobros de garantía de las entregadas.
        var entregadas = new HashSet<UUID>(ahora);
        for (var p : prendas) {
            if (p.entregada()) entregadas.add(p.getId());
            // Garments under warranty count even if they are neither delivered nor requested.
            if (p.entregada() || p.isEnGarantia() || ahora.contains(p.getId())) valor = valor.add(p.subtotal());
        }
        for (var g : garantias) {
            // A warranty's cobro is added once if any one of its garments is delivered or
            // requested, even when others are not.
            if (g.getPrendaIds().stream().anyMatch(entregadas::contains)) valor = valor.add(g.getCobro());
        }
        // POST: lo pendiente acotado al saldo (un pedido ya cubierto devuelve 0, no negativo).
        return valor.subtract(abonado()).max(BigDecimal.ZERO).min(saldo());
    }

    // ---- Derivados ----

    public boolean pagado() {
        // An annulled order is never paid, even with a saldo of zero.
        return !anulado && saldo().signum() == 0;
    }

    /** Estado = prenda menos avanzada. Nunca se guarda. */
    public EstadoPedido estado() {
        if (anulado) return EstadoPedido.ANULADO;
        // The garment with the lowest avance decides the state. No garments yields EN_PROCESO.
        return prendas.stream()
                .map(Prenda::getEstado)
                .min(Comparator.comparingInt(EstadoPrenda::avance))
                .map(EstadoPrenda::estadoPedido)
                .orElse(EstadoPedido.EN_PROCESO);
    }

    /** Activo = tiene prendas por entregar o saldo pendiente. No depende de la fecha de entrega. */
    public boolean activo() {
        // A fully delivered order that still owes money stays active.
        return !anulado && (prendas.stream().anyMatch(p -> !p.entregada()) || saldo().signum() > 0);
    }

    /**
     * Vencido = fecha de entrega pasada y alguna prenda sin entregar que no está en garantía.
     */
    public boolean vencido(LocalDate hoy) {
        // Strictly before, so an order due today is not yet overdue.
        return !anulado && fechaEntrega.isBefore(hoy)
                && prendas.stream().anyMatch(p -> !p.entregada() && !p.isEnGarantia());
    }

    // ---- Comportamiento ----

    /** Agrega una garantía y suma su cobro al cargo de garantía del pedido. */
    public void agregarGarantia(Garantia garantia) {
        verificarModificable();
        garantia.setPedido(this);
        garantias.add(garantia);
        // The stored sum grows here and is not recomputed from garantias. It matches the list only
        // when warranties are added through this method.
        cargoGarantia = cargoGarantia.add(garantia.getCobro());
    }

    /** Un pedido anulado no admite cambios de ningún tipo. */
    public void verificarModificable() {
        if (anulado) throw new ReglaNegocioException(CodigoError.PEDIDO_ANULADO, "El pedido está anulado y no admite cambios.");
    }

    /** Invariantes de los totales del pedido. */
    public void verificarTotales() {
        // A discount equal to the subtotal passes and leaves only the warranty charges. Only a
        // larger one throws.
        if (descuento.compareTo(subtotal()) > 0)
            throw new ReglaNegocioException(CodigoError.DESCUENTO_INVALIDO,
                    "El descuento no puede ser mayor que el valor de las prendas.");
        // Compares against payments that are not annulled. To lower the total below what was paid,
        // payments must be annulled first.
        if (total().compareTo(abonado()) < 0)
            throw new ReglaNegocioException(CodigoError.TOTAL_MENOR_QUE_ABONADO,
                    "El nuevo total queda por debajo de lo ya abonado. Primero registra la devolución anulando abonos.");
    }

    /** Registra un abono. Sin sobrepago. */
    public Abono registrarAbono(BigDecimal monto, MetodoPago metodo, UUID clave) {
        verificarModificable();
        // PRE: monto ≤ saldo actual (un monto igual al saldo se acepta).
        if (monto.compareTo(saldo()) > 0) {
            // The comparison is strict. An amount equal to the saldo passes and leaves the order
            // paid.
            throw new ReglaNegocioException(CodigoError.ABONO_SUPERA_SALDO,
                    "El abono no puede superar el saldo pendiente (" + saldo().toPlainString() + ").");
        }
        // The new payment is saved through the abonos cascade when the order is persisted.
        var abono = new Abono();
        abono.setPedido(this);
        abono.setMonto(monto);
        abono.setMetodo(metodo);
        abono.setClaveIdempotencia(clave);
        abonos.add(abono);
        return abono;
    }

    public void anular(String razon) {
        // Does not use verificarModificable, so a repeat annulment gets its own error code.
        if (anulado) throw new ReglaNegocioException(CodigoError.PEDIDO_YA_ANULADO, "El pedido ya está anulado.");
        // Only payments that are not annulled block this. Annulling them all first lets the
        // annulment proceed.
        if (abonado().signum() > 0) throw new ReglaNegocioException(CodigoError.PEDIDO_CON_ABONOS,
                "El pedido tiene abonos. Antes de anularlo, registra la devolución anulando sus abonos.");
        this.anulado = true;
        // The reason is stored trimmed.
        this.razonAnulacion = razon.trim();
    }
}
