/*
 * Business kinds, each with a fixed accented display label; Tenant persists the constant name, not
 * the label.
 */
package com.welvitia.tenant.domain;

public enum TipoNegocio {
    SASTRERIA("Sastrería"),
    MODISTERIA("Modistería"),
    LAVASECO("Lavaseco"),
    LAVANDERIA("Lavandería"),
    REMATADORA("Rematadora"),
    CONFECCION("Confección"),
    OTRO("Otro");

    private final String etiqueta;

    TipoNegocio(String etiqueta) {
        this.etiqueta = etiqueta;
    }

    public String etiqueta() {
        return etiqueta;
    }
}
