/*
 * Checks that Ordenamiento.validar accepts a pageable whose sort fields are all in the allowed set
 * and otherwise throws SolicitudInvalidaException with ORDENAMIENTO_NO_PERMITIDO. It also checks
 * that desempatar adds an ascending id order after a requested sort and leaves an unsorted
 * pageable unsorted.
 */
package com.welvitia.common.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.SolicitudInvalidaException;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

class OrdenamientoTest {

    @Test
    void validaLosCamposYDesempataPorId() {
        Pageable porNombre = PageRequest.of(0, 20, Sort.by("nombre").descending());
        // Passes without throwing because nombre is in the allowed set.
        Ordenamiento.validar(porNombre, Set.of("nombre"));
        assertThatThrownBy(() -> Ordenamiento.validar(porNombre, Set.of("fecha")))
                .isInstanceOfSatisfying(SolicitudInvalidaException.class,
                        e -> assertThat(e.getCodigo()).isEqualTo(CodigoError.ORDENAMIENTO_NO_PERMITIDO));

        // A descending sort on nombre gains id ascending as a second key, so rows with equal names
        // are ordered by id.
        assertThat(Ordenamiento.desempatar(porNombre).getSort())
                .isEqualTo(Sort.by(Sort.Order.desc("nombre"), Sort.Order.asc("id")));
        // With no sort requested, no id order is added either.
        assertThat(Ordenamiento.desempatar(PageRequest.of(0, 20)).getSort().isUnsorted()).isTrue();
    }
}
