/*
 * Builds the JPA Specification for the client listing from optional text and optional bounds on
 * the registration date. Each piece returns Specification.unrestricted() when its input is null or
 * blank, so allOf effectively combines only the filters that were supplied.
 */
package com.welvitia.clientes;

import com.welvitia.clientes.domain.Cliente;
import com.welvitia.common.busqueda.SinTildes;

import java.time.LocalDate;

import org.springframework.data.jpa.domain.Specification;

/**
 * Criterios del listado de clientes, como una pieza componible: la búsqueda por nombre ignora
 * tildes; el teléfono se busca por prefijo. Las fechas se comparan contra la fecha de registro.
 */
final class ClienteFiltros {

  private ClienteFiltros() {}

  static Specification<Cliente> de(String buscar, LocalDate desde, LocalDate hasta) {
    return Specification.allOf(texto(buscar), desde(desde), hasta(hasta));
  }

  private static Specification<Cliente> texto(String buscar) {
    // A blank search adds no condition, so "   " lists everyone, just like a null search.
    if (buscar == null || buscar.isBlank()) {
      return Specification.unrestricted();
    }
    String patron = SinTildes.patron(buscar);
    // The phone prefix uses the trimmed raw text, not the accent-free pattern, so " 555 " matches
    // phones starting with 555.
    String telefono = buscar.trim() + "%";
    // Nombre, apellido y nombre completo sin tildes; el teléfono por prefijo.
    return (root, query, cb) ->
            cb.or(
                cb.like(SinTildes.columna(cb, root.get("nombre")), patron),
                cb.like(SinTildes.columna(cb, root.get("apellido")), patron),
                cb.like(
                    SinTildes.columna(
                        cb, cb.concat(cb.concat(root.get("nombre"), " "), root.get("apellido"))),
                    patron),
                cb.like(root.get("telefono"), telefono));
  }

  private static Specification<Cliente> desde(LocalDate desde) {
    // The bound is inclusive. Used with hasta on the same day, it keeps only clients registered on
    // that day.
    return desde == null
        ? Specification.unrestricted()
        : (r, q, cb) -> cb.greaterThanOrEqualTo(r.get("fechaRegistro"), desde);
  }

  private static Specification<Cliente> hasta(LocalDate hasta) {
    return hasta == null
        ? Specification.unrestricted()
        : (r, q, cb) -> cb.lessThanOrEqualTo(r.get("fechaRegistro"), hasta);
  }
}
