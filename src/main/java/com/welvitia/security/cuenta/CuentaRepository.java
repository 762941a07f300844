/*
 * Spring Data repository for Cuenta keyed by UUID. The default methods normalize raw login text
 * with Cuenta.normalizarEmail before calling the derived queries, and email and username share one
 * login space. Lookups and availability checks therefore run the same normalized value against
 * both columns.
 */
package com.welvitia.security.cuenta;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CuentaRepository extends JpaRepository<Cuenta, UUID> {

    /** Busca por el correo normalizado. */
    default Optional<Cuenta> buscarPorEmail(String email) {
        return findByEmail(Cuenta.normalizarEmail(email));
    }

    default boolean existeEmail(String email) {
        return existsByEmail(Cuenta.normalizarEmail(email));
    }

    /**
     * These derived queries match the stored value exactly, so callers pass normalized text or go
     * through the default wrappers.
     */
    Optional<Cuenta> findByEmail(String email);
    Optional<Cuenta> findByUsuario(String usuario);
    boolean existsByUsuario(String usuario);

    /** Busca primero por correo y, si no hay, por usuario. */
    default Optional<Cuenta> buscarPorCorreoOUsuario(String texto) {
        String normalizado = Cuenta.normalizarEmail(texto);
        // Email wins: Optional.or runs the username query only when no email matches. If text is
        // one account's email and another's username, the email owner is returned.
        return findByEmail(normalizado).or(() -> findByUsuario(normalizado));
    }

    /** Correo y usuario comparten el mismo espacio de inicio de sesión: ninguno se repite. */
    default boolean identificadorLibre(String texto) {
        String normalizado = Cuenta.normalizarEmail(texto);
        return !existsByEmail(normalizado) && !existsByUsuario(normalizado);
    }

    boolean existsByEmail(String email);

    Optional<Cuenta> findByGoogleSub(String googleSub);

    /** Los SuperAdmins activos, del más antiguo al más nuevo. */
    java.util.List<Cuenta> findBySuperAdminTrueAndActivoTrueOrderByCreadoEnAsc();
}
