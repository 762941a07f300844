/*
 * Units a material can be measured in, persisted by name, so renaming a constant changes stored
 * values.
 */
package com.welvitia.inventario.domain;

public enum UnidadMedida {
    METRO,
    CENTIMETRO,
    YARDA,
    /** Piezas enteras. */
    UNIDAD,
    /** Mercería enrollada en carrete. */
    CARRETE,
    /** Mercería enrollada en rollo. */
    ROLLO,
    /** Mercería empacada en caja. */
    CAJA,
    /** Mercería agrupada en paquete. */
    PAQUETE
}
