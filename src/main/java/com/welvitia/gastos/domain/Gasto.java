/*
 * JPA entity for one money outflow, stored in table gastos. Hibernate's SoftDelete turns a removal
 * into setting the eliminado column and hides those rows from normal queries. Its razon, monto,
 * metodo and fecha fields are the values GastoCambio copies into its change log.
 */
package com.welvitia.gastos.domain;

import com.welvitia.common.domain.BaseEntity;
import com.welvitia.pedidos.domain.MetodoPago;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.SoftDelete;

/**
 * Salida de dinero del negocio: gasto operativo o pago a una persona.
 * El borrado es lógico (columna "eliminado").
 */
@Getter
@Setter
@Entity
@Table(name = "gastos")
@SoftDelete(columnName = "eliminado")
public class Gasto extends BaseEntity {

    @Column(nullable = false)
    private String razon;

    /**
     * Precision 12 with scale 2 allows up to ten integer digits and two decimals, which matches
     * the Digits limit on GuardarGastoRequest.monto; for example, 9999999999.99 is the largest
     * value that fits.
     */
    @Column(nullable = false, precision = 12, scale = 2)
    private BigDecimal monto;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private MetodoPago metodo;

    @Column(nullable = false)
    private LocalDate fecha;

    /** GASTO operativo o PAGO_PERSONA; no se actualiza. */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, updatable = false)
    private TipoGasto tipo = TipoGasto.GASTO;

    /** Clave de idempotencia del registro. */
    @Column(name = "clave_idempotencia", nullable = false, updatable = false)
    private UUID claveIdempotencia;
}
