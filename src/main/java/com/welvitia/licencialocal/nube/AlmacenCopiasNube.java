/*
 * Contract for the object store behind cloud backup. Keys are plain strings; the service builds
 * them as a licence id prefix plus a file name and lists copies by that prefix.
 */
package com.welvitia.licencialocal.nube;

import java.net.URI;
import java.time.Instant;
import java.util.List;

/**
 * Almacén de las copias en la nube: firma URLs, lista y borra objetos.
 */
public interface AlmacenCopiasNube {

    /** ¿Están todas las variables WELVITIA_COPIAS_R2_*? Sin ellas no hay servicio. */
    boolean configurado();

    /** URL firmada para subir una copia. */
    URI urlSubida(String clave);

    /** URL firmada para bajar una copia. */
    URI urlDescarga(String clave);

    /** Objetos cuya clave empieza por {@code prefijo}. */
    List<Objeto> listar(String prefijo);

    /**
     * Removes one object by its full key, as listar returns it.
     */
    void borrar(String clave);

    /** Clave entera, fecha, tamaño. */
    record Objeto(String clave, Instant fecha, long bytes) { }
}
