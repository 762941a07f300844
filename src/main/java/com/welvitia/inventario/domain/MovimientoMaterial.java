/*
 * JPA entity that records one stock movement as an insert-only fact. Every column is marked
 * non-updatable, so later changes to a loaded instance are not written back. The caller fills in
 * the material, type, positive quantity, reason, remaining quantity and the unit copied from the
 * material. Just before the insert, fijarOrigen fills in the change origin when none was set.
 */
package com.welvitia.inventario.domain;

import com.welvitia.common.domain.BaseEntity;
import com.welvitia.common.tiempo.Canal;
import com.welvitia.common.tiempo.OrigenCambio;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * Hecho inmutable de entrada o salida de un material. La cantidad es siempre
 * positiva; el tipo dice el sentido.
 */
@Getter
@Setter
@Entity
@Table(name = "material_movimientos")
public class MovimientoMaterial extends BaseEntity {

    /**
     * Holds only the material's identifier, as a plain UUID with no JPA relation, so loading a
     * movement never loads the material.
     */
    @Column(name = "material_id", nullable = false, updatable = false)
    private UUID materialId;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, updatable = false)
    private TipoMovimientoMaterial tipo;

    // Unidades movidas, siempre positivo (el tipo dice el sentido). 2 decimales.
    @Column(nullable = false, precision = 12, scale = 2, updatable = false)
    private BigDecimal cantidad;

    // Obligatoria: explica la entrada o salida.
    @Column(nullable = false, updatable = false)
    private String razon;

    // Unidades en existencia después del movimiento.
    @Column(name = "cantidad_resultante", nullable = false, precision = 12, scale = 2, updatable = false)
    private BigDecimal cantidadResultante;

    // Unidad del material al momento del movimiento. Desnormalizado para que el
    // hecho siga leyéndose aunque el material cambie de unidad.
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, updatable = false)
    private UnidadMedida unidad;

    /**
     * Required on every movement, and nothing in this class generates it, so the caller must
     * always supply it.
     */
    @Column(name = "clave_idempotencia", nullable = false, updatable = false)
    private UUID claveIdempotencia;

    // Origen del cambio. Nullable.
    @Enumerated(EnumType.STRING)
    @Column(name = "canal", updatable = false)
    private Canal canal;

    // Momento de sincronización del cambio. Nullable igual que el canal; se
    // fija junto con él al persistir.
    @Column(name = "sincronizado_en", updatable = false)
    private Instant sincronizadoEn;

    // Toma el origen del cambio en curso si no se asignó uno antes.
    @PrePersist
    void fijarOrigen() {
        // Only a null channel triggers the lookup, and then both fields are taken from
        // OrigenCambio together. A channel assigned beforehand keeps whatever sincronizadoEn the
        // caller set, even null.
        if (canal == null) {
            canal = OrigenCambio.canal();
            sincronizadoEn = OrigenCambio.sincronizadoEn();
        }
    }
}
