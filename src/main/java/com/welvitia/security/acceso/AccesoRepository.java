/*
 * Queries over Acceso rows, which link an account to a tenant; they decide which tenants an
 * account may enter and what it may do there. The vigente queries require an active access and an
 * active tenant with no deletion request. Sibling queries pick out the deletion-pending, blocked
 * or deactivated-access cases. Entity queries fetch roles through a join, and distinct removes the
 * duplicate rows that fetch produces when an access has several roles. Only some queries filter on
 * eliminadoEn, and contarAdminsActivos checks neither that nor the tenant's state.
 */
package com.welvitia.security.acceso;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * The Optional-returning queries expect at most one match; Spring Data throws if more than one row
 * comes back.
 */
public interface AccesoRepository extends JpaRepository<Acceso, UUID> {

    /** Accesos activos de la cuenta en negocios activos y sin eliminación solicitada. */
    @Query("""
            select distinct a from Acceso a
            left join fetch a.roles
            join Tenant t on t.id = a.tenantId
            where a.cuentaId = :cuentaId and a.activo = true and t.activo = true
              and t.eliminacionSolicitadaEn is null
            """)
    List<Acceso> findVigentes(@Param("cuentaId") UUID cuentaId);

    /** El acceso vigente de la cuenta en un negocio. */
    @Query("""
            select a from Acceso a
            left join fetch a.roles
            join Tenant t on t.id = a.tenantId
            where a.cuentaId = :cuentaId and a.tenantId = :tenantId and a.activo = true and t.activo = true
              and t.eliminacionSolicitadaEn is null
            """)
    Optional<Acceso> findVigente(@Param("cuentaId") UUID cuentaId, @Param("tenantId") UUID tenantId);

    /** Accesos activos en negocios con eliminación solicitada y aún no eliminados. */
    @Query("""
            select distinct a from Acceso a
            left join fetch a.roles
            join Tenant t on t.id = a.tenantId
            where a.cuentaId = :cuentaId and a.activo = true and t.activo = true
              and t.eliminacionSolicitadaEn is not null and t.eliminadoEn is null
            """)
    List<Acceso> findEnEliminacion(@Param("cuentaId") UUID cuentaId);

    /** ¿Tiene la cuenta un acceso activo en un negocio desactivado y no eliminado? */
    @Query("""
            select count(a) > 0 from Acceso a
            join Tenant t on t.id = a.tenantId
            where a.cuentaId = :cuentaId and a.activo = true and t.activo = false
              and t.eliminadoEn is null
            """)
    boolean tieneNegocioBloqueado(@Param("cuentaId") UUID cuentaId);

    /** Nombres de los negocios activos donde el acceso de la cuenta está desactivado. */
    @Query("""
            select t.nombre from Acceso a
            join Tenant t on t.id = a.tenantId
            where a.cuentaId = :cuentaId and a.activo = false and a.eliminadoEn is null
              and t.activo = true and t.eliminacionSolicitadaEn is null
            order by t.nombre
            """)
    List<String> findNegociosConAccesoDesactivado(@Param("cuentaId") UUID cuentaId);

    /** Accesos no eliminados del negocio. */
    @Query("""
            select distinct a from Acceso a
            left join fetch a.roles
            where a.tenantId = :tenantId and a.eliminadoEn is null
            """)
    List<Acceso> findDeTenant(@Param("tenantId") UUID tenantId);

    /** Un acceso no eliminado del negocio: si el id es de otro tenant, no existe. */
    @Query("""
            select a from Acceso a
            left join fetch a.roles
            where a.id = :accesoId and a.tenantId = :tenantId and a.eliminadoEn is null
            """)
    Optional<Acceso> findDeTenant(@Param("accesoId") UUID accesoId, @Param("tenantId") UUID tenantId);

    /** Incluye accesos eliminados (borrado lógico). */
    Optional<Acceso> findByCuentaIdAndTenantId(UUID cuentaId, UUID tenantId);

    /** ¿Es miembro (no eliminado) de este negocio? */
    @Query("select count(a) > 0 from Acceso a\n"
            + "where a.cuentaId = :cuentaId and a.tenantId = :tenantId and a.eliminadoEn is null\n")
    boolean esMiembro(@Param("cuentaId") UUID cuentaId, @Param("tenantId") UUID tenantId);

    /** Administradores activos del negocio. */
    @Query("""
            select count(distinct a.id) from Acceso a
            join a.roles r
            where a.tenantId = :tenantId and a.activo = true and r.nombre = 'ADMINISTRADOR'
            """)
    long contarAdminsActivos(@Param("tenantId") UUID tenantId);

    /** ¿Tiene la cuenta el permiso en el negocio? Solo cuentan accesos activos. */
    @Query("""
            select count(a) > 0 from Acceso a
            join a.permisos p
            where a.cuentaId = :cuentaId and a.tenantId = :tenantId and a.activo = true
              and p = :permiso
            """)
    boolean tienePermiso(@Param("cuentaId") UUID cuentaId,
                         @Param("tenantId") UUID tenantId,
                         @Param("permiso") Permiso permiso);

    /**
     * Derived from the method name: filters on tenant and activo only, with no eliminadoEn
     * condition and no join to Tenant.
     */
    List<Acceso> findByTenantIdAndActivoTrue(UUID tenantId);

    /** ¿Tiene esta cuenta acceso en este negocio? */
    boolean existsByCuentaIdAndTenantId(UUID cuentaId, UUID tenantId);
}
