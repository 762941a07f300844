/*
 * Lists the kinds of sequential numbers and ties each to an optional database sequence name:
 * PEDIDO has one and COMPROBANTE_PAGO has none.
 */
package com.welvitia.common.consecutivo;

/**
 * Tipos de consecutivo. Cada uno puede tener una secuencia global de la base, que se obtiene con
 * {@link #secuenciaGlobal()}.
 */
public enum TipoConsecutivo {
    PEDIDO("pedidos_numero_global_seq"),
    COMPROBANTE_PAGO(null);

    private final String secuenciaGlobal;

    TipoConsecutivo(String secuenciaGlobal) {
        this.secuenciaGlobal = secuenciaGlobal;
    }

    /** Nombre de la secuencia global de la base; null si el tipo no tiene. */
    String secuenciaGlobal() {
        // The accessor is package-private, so only code in this package reads the sequence name.
        return secuenciaGlobal;
    }
}
