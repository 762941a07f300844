/*
 * A role of the platform (ADMINISTRADOR, EMPLEADO); the rows are seeded by the schema and looked
 * up by name.
 */
package com.welvitia.security.rol;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/** Rol de un acceso. */
@Getter
@Setter
@Entity
@Table(name = "roles")
public class Rol {

  @Id
  private UUID id;

  @Column(nullable = false, unique = true)
  private String nombre;
}
