/*
 * Spring Data derives each query from its method name. The "EliminadoEnIsNull" part limits a query
 * to tenants whose eliminadoEn is unset, and "IdNot" excludes one given id.
 */
package com.welvitia.tenant;

import com.welvitia.tenant.domain.Tenant;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TenantRepository extends JpaRepository<Tenant, UUID> {

    /**
     * This query has no deletion filter, so a slug still counts as taken after its tenant is
     * marked deleted.
     */
    boolean existsBySlug(String slug);

    /** Cuántos negocios no eliminados tiene un dueño. */
    long countByDuenoCuentaIdAndEliminadoEnIsNull(UUID duenoCuentaId);

    /** Los negocios no eliminados de un dueño. */
    List<Tenant> findByDuenoCuentaIdAndEliminadoEnIsNull(UUID duenoCuentaId);

    /** ¿La clave del nombre ya la usa un negocio no eliminado? */
    boolean existsByNombreClaveAndEliminadoEnIsNull(String nombreClave);

    /** Igual, ignorando el propio negocio: editar sin cambiar el nombre no es un choque. */
    boolean existsByNombreClaveAndEliminadoEnIsNullAndIdNot(String nombreClave, UUID id);
}
