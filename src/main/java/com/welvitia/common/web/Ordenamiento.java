/*
 * Checks the sort a client asks for against the fields each list allows, and adds the id as a
 * last tie-break so that paging through equal values is stable.
 */
package com.welvitia.common.web;

import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.SolicitudInvalidaException;

import java.util.Set;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/** Validación y desempate del ordenamiento de los listados. */
public final class Ordenamiento {

    private Ordenamiento() {
    }

    /** Rechaza con 400 ORDENAMIENTO_NO_PERMITIDO cualquier campo fuera de {@code permitidos}. */
    public static void validar(Pageable pageable, Set<String> permitidos) {
        for (Sort.Order orden : pageable.getSort()) {
            if (!permitidos.contains(orden.getProperty())) {
                throw new SolicitudInvalidaException(CodigoError.ORDENAMIENTO_NO_PERMITIDO,
                        "No se puede ordenar por '" + orden.getProperty() + "'.");
            }
        }
    }

    /** Agrega el id al final del orden pedido, para que las páginas no repitan ni salten filas. */
    public static Pageable desempatar(Pageable pageable) {
        if (pageable.isUnpaged() || pageable.getSort().isUnsorted()
                || pageable.getSort().getOrderFor("id") != null) {
            return pageable;
        }
        return PageRequest.of(pageable.getPageNumber(), pageable.getPageSize(),
                pageable.getSort().and(Sort.by("id")));
    }
}
