/*
 * How a payment or an expense was paid. The name is what the database stores; the declaration
 * order is the order of the per-method breakdowns.
 */
package com.welvitia.pedidos.domain;

/** Método de pago. */
public enum MetodoPago {
  EFECTIVO("Efectivo"),
  TRANSFERENCIA("Transferencia");

  private final String etiqueta;

  MetodoPago(String etiqueta) {
    this.etiqueta = etiqueta;
  }

  /** Nombre para mostrar. */
  public String etiqueta() {
    return etiqueta;
  }
}
