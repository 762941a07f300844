/*
 * Data access for sessions: lookup by refresh-token hash, the open sessions of an account, and the
 * bulk revocations.
 */
package com.welvitia.security.sesion;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Package-private, so only classes in the session package reach it.
 */
interface SesionRepository extends JpaRepository<Sesion, UUID> {

    /**
     * Matches either the current hash or the previous one kept for the rotation grace, which lets
     * rotar tell an old token from a current one.
     */
    @Query("select s from Sesion s where s.refreshHash = :hash or s.refreshAnteriorHash = :hash")
    List<Sesion> buscarPorRefresh(@Param("hash") String hash);

    /**
     * Lists the most recently used sessions first; sessions with no recorded use come last, newest
     * created first.
     */
    @Query("""
            select s from Sesion s
            where s.cuentaId = :cuentaId and s.revocada = false and s.expira > :ahora
            order by s.ultimoUso desc nulls last, s.creadoEn desc
            """)
    List<Sesion> abiertas(@Param("cuentaId") UUID cuentaId, @Param("ahora") Instant ahora);

    Optional<Sesion> findByIdAndCuentaId(UUID id, UUID cuentaId);

    /**
     * Bulk update that skips already-revoked rows, so the returned count is only the sessions
     * newly revoked.
     */
    @Modifying
    @Query("update Sesion s set s.revocada = true where s.cuentaId = :cuentaId and s.revocada = false")
    int revocarTodas(@Param("cuentaId") UUID cuentaId);

    @Modifying
    @Query("""
            update Sesion s set s.revocada = true
            where s.cuentaId = :cuentaId and s.tenantId = :tenantId and s.revocada = false
            """)
    int revocarEnNegocio(@Param("cuentaId") UUID cuentaId, @Param("tenantId") UUID tenantId);

    /**
     * Revokes all of the account's sessions except the current one.
     */
    @Modifying
    @Query("""
            update Sesion s set s.revocada = true
            where s.cuentaId = :cuentaId and s.id <> :actual and s.revocada = false
            """)
    int revocarOtras(@Param("cuentaId") UUID cuentaId, @Param("actual") UUID actual);
}
