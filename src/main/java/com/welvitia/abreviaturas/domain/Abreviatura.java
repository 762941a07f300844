package com.welvitia.abreviaturas.domain;

import com.welvitia.common.domain.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * Abreviatura del negocio: una clave y su valor.
 */
@Getter @Setter
@Entity
@Table(name = "abreviaturas")
public class Abreviatura extends BaseEntity {

    /** La abreviatura. Única sin distinguir mayúsculas. */
    @Column(nullable = false)
    private String clave;

    /** Lo que significa. */
    @Column(nullable = false)
    private String valor;
}
