/*
 * One audit row for each change of a garment's state, with its time, account and channel. A
 * pre-persist hook fills the id, and fills the channel and sync time from OrigenCambio, only when
 * they are missing. The tenant column is marked with Hibernate's @TenantId.
 */
package com.welvitia.pedidos.domain;

import com.welvitia.common.tiempo.Canal;
import com.welvitia.common.tiempo.MomentoHecho;
import com.welvitia.common.tiempo.OrigenCambio;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.TenantId;

/** Historial de estados de prenda (para auditoría). */
@Getter
@Setter
@Entity
@Table(name = "estado_prenda_historial")
public class EstadoPrendaHistorial {

  @Id
  @Column(name = "id", updatable = false, nullable = false)
  private UUID id;

  @TenantId
  @Column(name = "tenant_id", updatable = false, nullable = false)
  private UUID tenantId;

  @ManyToOne
  @JoinColumn(name = "prenda_id", nullable = false)
  private Prenda prenda;

  @Enumerated(EnumType.STRING)
  @Column(nullable = false)
  private EstadoPrenda estado;

  /**
   * Set when the object is constructed, not when it is saved.
   */
  @Column(name = "fecha_cambio", nullable = false)
  private Instant fechaCambio = MomentoHecho.ahora();

  /**
   * Null when the change was made with no account; the mapper shows such entries as "Sistema".
   */
  @Column(name = "usuario_id")
  private UUID usuarioId;

  /** Canal por el que se hizo el cambio; se fija al persistir si falta. */
  @Enumerated(EnumType.STRING)
  @Column(name = "canal", updatable = false)
  private Canal canal;

  @Column(name = "sincronizado_en", updatable = false)
  private Instant sincronizadoEn;

  @PrePersist
  void asignarId() {
    // An id assigned before saving is kept; a new random UUID is generated only when none is set.
    if (id == null) {
      id = UUID.randomUUID();
    }
    // The sync time is filled only together with a missing channel, so one set by the caller stays
    // as it is.
    if (canal == null) {
      canal = OrigenCambio.canal();
      sincronizadoEn = OrigenCambio.sincronizadoEn();
    }
  }
}
