/*
 * Builds the JPA Specification for the material list by joining three independent predicates (name
 * text, active status and low stock) with allOf. A filter that was not requested contributes an
 * unrestricted specification and so adds no condition.
 */
package com.welvitia.inventario;

import com.welvitia.common.busqueda.SinTildes;
import com.welvitia.inventario.domain.Material;

import java.math.BigDecimal;

import org.springframework.data.jpa.domain.Specification;

/**
 * Filtros del listado de materiales — un predicado por filtro, combinados con
 * {@code allOf}.
 */
final class MaterialFiltros {

    private MaterialFiltros() {
    }

    static Specification<Material> de(String buscar, EstadoMaterial estado, boolean soloStockBajo) {
        return Specification.allOf(texto(buscar), estado(estado), stockBajo(soloStockBajo));
    }

    /**
     * Búsqueda por nombre, insensible a tildes, del lado de la base: la columna se
     * despoja de sus tildes con {@link SinTildes#columna} y se compara contra el
     * patrón también despojado.
     */
    private static Specification<Material> texto(String buscar) {
        if (buscar == null || buscar.isBlank()) {
            return Specification.unrestricted();
        }
        // Only the search term is prepared here, converted once; SinTildes.columna applies the
        // matching conversion to the column inside the query.
        String patron = SinTildes.patron(buscar);
        return (root, query, cb) -> cb.like(
                SinTildes.columna(cb, root.<String>get("nombre")), patron);
    }

    private static Specification<Material> estado(EstadoMaterial estado) {
        // estado must not be null, because a switch on a null enum throws NullPointerException.
        return switch (estado) {
            case ACTIVOS -> (root, query, cb) -> cb.isTrue(root.<Boolean>get("activo"));
            case INACTIVOS -> (root, query, cb) -> cb.isFalse(root.<Boolean>get("activo"));
            case TODOS -> Specification.unrestricted();
        };
    }

    /** Stock bajo = cantidad en el mínimo o por debajo. */
    private static Specification<Material> stockBajo(boolean soloStockBajo) {
        // Compares two columns of the same row in the database, so a material with cantidad 3 and
        // stockMinimo 3 is included.
        return soloStockBajo
                ? (root, query, cb) -> cb.lessThanOrEqualTo(root.<BigDecimal>get("cantidad"),
                        root.<BigDecimal>get("stockMinimo"))
                : Specification.unrestricted();
    }
}
