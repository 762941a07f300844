/*
 * Separates an operational expense from a payment to a person.
 */
package com.welvitia.gastos.domain;

/** De qué tipo es una salida de dinero: gasto operativo o pago a persona. */
public enum TipoGasto {
    GASTO, PAGO_PERSONA
}
