/*
 * Spring Data repository of materials: CRUD, specification queries for the filtered list, the
 * name uniqueness checks and a lookup that locks the row for a stock movement until the
 * transaction ends.
 */
package com.welvitia.inventario;

import com.welvitia.inventario.domain.Material;

import jakarta.persistence.LockModeType;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface MaterialRepository extends JpaRepository<Material, UUID>, JpaSpecificationExecutor<Material> {

    boolean existsByNombreIgnoreCase(String nombre);

    boolean existsByNombreIgnoreCaseAndIdNot(String nombre, UUID id);

    /** Toma la fila con bloqueo pesimista: dos movimientos del mismo material van en fila. */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select m from Material m where m.id = :id")
    Optional<Material> buscarParaMover(@Param("id") UUID id);
}
