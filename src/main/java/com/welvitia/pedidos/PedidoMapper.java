/*
 * Turns order entities into API response records, either short summaries for the list or full
 * detail views. Each entry point first collects every client id, garment type id and account id
 * the batch needs, resolves each kind with a single lookup into a map, and then builds every
 * response from those maps through static helpers that run no further queries. The tenant comes
 * from TenantContext, both for the client lookup and for the warranty days. An id with no entry in
 * its map comes out as null in the response.
 */
package com.welvitia.pedidos;

import com.welvitia.clientes.ClienteRepository;
import com.welvitia.common.domain.BaseEntity;
import com.welvitia.common.tenant.TenantContext;
import com.welvitia.common.tiempo.Fechas;
import com.welvitia.empleados.DirectorioEquipo;
import com.welvitia.pedidos.domain.Abono;
import com.welvitia.pedidos.domain.EstadoPrenda;
import com.welvitia.pedidos.domain.EstadoPrendaHistorial;
import com.welvitia.pedidos.domain.Pedido;
import com.welvitia.pedidos.domain.Prenda;
import com.welvitia.pedidos.dto.PedidoDtos.AbonoResponse;
import com.welvitia.pedidos.dto.PedidoDtos.ClienteDelPedido;
import com.welvitia.pedidos.dto.PedidoDtos.GarantiaResponse;
import com.welvitia.pedidos.dto.PedidoDtos.HistorialResponse;
import com.welvitia.pedidos.dto.PedidoDtos.PedidoResponse;
import com.welvitia.pedidos.dto.PedidoDtos.PedidoResumenResponse;
import com.welvitia.pedidos.dto.PedidoDtos.PrendaResponse;
import com.welvitia.tenant.TenantRepository;
import com.welvitia.tenant.domain.Tenant;
import com.welvitia.tipoprenda.TipoPrendaRepository;
import com.welvitia.tipoprenda.domain.TipoPrenda;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;

/**
 * Arma las respuestas de la API a partir de las entidades. Reúne de una vez
 * a los clientes, los tipos de prenda y los nombres de las cuentas de acceso
 * que estas respuestas necesitan, para no consultar la base fila por fila.
 */
@Component
class PedidoMapper {

  private final ClienteRepository clienteRepo;
  private final TipoPrendaRepository tipoPrendaRepo;
  private final DirectorioEquipo directorio;
  private final TenantRepository tenantRepo;

  PedidoMapper(
      ClienteRepository clienteRepo,
      TipoPrendaRepository tipoPrendaRepo,
      DirectorioEquipo directorio,
      TenantRepository tenantRepo) {
    this.clienteRepo = clienteRepo;
    this.tipoPrendaRepo = tipoPrendaRepo;
    this.directorio = directorio;
    this.tenantRepo = tenantRepo;
  }

  /** Días de garantía configurados por el tenant del contexto (7 si no hay tenant). */
  private int diasGarantia() {
    // Reads the current tenant's row on every call and falls back to 7 days when no row is found;
    // detalles calls it once per batch, not once per order.
    return tenantRepo
        .findById(TenantContext.getTenantId())
        .map(Tenant::getDiasGarantia)
        .orElse(7);
  }

  // ─── Vistas ───────────────────────────────────────────────────────────

  /** Vistas resumidas de la lista principal. */
  List<PedidoResumenResponse> resumenes(List<Pedido> pedidos) {
    // Client ids repeat when one client has several orders; clientes copies them into a set, so
    // each client is queried once.
    Map<UUID, ClienteDelPedido> clientes =
        clientes(pedidos.stream().map(Pedido::getClienteId).toList());
    // Type ids from every garment of every order go into one lookup, and tipos collapses
    // duplicates through Set.copyOf.
    Map<UUID, String> tipos =
        tipos(pedidos.stream().flatMap(p -> p.getPrendas().stream())
            .map(Prenda::getTipoPrendaId)
            .toList());

    // Today's date is read once, so every summary in the batch judges overdue against the same
    // day.
    LocalDate hoy = Fechas.hoy();
    // The last field counts the order's garments whose state is currently EN_GARANTIA, narrowed
    // from the stream's long count to int.
    return pedidos.stream()
        .map(p -> new PedidoResumenResponse(
            p.getId(),
            p.numeroVisible(),
            clientes.get(p.getClienteId()),
            p.getFecha(),
            p.getCreadoEn(),
            p.getFechaEntrega(),
            p.estado(),
            p.getPrendas().size(),
            resumenPrendas(p, tipos),
            p.total(),
            p.saldo(),
            p.vencido(hoy),
            (int) p.getPrendas().stream()
                .filter(pr -> pr.getEstado() == EstadoPrenda.EN_GARANTIA)
                .count()))
        .toList();
  }

