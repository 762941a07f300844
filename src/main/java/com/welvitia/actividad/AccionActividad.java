/*
 * Lists every action the activity log records, each tied at construction to one category. That
 * category is what lets the history be filtered by area through categoria(). Groups in the source
 * do not always match categories: payment actions are filed under PEDIDOS, and NEGOCIO_EDITADO
 * sits among the data actions but belongs to NEGOCIO.
 */
package com.welvitia.actividad;

/**
 * Las acciones que dejan huella en el registro. Cada una pertenece a una categoría, que es lo
 * que permite filtrar la historia por tipo de cambio (pedidos, gastos, equipo…).
 */
public enum AccionActividad {

    // Pedidos
    PEDIDO_CREADO(Categoria.PEDIDOS),
    PEDIDO_EDITADO(Categoria.PEDIDOS),
    PEDIDO_ANULADO(Categoria.PEDIDOS),
    PRENDAS_FINALIZADAS(Categoria.PEDIDOS),
    PRENDAS_EN_PROCESO(Categoria.PEDIDOS),
    GARANTIA_ABIERTA(Categoria.PEDIDOS),
    PRENDAS_ENTREGADAS(Categoria.PEDIDOS),
    RESPONSABLE_ASIGNADO(Categoria.PEDIDOS),

    // Abonos
    ABONO_REGISTRADO(Categoria.PEDIDOS),
    ABONO_ANULADO(Categoria.PEDIDOS),

    // Clientes
    CLIENTE_CREADO(Categoria.CLIENTES),
    CLIENTE_EDITADO(Categoria.CLIENTES),
    CLIENTE_ELIMINADO(Categoria.CLIENTES),

    // Gastos
    GASTO_REGISTRADO(Categoria.GASTOS),
    GASTO_CORREGIDO(Categoria.GASTOS),
    GASTO_ELIMINADO(Categoria.GASTOS),
    GASTO_RESTAURADO(Categoria.GASTOS),

    // Catálogo
    PRENDA_CATALOGO_CREADA(Categoria.CATALOGO),
    PRENDA_CATALOGO_EDITADA(Categoria.CATALOGO),
    PRENDA_CATALOGO_DESACTIVADA(Categoria.CATALOGO),
    PRENDA_CATALOGO_REACTIVADA(Categoria.CATALOGO),
    PRENDA_CATALOGO_ELIMINADA(Categoria.CATALOGO),
    /**
     * Abbreviation changes count as catalog activity, so they appear under the CATALOGO filter
     * together with garment catalog changes.
     */
    ABREVIATURA_CREADA(Categoria.CATALOGO),
    ABREVIATURA_EDITADA(Categoria.CATALOGO),
    ABREVIATURA_ELIMINADA(Categoria.CATALOGO),

    // Inventario
    MATERIAL_CREADO(Categoria.INVENTARIO),
    MATERIAL_EDITADO(Categoria.INVENTARIO),
    MATERIAL_DESACTIVADO(Categoria.INVENTARIO),
    MATERIAL_REACTIVADO(Categoria.INVENTARIO),
    MATERIAL_ENTRADA(Categoria.INVENTARIO),
    MATERIAL_SALIDA(Categoria.INVENTARIO),

    // Equipo
    EMPLEADO_CREADO(Categoria.EQUIPO),
    EMPLEADO_CONTRASENA_CAMBIADA(Categoria.EQUIPO),
    EMPLEADO_EDITADO(Categoria.EQUIPO),
    EMPLEADO_DESACTIVADO(Categoria.EQUIPO),
    EMPLEADO_REACTIVADO(Categoria.EQUIPO),
    EMPLEADO_ELIMINADO(Categoria.EQUIPO),
    DUENO_CAMBIADO(Categoria.EQUIPO),
    INVITACION_ENVIADA(Categoria.EQUIPO),
    INVITACION_REENVIADA(Categoria.EQUIPO),
    INVITACION_CANCELADA(Categoria.EQUIPO),
    INVITACION_ACEPTADA(Categoria.EQUIPO),

    // Datos e información del negocio
    INFORMACION_EXPORTADA(Categoria.DATOS),
    INFORMACION_IMPORTADA(Categoria.DATOS),
    /**
     * Listed with the data actions but filed under NEGOCIO, so a DATOS filter does not return it.
     */
    NEGOCIO_EDITADO(Categoria.NEGOCIO),

    // Eliminación de cuentas y del negocio
    ELIMINACION_SOLICITADA(Categoria.NEGOCIO),
    ELIMINACION_POR_ABANDONO(Categoria.NEGOCIO),
    NEGOCIO_RECUPERADO(Categoria.NEGOCIO),
    LLAVE_LOCAL_REEMPLAZADA(Categoria.NEGOCIO);

    /** Qué "tipo de cambio" es: para filtrar la historia por área. */
    public enum Categoria { PEDIDOS, CLIENTES, CATALOGO, INVENTARIO, GASTOS, EQUIPO, DATOS, NEGOCIO }

    /**
     * Final and set only by the constructor, so an action's area never changes at runtime.
     */
    private final Categoria categoria;

    AccionActividad(Categoria categoria) {
        this.categoria = categoria;
    }

    public Categoria categoria() {
        return categoria;
    }
}
