package com.welvitia.gastos.domain;

import com.welvitia.common.domain.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/** Pago a una persona del negocio, ligado a un acceso. */
@Getter
@Setter
@Entity
@Table(name = "pagos_persona")
public class PagoPersona extends BaseEntity {

    /** Concepto fijo del comprobante. */
    public static final String CONCEPTO = "Ganancia ocasional";

    /** Acceso del beneficiario. */
    @Column(name = "acceso_id", nullable = false)
    private UUID accesoId;

    /** Nombre del beneficiario. */
    @Column(nullable = false)
    private String beneficiario;

    /** Documento del beneficiario. */
    private String documento;

    /** Número del comprobante; no se actualiza. */
    @Column(nullable = false, updatable = false)
    private long numero;

    /** Detalle libre (p.ej. "pago adelanto"). */
    private String detalle;
}
