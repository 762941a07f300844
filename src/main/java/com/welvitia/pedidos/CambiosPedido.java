/*
 * Builds the readable change summary for an edited pedido. A Foto of the editable fields is taken
 * before the edit, and describir compares it field by field with the pedido afterwards. Prendas
 * are matched by id, so each one is reported as removed, as added, or as changed with its own list
 * of differences. The caller passes nombreTipo to turn a prenda type id into a display name.
 */
package com.welvitia.pedidos;

import com.welvitia.actividad.RegistroActividad;
import com.welvitia.pedidos.domain.Pedido;
import com.welvitia.pedidos.domain.Prenda;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

/**
 * Cuenta qué cambió en un pedido entre dos momentos: antes y después. Es lo que va dentro del texto
 * de la actividad cuando se edita.
 */
final class CambiosPedido {

  /**
   * Day/month/year with leading zeros, used on both sides of a delivery-date change.
   */
  private static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

  private CambiosPedido() {}

  /** La parte editable del pedido, tal como estaba antes de tocarlo. */
  record Foto(LocalDate fechaEntrega, BigDecimal descuento, Map<UUID, FotoPrenda> prendas) {

    static Foto de(Pedido pedido) {
      // The LinkedHashMap keeps the prendas in the order the pedido returned them, and that is the
      // order in which removed or changed prendas are reported.
      Map<UUID, FotoPrenda> prendas = new LinkedHashMap<>();
      for (Prenda p : pedido.getPrendas()) {
        prendas.put(p.getId(), FotoPrenda.de(p));
      }
      return new Foto(pedido.getFechaEntrega(), pedido.getDescuento(), prendas);
    }
  }

  /** Una prenda: lo que luego se compara de ella. */
  record FotoPrenda(UUID tipoId, int cantidad, String descripcion, BigDecimal precio) {

    static FotoPrenda de(Prenda p) {
      return new FotoPrenda(
          p.getTipoPrendaId(), p.getCantidad(), p.getDescripcion(), p.getPrecioUnitario());
    }
  }

  /**
   * La descripción de los cambios, lista para el texto de la actividad.
   * Devuelve null si nada se movió.
   */
  static String describir(Foto antes, Pedido despues, Function<UUID, String> nombreTipo) {
    List<String> cambios = new ArrayList<>();

    // The earlier delivery date must not be null, because equals is called on it.
    if (!antes.fechaEntrega().equals(despues.getFechaEntrega())) {
      cambios.add(
          "entrega " + antes.fechaEntrega().format(FECHA) + " → "
              + despues.getFechaEntrega().format(FECHA));
    }
    // compareTo is used instead of equals, so amounts that differ only in scale, such as 10.0 and
    // 10.00, count as unchanged; prices are compared the same way below.
    if (antes.descuento().compareTo(despues.getDescuento()) != 0) {
      cambios.add(
          "descuento " + RegistroActividad.pesos(antes.descuento()) + " → "
              + RegistroActividad.pesos(despues.getDescuento()));
    }

    // Las prendas se recorren por id. Así se distingue "le cambié la cantidad" de
    // "quité una y agregué otra".
    Map<UUID, Prenda> ahora = new LinkedHashMap<>();
    for (Prenda p : despues.getPrendas()) {
      ahora.put(p.getId(), p);
    }

    for (Map.Entry<UUID, FotoPrenda> e : antes.prendas().entrySet()) {
      FotoPrenda viejo = e.getValue();
      Prenda nueva = ahora.get(e.getKey());
      // A prenda whose id is gone is reported once as removed, with its old type, description,
      // quantity and price, and none of its fields are compared.
      if (nueva == null) {
        cambios.add("quitada " + linea(viejo, nombreTipo));
        continue;
      }
      List<String> detalle = new ArrayList<>();
      if (!viejo.tipoId().equals(nueva.getTipoPrendaId())) {
        detalle.add(
            "tipo " + nombreTipo.apply(viejo.tipoId()) + " → " + nombreTipo.apply(nueva.getTipoPrendaId()));
      }
      if (viejo.cantidad() != nueva.getCantidad()) {
        detalle.add("cantidad " + viejo.cantidad() + " → " + nueva.getCantidad());
      }
      if (viejo.precio().compareTo(nueva.getPrecioUnitario()) != 0) {
        detalle.add(
            "precio " + RegistroActividad.pesos(viejo.precio()) + " → "
                + RegistroActividad.pesos(nueva.getPrecioUnitario()));
      }
      // Objects.equals lets a null description on either side be compared without failing.
      if (!Objects.equals(viejo.descripcion(), nueva.getDescripcion())) {
        detalle.add("descripción \"" + viejo.descripcion() + "\" → \"" + nueva.getDescripcion() + "\"");
      }
      if (!detalle.isEmpty()) {
        cambios.add(nombre(viejo, nombreTipo) + ": " + String.join(", ", detalle));
      }
    }
    // Added prendas are reported after all removed and changed ones, in the pedido's own order.
    for (Prenda p : despues.getPrendas()) {
      if (!antes.prendas().containsKey(p.getId())) {
        cambios.add("agregada " + linea(FotoPrenda.de(p), nombreTipo));
      }
    }

    if (cambios.isEmpty()) {
      // Null, not an empty string, tells the caller there is nothing to log.
      return null;
    }
    // If only one prenda's quantity went from 2 to 3, the result is "Pedido " plus numeroVisible,
    // followed by ": <type> (<description>): cantidad 2 → 3."; several changes are joined with ";
    // ".
    return "Pedido " + despues.numeroVisible() + ": " + String.join("; ", cambios) + ".";
  }

  private static String nombre(FotoPrenda p, Function<UUID, String> nombreTipo) {
    return nombreTipo.apply(p.tipoId()) + " (" + p.descripcion() + ")";
  }

  private static String linea(FotoPrenda p, Function<UUID, String> nombreTipo) {
    return nombre(p, nombreTipo) + " ×" + p.cantidad() + " a " + RegistroActividad.pesos(p.precio());
  }
}
