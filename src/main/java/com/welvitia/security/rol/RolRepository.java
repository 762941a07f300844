/*
 * Role lookup by unique name, such as the constants in Roles, returning empty when no row matches.
 */
package com.welvitia.security.rol;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RolRepository extends JpaRepository<Rol, UUID> {

  Optional<Rol> findByNombre(String nombre);
}
