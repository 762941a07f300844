/*
 * A client of the business: name, last name (may be empty) and phone, unique among the clients
 * not deleted. The registration day is fixed when the object is built and never changes. Deletion
 * is logical.
 */
package com.welvitia.clientes.domain;

import com.welvitia.common.domain.BaseEntity;
import com.welvitia.common.tiempo.Fechas;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.time.LocalDate;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.SoftDelete;

/** Cliente del negocio. */
@Getter
@Setter
@Entity
@Table(name = "clientes")
@SoftDelete(columnName = "eliminado")
public class Cliente extends BaseEntity {

  @Column(nullable = false)
  private String nombre;

  @Column(nullable = false)
  private String apellido = "";

  @Column(nullable = false)
  private String telefono;

  @Column(name = "fecha_registro", nullable = false, updatable = false)
  private LocalDate fechaRegistro = Fechas.hoy();
}