  /**
   * Prefixes the quantity only when it is above 1. For example, three of type Camisa and one of
   * type Pantalón give "3 × Camisa, Pantalón".
   */
  private static String resumenPrendas(Pedido p, Map<UUID, String> tipos) {
    return p.getPrendas().stream()
        .map(pr -> (pr.getCantidad() > 1 ? pr.getCantidad() + " × " : "")
            + tipos.get(pr.getTipoPrendaId()))
        .collect(Collectors.joining(", "));
  }

  /** El detalle completo de un pedido, con la auditoría de cada cosa. */
  PedidoResponse detalle(Pedido p) {
    // Runs through the batch path with a one-element list, so a single order gets the same
    // lookups; that list is never empty, so index 0 always exists.
    return detalles(List.of(p)).get(0);
  }

  /**
   * Detalles completos de varios pedidos. Reúne todas las cuentas de acceso
   * que se necesitan en una sola consulta, y resuelve los pedidos enteros
   * sin pegarle a la base pedido por pedido.
   */
  List<PedidoResponse> detalles(List<Pedido> pedidos) {
    // Returns before any lookup, so an empty batch issues no query and does not read the warranty
    // days.
    if (pedidos.isEmpty()) {
      return List.of();
    }
    Map<UUID, ClienteDelPedido> clientes =
        clientes(pedidos.stream().map(Pedido::getClienteId).toList());
    Map<UUID, String> tipos =
        tipos(pedidos.stream().flatMap(p -> p.getPrendas().stream())
            .map(Prenda::getTipoPrendaId)
            .toList());

    // Cuentas de acceso que se muestran por su nombre: responsables de las
    // prendas, quienes cambiaron estados, recibieron o anularon abonos,
    // registraron garantías o crearon el pedido.
    Map<UUID, String> responsables = directorio.nombresDeAccesos(pedidos.stream()
        .flatMap(p -> p.getPrendas().stream())
        .map(Prenda::getResponsableId)
        .filter(Objects::nonNull)
        .distinct()
        .toList());
    // Garment responsibles are resolved through nombresDeAccesos into their own map; every other
    // account goes into this set for nombresDeCuentas, and the set merges the same account seen
    // across orders.
    Set<UUID> cuentas = new HashSet<>();
    for (Pedido p : pedidos) {
      p.getPrendas().stream()
          .flatMap(pr -> pr.getHistorial().stream())
          .map(EstadoPrendaHistorial::getUsuarioId)
          .filter(Objects::nonNull)
          .forEach(cuentas::add);
      // Both the account that received a payment and the one that cancelled it are shown by name;
      // the canceller is null for active payments and is skipped.
      p.getAbonos().stream()
          .flatMap(a -> Stream.of(a.getCreadoPor(), a.getAnuladoPor()))
          .filter(Objects::nonNull)
          .forEach(cuentas::add);
      p.getGarantias().stream()
          .map(BaseEntity::getCreadoPor)
          .filter(Objects::nonNull)
          .forEach(cuentas::add);
      // Only non-null ids go into the set, so the order's creator is added only when present.
      if (p.getCreadoPor() != null) {
        cuentas.add(p.getCreadoPor());
      }
    }
    // One call resolves every account in the batch; ids it does not return later show as null
    // names.
    Map<UUID, String> nombres = directorio.nombresDeCuentas(cuentas);

    // Warranty days and today are fixed once, so every garment and order in the batch uses the
    // same values.
    int dias = diasGarantia();
    LocalDate hoy = Fechas.hoy();
    return pedidos.stream()
        .map(p -> detalle(
            p, clientes.get(p.getClienteId()), tipos, responsables, nombres, dias, hoy))
        .toList();
  }

