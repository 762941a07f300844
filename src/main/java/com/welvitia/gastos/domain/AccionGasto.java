/*
 * Kinds of change an expense can undergo, recorded in GastoCambio's log.
 */
package com.welvitia.gastos.domain;

/** Qué ocurrió con un gasto. */
public enum AccionGasto {
    CREADO, CORREGIDO, ELIMINADO, RESTAURADO
}
