/*
 * A garment type of the business catalogue: name, optional code and optional base price. Inactive
 * types stay for old orders but are not offered for new ones; deletion is logical.
 */
package com.welvitia.tipoprenda.domain;

import com.welvitia.common.domain.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.SoftDelete;

/** Tipo de prenda del catálogo del negocio. */
@Getter
@Setter
@Entity
@Table(name = "tipos_prenda")
@SoftDelete(columnName = "eliminado")
public class TipoPrenda extends BaseEntity {

    /** Único sin distinguir mayúsculas. */
    @Column(nullable = false, length = 60)
    private String nombre;

    /** Código opcional (1..999999), único en el negocio. */
    private Integer codigo;

    /** Precio sugerido al elegirlo en un pedido; null si no tiene. */
    @Column(name = "precio_base", precision = 12, scale = 2)
    private BigDecimal precioBase;

    @Column(nullable = false)
    private boolean activo = true;
}
