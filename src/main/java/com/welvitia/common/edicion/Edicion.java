/*
 * Reads welvitia.edicion once at startup and exposes whether this deployment is the local edition;
 * construction fails fast on any unrecognised value.
 */
package com.welvitia.common.edicion;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Edición del despliegue, por la propiedad welvitia.edicion: NUBE (por defecto) o LOCAL.
 * Cualquier otro valor impide arrancar.
 */
@Component
public class Edicion {

    public static final String PROPIEDAD = "welvitia.edicion";
    public static final String NUBE = "NUBE";
    public static final String LOCAL = "LOCAL";

    private final boolean local;

    /**
     * The check is case-sensitive: "local" or " LOCAL" stops startup, while an unset property
     * defaults to NUBE.
     */
    public Edicion(@Value("${" + PROPIEDAD + ":" + NUBE + "}") String edicion) {
        if (!NUBE.equals(edicion) && !LOCAL.equals(edicion)) {
            throw new IllegalStateException("welvitia.edicion debe ser NUBE o LOCAL: " + edicion);
        }
        this.local = LOCAL.equals(edicion);
    }

    public boolean esLocal() {
        return local;
    }

    public String nombre() {
        return local ? LOCAL : NUBE;
    }
}
