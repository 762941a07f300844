/*
 * Spring Data repository for garment types. Method names derive the queries for listing and for
 * name and code uniqueness, and one native SQL query checks for use in orders of a given tenant.
 */
package com.welvitia.tipoprenda;

import com.welvitia.tipoprenda.domain.TipoPrenda;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface TipoPrendaRepository extends JpaRepository<TipoPrenda, UUID> {

    /**
     * Both listing queries sort by name ascending; this one keeps only rows whose activo flag is
     * true.
     */
    List<TipoPrenda> findByActivoTrueOrderByNombreAsc();

    List<TipoPrenda> findAllByOrderByNombreAsc();

    /**
     * The match ignores case, so "camisa" conflicts with an existing "Camisa"; callers trim the
     * name before asking.
     */
    boolean existsByNombreIgnoreCase(String nombre);

    /**
     * The IdNot variant excludes the row being edited, so saving a type under its own name does
     * not count as a duplicate.
     */
    boolean existsByNombreIgnoreCaseAndIdNot(String nombre, UUID id);

    /** ¿Algún tipo del catálogo ya usa este código? */
    boolean existsByCodigo(Integer codigo);

    /** Unicidad del código al editar, excluyendo el propio tipo. */
    boolean existsByCodigoAndIdNot(Integer codigo, UUID id);

    /**
     * ¿El tipo ya se usó en alguna prenda de un pedido del tenant? Define si se
     * puede ELIMINAR o solo DESACTIVAR.
     */
    @Query(value = """
            select exists (select 1 from prendas p
                           where p.tenant_id = :tenantId and p.tipo_prenda_id = :tipoId)
            """, nativeQuery = true)
    boolean usadoEnPedidos(@Param("tenantId") UUID tenantId, @Param("tipoId") UUID tipoId);
}
