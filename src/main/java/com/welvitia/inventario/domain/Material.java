/*
 * JPA entity for a sewing-supply material. Its stock quantity changes only through mover(), which
 * applies an entry or an exit and refuses any result below zero. stockBajo() compares that same
 * quantity with the configured minimum. Soft deletion sets the eliminado column instead of
 * removing the row.
 */
package com.welvitia.inventario.domain;

import com.welvitia.common.domain.BaseEntity;
import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.ReglaNegocioException;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;

import java.math.BigDecimal;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.SoftDelete;

/**
 * Material de mercería del taller. La cantidad en existencia nunca puede
 * quedar por debajo de cero.
 */
@Getter
@Setter
@Entity
@Table(name = "materiales")
@SoftDelete(columnName = "eliminado")
public class Material extends BaseEntity {

    @Column(nullable = false)
    private String nombre;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private UnidadMedida unidad;

    // Existencia (2 decimales). Nunca negativa; sólo cambia con mover().
    @Setter(AccessLevel.NONE)
    @Column(nullable = false, precision = 12, scale = 2)
    private BigDecimal cantidad = BigDecimal.ZERO;

    // Umbral de aviso de stock bajo. Usa la unidad del material.
    @Column(name = "stock_minimo", nullable = false, precision = 12, scale = 2)
    private BigDecimal stockMinimo = BigDecimal.ZERO;

    // Desactivado no es eliminado: no recibe ni entradas ni salidas.
    @Column(nullable = false)
    private boolean activo = true;

    /** ¿La existencia cayó al umbral de aviso o por debajo de él? */
    public boolean stockBajo() {
        // Equality counts as low: with stockMinimo 5 and cantidad 5 this returns true, and a zero
        // minimum still flags a zero stock.
        return cantidad.compareTo(stockMinimo) <= 0;
    }

    /**
     * Aplica un movimiento a la existencia y devuelve la cantidad resultante.
     */
    public BigDecimal mover(TipoMovimientoMaterial tipo, BigDecimal valor) {
        // This check runs before any arithmetic, so an inactive material never changes quantity,
        // not even on an entry.
        if (!activo) {
            throw new ReglaNegocioException(CodigoError.MATERIAL_INACTIVO,
                    "El material está desactivado. Reactívalo para registrar movimientos.");
        }
        // Only ENTRADA adds and every other type subtracts. From 10, a SALIDA of 3 gives 7, and a
        // SALIDA of 12 gives -2, which is rejected below.
        BigDecimal resultante = tipo == TipoMovimientoMaterial.ENTRADA
                ? cantidad.add(valor)
                : cantidad.subtract(valor);
        if (resultante.signum() < 0) {
            // Nunca stock negativo.
            throw new ReglaNegocioException(CodigoError.STOCK_INSUFICIENTE,
                    "No hay suficiente " + nombre + ": quedan "
                            + cantidad.stripTrailingZeros().toPlainString() + ".");
        }
        // The field is assigned only after the check passes, so a rejected move leaves the stored
        // quantity untouched, and the error message reports the amount before the move.
        cantidad = resultante;
        return resultante;
    }
}
