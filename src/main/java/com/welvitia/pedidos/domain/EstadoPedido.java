/*
 * Order-level states. The first four are the ones EstadoPrenda maps its garment states to, and
 * ANULADO has no garment counterpart.
 */
package com.welvitia.pedidos.domain;

/** Ciclo de vida del pedido. */
public enum EstadoPedido {
  EN_GARANTIA,
  EN_PROCESO,
  FINALIZADO,
  ENTREGADO,
  ANULADO
}
