/*
 * The paged body of every list endpoint: the rows of one page and the numbers to page through the
 * rest.
 */
package com.welvitia.common.web;

import java.util.List;

import org.springframework.data.domain.Page;

/** Una página de resultados. */
public record PaginaResponse<T>(
        List<T> contenido,
        int pagina,
        int tamano,
        long totalElementos,
        int totalPaginas) {

    public static <T> PaginaResponse<T> de(Page<T> page) {
        return new PaginaResponse<>(page.getContent(), page.getNumber(), page.getSize(),
                page.getTotalElements(), page.getTotalPages());
    }
}
