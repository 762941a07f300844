/*
 * Data access for stock movements, with the two queries MaterialService needs: detecting a retried
 * movement by its key, and paging a material's history.
 */
package com.welvitia.inventario;

import com.welvitia.inventario.domain.MovimientoMaterial;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Spring Data derives both queries from the method names; ids are UUIDs.
 */
public interface MovimientoMaterialRepository extends JpaRepository<MovimientoMaterial, UUID> {

    /**
     * Despacho idempotente: un reintento con la misma clave es la misma operación
     * ya aplicada.
     */
    Optional<MovimientoMaterial> findByClaveIdempotencia(UUID clave);

    /** Historial de un material, lo más reciente primero. */
    Page<MovimientoMaterial> findByMaterialIdOrderByCreadoEnDesc(UUID materialId, Pageable pageable);
}
