package com.welvitia.gastos;

/** Qué gastos trae el listado. */
public enum EstadoGastos {
    /** Los que no se eliminaron. */
    VIGENTES,
    /** Los eliminados (borrado lógico). */
    ELIMINADOS,
    /** Vigentes y eliminados. */
    TODOS
}
