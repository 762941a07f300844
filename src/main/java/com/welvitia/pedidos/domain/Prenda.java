/*
 * One garment line of a Pedido: its type, quantity, description, unit price, state and optional
 * responsible member. Each state change goes through cambiarEstado, which also appends the audit
 * row to the garment's history; the delivery day that bounds the warranty is read back from that
 * history.
 */
package com.welvitia.pedidos.domain;

import com.welvitia.common.domain.BaseEntity;
import com.welvitia.common.tiempo.Fechas;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.SoftDelete;

/** Una prenda de un pedido. */
@Entity
@Table(name = "prendas")
@SoftDelete(columnName = "eliminado")
@Getter
@Setter
public class Prenda extends BaseEntity {

    @ManyToOne
    @JoinColumn(name = "pedido_id", nullable = false, updatable = false)
    private Pedido pedido;

    /** Orden dentro del pedido; lo fija {@link Pedido#agregarPrenda}. */
    @Column(nullable = false)
    private int posicion;

    @Column(name = "tipo_prenda_id", nullable = false)
    private UUID tipoPrendaId;

    /** Acceso del miembro del equipo a cargo; null si no hay. */
    @Column(name = "responsable_id")
    private UUID responsableId;

    @Column(nullable = false)
    private int cantidad;

    @Column(nullable = false, length = 200)
    private String descripcion;

    @Column(name = "precio_unitario", nullable = false, precision = 12, scale = 2)
    private BigDecimal precioUnitario;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private EstadoPrenda estado = EstadoPrenda.EN_PROCESO;

    /** Está (o estuvo, hasta entregarse de nuevo) en garantía. */
    @Column(name = "en_garantia", nullable = false)
    private boolean enGarantia;

    /** Los historiales no se borran con la prenda: solo se crean. */
    @OneToMany(mappedBy = "prenda", cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    @OrderBy("fechaCambio ASC")
    private List<EstadoPrendaHistorial> historial = new ArrayList<>();

    public BigDecimal subtotal() {
        return precioUnitario.multiply(BigDecimal.valueOf(cantidad));
    }

    public boolean entregada() {
        return estado == EstadoPrenda.ENTREGADO;
    }

    /** Pasa al estado dado y deja la fila de historial (usuario null = el sistema). */
    public void cambiarEstado(EstadoPrenda nuevo, UUID usuarioId) {
        this.estado = nuevo;
        var h = new EstadoPrendaHistorial();
        h.setPrenda(this);
        h.setEstado(nuevo);
        h.setUsuarioId(usuarioId);
        historial.add(h);
    }

    /** Último día de garantía: el día de la entrega más {@code dias}; null si no está entregada. */
    public LocalDate garantiaHasta(int dias) {
        if (!entregada()) {
            return null;
        }
        return historial.stream()
                .filter(h -> h.getEstado() == EstadoPrenda.ENTREGADO)
                .map(EstadoPrendaHistorial::getFechaCambio)
                .max(Comparator.naturalOrder())
                .map(en -> LocalDate.ofInstant(en, Fechas.ZONA).plusDays(dias))
                .orElse(null);
    }
}
