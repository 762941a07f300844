/*
 * Status filter for the material list: only active, only inactive, or all.
 */
package com.welvitia.inventario;

public enum EstadoMaterial {
    ACTIVOS,
    INACTIVOS,
    TODOS
}
