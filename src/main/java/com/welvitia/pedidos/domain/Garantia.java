/*
 * JPA entity for one warranty charged on a Pedido, holding a reason, an amount and the ids of the
 * covered garments, which are kept in their own collection table and loaded eagerly.
 * Pedido.agregarGarantia links it to the order and adds its cobro to the order's cargoGarantia.
 * Pedido.porCobrarAlEntregar counts that cobro once any covered garment is delivered. Before the
 * first insert, a missing canal is filled in, and it cannot be changed afterwards.
 */
package com.welvitia.pedidos.domain;

import com.welvitia.common.domain.BaseEntity;
import com.welvitia.common.tiempo.Canal;
import com.welvitia.common.tiempo.OrigenCambio;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * El detalle de cada garantía cobrada en un pedido: motivo, cobro y qué prendas cubre.
 * Su cobro se suma al cargo de garantía del pedido.
 */
@Entity
@Table(name = "garantias")
@Getter
@Setter
public class Garantia extends BaseEntity {

    /**
     * Required owner, set by Pedido.agregarGarantia rather than by callers.
     */
    @ManyToOne
    @JoinColumn(name = "pedido_id", nullable = false)
    private Pedido pedido;

    @Column(nullable = false, length = 250)
    private String motivo;

    /** Cobro por esta garantía. Puede ser cero (reparación sin costo). */
    @Column(nullable = false, precision = 12, scale = 2)
    private BigDecimal cobro = BigDecimal.ZERO;

    /** Las prendas (del pedido) que se repararon bajo esta garantía. */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "garantia_prendas", joinColumns = @JoinColumn(name = "garantia_id"))
    @Column(name = "prenda_id", nullable = false)
    private Set<UUID> prendaIds = new HashSet<>();

    /** Clave de idempotencia del registro. */
    @Column(name = "clave_idempotencia", nullable = false, updatable = false)
    private UUID claveIdempotencia;

    /** Canal desde el que se registró la garantía. Se fija al crear y no cambia. */
    @Enumerated(EnumType.STRING)
    @Column(name = "canal", updatable = false)
    private Canal canal;

    /**
     * Runs only before the first insert, so a canal set explicitly beforehand is kept.
     */
    @PrePersist
    void fijarOrigen() {
        if (canal == null) {
            // Falls back to OrigenCambio.canal() only when no channel was given. The column is not
            // updatable, so later changes to it are never written.
            canal = OrigenCambio.canal();
        }
    }
}
