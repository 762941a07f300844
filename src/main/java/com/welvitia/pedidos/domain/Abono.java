/*
 * A payment toward an order, which is never deleted. anular cancels it in place and records the
 * reason, the time, the account and the channel of the cancellation. The channel and sync time of
 * the registration are filled by a pre-persist hook from OrigenCambio when they are missing, and
 * cannot be updated after that.
 */
package com.welvitia.pedidos.domain;

import com.welvitia.common.domain.BaseEntity;
import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.ReglaNegocioException;
import com.welvitia.common.tiempo.Canal;
import com.welvitia.common.tiempo.MomentoHecho;
import com.welvitia.common.tiempo.OrigenCambio;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/** Un abono a un pedido. */
@Getter
@Setter
@Entity
@Table(name = "abonos")
public class Abono extends BaseEntity {

  /**
   * Every payment must belong to an order, since pedido_id is not nullable.
   */
  @ManyToOne
  @JoinColumn(name = "pedido_id", nullable = false)
  private Pedido pedido;

  /**
   * Stored with up to 12 digits, two of them decimals.
   */
  @Column(nullable = false, precision = 12, scale = 2)
  private BigDecimal monto;

  @Enumerated(EnumType.STRING)
  @Column(nullable = false)
  private MetodoPago metodo;

  /** Los abonos no se borran: se anulan, y el motivo queda registrado. */
  @Column(nullable = false)
  private boolean anulado = false;

  @Enumerated(EnumType.STRING)
  @Column(name = "motivo_anulacion")
  private MotivoAnulacionAbono motivoAnulacion;

  @Column(name = "razon_anulacion")
  private String razonAnulacion;

  @Column(name = "anulado_en")
  private Instant anuladoEn;

  @Column(name = "anulado_por")
  private UUID anuladoPor;

  /** Clave de idempotencia con la que se registró el abono. */
  @Column(name = "clave_idempotencia", nullable = false, updatable = false)
  private UUID claveIdempotencia;

  /** Canal y momento de sincronización de la anulación. */
  @Enumerated(EnumType.STRING)
  @Column(name = "anulado_canal")
  private Canal anuladoCanal;

  @Column(name = "anulado_sincronizado_en")
  private Instant anuladoSincronizadoEn;

  /**
   * Anula el abono con auditoría (quién, cuándo). El registro se conserva.
   *
   * @throws ReglaNegocioException si el abono ya estaba anulado
   */
  public void anular(MotivoAnulacionAbono motivo, String razon, UUID cuentaId) {
    // A second cancellation throws, so the audit data from the first is never overwritten.
    if (anulado) {
      throw new ReglaNegocioException(CodigoError.ABONO_YA_ANULADO, "El abono ya está anulado.");
    }
    this.anulado = true;
    this.motivoAnulacion = motivo;
    // razon must be non-null, and it is stored without surrounding whitespace.
    this.razonAnulacion = razon.trim();
    this.anuladoEn = MomentoHecho.ahora();
    this.anuladoPor = cuentaId;
    // The cancellation gets its own channel and sync time, taken when it happens and separate from
    // the registration's.
    this.anuladoCanal = OrigenCambio.canal();
    this.anuladoSincronizadoEn = OrigenCambio.sincronizadoEn();
  }

  /** Canal por el que se registró el abono; se fija al persistir si falta. */
  @Enumerated(EnumType.STRING)
  @Column(name = "canal", updatable = false)
  private Canal canal;

  @Column(name = "sincronizado_en", updatable = false)
  private Instant sincronizadoEn;

  @PrePersist
  void fijarOrigen() {
    // Acts only when canal is unset, so a channel set before saving is kept together with whatever
    // sync time was set with it.
    if (canal == null) {
      canal = OrigenCambio.canal();
      sincronizadoEn = OrigenCambio.sincronizadoEn();
    }
  }
}
