/*
 * Garment states, each carrying an explicit progress rank and the order state it corresponds to.
 * puedePasarA decides which state changes are allowed.
 */
package com.welvitia.pedidos.domain;

/** Estado propio de cada prenda. */
public enum EstadoPrenda {
  EN_GARANTIA(0, EstadoPedido.EN_GARANTIA),
  EN_PROCESO(1, EstadoPedido.EN_PROCESO),
  FINALIZADO(2, EstadoPedido.FINALIZADO),
  // Se registró la entrega; es un estado terminal.
  ENTREGADO(3, EstadoPedido.ENTREGADO);

  /** Orden de avance de la prenda. */
  private final int avance;
  private final EstadoPedido estadoPedido;

  EstadoPrenda(int avance, EstadoPedido estadoPedido) {
    this.avance = avance;
    this.estadoPedido = estadoPedido;
  }

  /**
   * Returns the explicit rank from 0 for EN_GARANTIA to 3 for ENTREGADO, which does not depend on
   * declaration order.
   */
  public int avance() {
    return avance;
  }

  /** El estado de pedido que corresponde a este estado de prenda. */
  public EstadoPedido estadoPedido() {
    return estadoPedido;
  }

  /**
   * No uses ordinal() para esto: una reordenación del enum lo alteraría en
   * silencio. Transiciones permitidas:
   *
   * <ul>
   *   <li>EN_GARANTIA y EN_PROCESO solo avanzan a FINALIZADO.
   *   <li>FINALIZADO puede volver a EN_PROCESO o EN_GARANTIA, o registrar la
   *       entrega (ENTREGADO).
   *   <li>ENTREGADO es terminal: no sale de ahí.
   * </ul>
   */
  public boolean puedePasarA(EstadoPrenda nuevo) {
    // The switch has no default, so a new constant will not compile until its transitions are
    // added here. For example, FINALIZADO to ENTREGADO is true, EN_PROCESO to EN_GARANTIA is
    // false, and any state to itself is false.
    return switch (this) {
      case EN_GARANTIA, EN_PROCESO -> nuevo == FINALIZADO;
      case FINALIZADO -> nuevo == EN_PROCESO
          || nuevo == EN_GARANTIA
          || nuevo == ENTREGADO;
      case ENTREGADO -> false;
    };
  }
}
