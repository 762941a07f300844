package com.welvitia.pedidos.domain;

/** Por qué se anula un abono. */
public enum MotivoAnulacionAbono {
    /** Devolución de dinero al cliente. */
    DEVOLUCION,
    /** El abono se registró mal. */
    ERROR_REGISTRO
}
