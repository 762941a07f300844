/*
 * Lists the grantable permissions, each with a readable label returned by etiqueta. conImplicitos
 * expands a granted set so that any expense-writing permission also brings in VER_GASTOS.
 */
package com.welvitia.security.acceso;

import java.util.EnumSet;
import java.util.Set;

/** Los permisos de un acceso, cada uno con su etiqueta legible. */
public enum Permiso {

    CREAR_PEDIDOS("Crear pedidos"),
    CAMBIAR_PRECIO("Cambiar el precio del catálogo"),
    EDITAR_PEDIDOS("Editar pedidos"),
    ANULAR_PEDIDOS("Anular pedidos"),
    FINALIZAR_PRENDAS("Finalizar prendas"),
    DEVOLVER_PRENDAS("Devolver prendas a En proceso"),
    ENTREGAR_PRENDAS("Entregar prendas"),
    ENTREGAR_CON_SALDO("Entregar con saldo pendiente"),
    ASIGNAR_RESPONSABLE("Asignar responsable"),
    ABRIR_GARANTIA("Abrir garantías"),
    REGISTRAR_ABONOS("Registrar abonos"),
    ANULAR_ABONOS("Anular abonos"),
    CREAR_CLIENTES("Crear clientes"),
    EDITAR_CLIENTES("Editar clientes"),
    ELIMINAR_CLIENTES("Eliminar clientes"),
    CREAR_MATERIALES("Crear materiales"),
    EDITAR_MATERIALES("Editar materiales"),
    DESACTIVAR_MATERIALES("Desactivar y reactivar materiales"),
    REGISTRAR_ENTRADAS("Registrar entradas de material"),
    REGISTRAR_SALIDAS("Registrar salidas de material"),
    CREAR_CATALOGO("Crear tipos de prenda"),
    EDITAR_CATALOGO("Editar tipos de prenda y precios"),
    DESACTIVAR_CATALOGO("Desactivar o eliminar tipos de prenda"),
    CREAR_ABREVIATURAS("Crear abreviaturas"),
    EDITAR_ABREVIATURAS("Editar abreviaturas"),
    ELIMINAR_ABREVIATURAS("Eliminar abreviaturas"),
    VER_GASTOS("Ver gastos"),
    REGISTRAR_GASTOS("Registrar gastos"),
    PAGAR_EQUIPO("Pagar a alguien del equipo"),
    CORREGIR_GASTOS("Corregir gastos"),
    ELIMINAR_GASTOS("Eliminar y restaurar gastos"),
    VER_RESUMEN("Ver el resumen"),
    VER_INFORMES("Ver los informes"),
    VER_ACTIVIDAD("Ver la actividad");

    /**
     * The label shown to users; PermisoService.mios reports the constant names, not these labels.
     */
    private final String etiqueta;

    Permiso(String etiqueta) {
        this.etiqueta = etiqueta;
    }

    public String etiqueta() {
        return etiqueta;
    }

    /** Registrar, corregir, eliminar gastos y pagar al equipo implican además "ver gastos". */
    private static final Set<Permiso> DE_GASTOS = EnumSet.of(REGISTRAR_GASTOS, PAGAR_EQUIPO, CORREGIR_GASTOS, ELIMINAR_GASTOS);

    /** El conjunto efectivo: los otorgados más VER_GASTOS si hay alguno de gastos. */
    public static Set<Permiso> conImplicitos(Set<Permiso> otorgados) {
        // EnumSet.copyOf cannot infer the type from an empty non-EnumSet collection, so the empty
        // case uses noneOf. Either way the result is a new set and the argument is left unchanged;
        // a null argument fails at isEmpty.
        Set<Permiso> todos = otorgados.isEmpty() ? EnumSet.noneOf(Permiso.class) : EnumSet.copyOf(otorgados);
        // Example: {REGISTRAR_GASTOS} becomes {REGISTRAR_GASTOS, VER_GASTOS}, while {VER_RESUMEN}
        // is returned unchanged.
        if (todos.stream().anyMatch(DE_GASTOS::contains)) {
            todos.add(VER_GASTOS);
        }
        return todos;
    }
}