  /**
   * Pure assembly from the prepared maps with no repository access, which is why it can be static;
   * cliente is null when the client was not found.
   */
  private static PedidoResponse detalle(
      Pedido p,
      ClienteDelPedido cliente,
      Map<UUID, String> tipos,
      Map<UUID, String> responsables,
      Map<UUID, String> nombres,
      int dias,
      LocalDate hoy) {
    // The responsible's name is looked up only when an id is present. History entries keep the
    // collection's order, and a change with no account is labeled "Sistema" by quienCambio.
    List<PrendaResponse> prendas = p.getPrendas().stream()
        .map(pr -> new PrendaResponse(
            pr.getId(),
            pr.getTipoPrendaId(),
            tipos.get(pr.getTipoPrendaId()),
            pr.getResponsableId(),
            pr.getResponsableId() == null
                ? null
                : responsables.get(pr.getResponsableId()),
            pr.getCantidad(),
            pr.getDescripcion(),
            pr.getPrecioUnitario(),
            pr.subtotal(),
            pr.getEstado(),
            pr.isEnGarantia(),
            pr.garantiaHasta(dias),
            pr.getHistorial().stream()
                .map(h -> new HistorialResponse(
                    h.getEstado(),
                    h.getFechaCambio(),
                    quienCambio(nombres, h.getUsuarioId()),
                    h.getCanal(),
                    h.getSincronizadoEn()))
                .toList()))
        .toList();

    List<AbonoResponse> abonos = p.getAbonos().stream()
        .map(a -> abono(a, nombres))
        .toList();

    // List.copyOf hands the response an unmodifiable list of the warranty's garment ids.
    List<GarantiaResponse> garantias = p.getGarantias().stream()
        .map(g -> new GarantiaResponse(
            g.getId(),
            List.copyOf(g.getPrendaIds()),
            g.getMotivo(),
            g.getCobro(),
            g.getCreadoEn(),
            nombre(nombres, g.getCreadoPor()),
            g.getCanal()))
        .toList();

    // Subtotal, total, paid amount, balance and overdue come from the entity's own methods. The
    // stored discount, warranty charge and version are passed through as they are.
    return new PedidoResponse(
        p.getId(),
        p.numeroVisible(),
        p.getNumeroGlobal(),
        p.getNumero(),
        cliente,
        p.getFecha(),
        p.getCreadoEn(),
        p.getFechaEntrega(),
        p.estado(),
        p.subtotal(),
        p.getDescuento(),
        p.getCargoGarantia(),
        p.total(),
        p.abonado(),
        p.saldo(),
        p.pagado(),
        p.vencido(hoy),
        p.getRazonAnulacion(),
        prendas,
        abonos,
        garantias,
        nombre(nombres, p.getCreadoPor()),
        p.getVersion());
  }

  // ─── Búsquedas ────────────────────────────────────────────────────────

  /** Los clientes resumidos de una página de pedidos, en una sola consulta. */
  Map<UUID, ClienteDelPedido> clientes(List<UUID> ids) {
    // Skips the query when there are no ids and returns an empty immutable map.
    if (ids.isEmpty()) {
      return Map.of();
    }
    // Each row is an Object array holding the id followed by three strings, in that order.
    // Collectors.toMap throws IllegalStateException if two rows share an id.
    return clienteRepo
        .datosParaPedidos(TenantContext.getTenantId(), Set.copyOf(ids))
        .stream()
        .map(f -> new ClienteDelPedido((UUID) f[0], (String) f[1], (String) f[2], (String) f[3]))
        .collect(Collectors.toMap(ClienteDelPedido::id, c -> c));
  }

  Map<UUID, String> tipos(List<UUID> ids) {
    // There is no empty check here, and Set.copyOf throws NullPointerException if any garment has
    // a null type id.
    return tipoPrendaRepo.findAllById(Set.copyOf(ids)).stream()
        .collect(Collectors.toMap(TipoPrenda::getId, TipoPrenda::getNombre));
  }

  // ─── Piezas ───────────────────────────────────────────────────────────

  private static AbonoResponse abono(Abono a, Map<UUID, String> nombres) {
    // The receiver and the canceller are resolved through the same name map; a payment that has
    // not been cancelled gives a null canceller name.
    return new AbonoResponse(
        a.getId(),
        a.getMonto(),
        a.getMetodo(),
        a.getCreadoEn(),
        nombre(nombres, a.getCreadoPor()),
        a.isAnulado(),
        a.getMotivoAnulacion(),
        a.getRazonAnulacion(),
        a.getAnuladoEn(),
        nombre(nombres, a.getAnuladoPor()),
        a.getCanal(),
        a.getSincronizadoEn(),
        a.getAnuladoCanal(),
        a.getAnuladoSincronizadoEn());
  }

  private static String quienCambio(Map<UUID, String> nombres, UUID cuentaId) {
    // A null account means the change was made by no account and is labeled "Sistema"; an id
    // missing from the map gives null.
    return cuentaId == null ? "Sistema" : nombres.get(cuentaId);
  }

  private static String nombre(Map<UUID, String> nombres, UUID cuentaId) {
    // Unlike quienCambio, a null account gives null rather than a label.
    return cuentaId == null ? null : nombres.get(cuentaId);
  }
}
