/*
 * Direction of a material movement; Material.mover adds only for ENTRADA.
 */
package com.welvitia.inventario.domain;

public enum TipoMovimientoMaterial {
    /** Entra existencia al inventario. */
    ENTRADA,
    /** Sale existencia del inventario. */
    SALIDA
}
