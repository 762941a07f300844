/*
 * Stores invitations keyed by UUID. It finds one by its token hash or by id within a tenant, and
 * lists or bulk-deletes a tenant's pending ones. "Pending" always means usadoEn is null, and both
 * JPQL queries rely on that.
 */
package com.welvitia.empleados;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * eliminarPendientes returns the number of deleted rows. It is a bulk JPQL delete, so it does not
 * go through entity callbacks.
 */
public interface InvitacionRepository extends JpaRepository<Invitacion, UUID> {

    /**
     * Expects the hash produced by TokenAleatorio.hash, not the raw token from the link.
     */
    Optional<Invitacion> findByTokenHash(String tokenHash);

    /** Invitaciones pendientes del negocio, de la más reciente a la más antigua. */
    @Query("""
            select i from Invitacion i
            where i.tenantId = :tenantId and i.usadoEn is null
            order by i.creadoEn desc
            """)
    List<Invitacion> findPendientes(@Param("tenantId") UUID tenantId);

    /** Una invitación del negocio. */
    Optional<Invitacion> findByIdAndTenantId(UUID id, UUID tenantId);

    /**
     * Borra las pendientes de un email en el negocio (sin distinguir mayúsculas). Las usadas se conservan.
     */
    @Modifying
    @Query("""
            delete from Invitacion i
            where i.tenantId = :tenantId and lower(i.email) = lower(:email) and i.usadoEn is null
            """)
    int eliminarPendientes(@Param("tenantId") UUID tenantId,
            @Param("email") String email);
}
