/*
 * Applies the client rules behind the controller: create with an optional idempotent id and a
 * unique phone, filtered paginated listing, phone lookups, versioned update and delete guarded by
 * active orders. Every response carries the pending balance from saldos, which asks the repository
 * for the current tenant's debts and uses zero for clients missing from the result. Writes persist
 * first and then record an activity entry. Each public method runs in one transaction, and the
 * reads run read-only.
 */
package com.welvitia.clientes;

import com.welvitia.actividad.AccionActividad;
import com.welvitia.actividad.RegistroActividad;
import com.welvitia.clientes.domain.Cliente;
import com.welvitia.clientes.dto.ClienteDtos;
import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.ConflictoException;
import com.welvitia.common.exception.RecursoNoEncontradoException;
import com.welvitia.common.exception.ReglaNegocioException;
import com.welvitia.common.exception.SolicitudInvalidaException;
import com.welvitia.common.tenant.TenantContext;
import com.welvitia.common.tiempo.MomentoHecho;
import com.welvitia.common.web.IfMatch;
import com.welvitia.common.web.Ordenamiento;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Ficha del cliente: identidad para los pedidos y su teléfono, clave para encontrarlo. */
@Service
@Transactional
public class ClienteService {

  /** Por dónde se permite ordenar un listado. */
  private static final Set<String> ORDENABLES =
      Set.of("nombre", "apellido", "fechaRegistro");

  private final ClienteRepository repo;
  private final RegistroActividad actividad;

  public ClienteService(ClienteRepository repo, RegistroActividad actividad) {
    this.repo = repo;
    this.actividad = actividad;
  }

  /**
   * Con clave, el alta es idempotente: si ya existe un cliente con ese id, lo devuelve. El
   * teléfono no puede pertenecer a otro cliente.
   */
  public ClienteDtos.ClienteResponse crear(ClienteDtos.CrearClienteRequest req, UUID clave) {
    // With a key, the id lookup runs before the phone check. A repeat of the same creation then
    // returns the stored client, with its current balance, instead of failing because its own
    // phone is already taken.
    if (clave != null) {
      Optional<Cliente> existente = repo.findById(clave);
      if (existente.isPresent()) {
        return toResponse(existente.get(), saldos(List.of(clave)).getOrDefault(clave, BigDecimal.ZERO));
      }
    }
    // Trimming before the uniqueness check and before storing makes " 555123 " and "555123" count
    // as the same phone.
    String telefono = req.telefono().trim();
    if (repo.existsByTelefono(telefono)) {
      throw telefonoEnUso(telefono);
    }
    Cliente c = new Cliente();
    // The id is whatever came in as clave, so it is null when the request had no Idempotency-Key.
    c.setId(clave);
    c.setNombre(req.nombre().trim());
    c.setApellido(req.apellido().trim());
    c.setTelefono(telefono);
    Cliente guardado = repo.save(c);
    actividad.registrar(AccionActividad.CLIENTE_CREADO, guardado.getId(),
        "Cliente " + nombre(guardado) + " (" + telefono + ") creado.");
    // A client that was just created has no orders, so its balance is zero without a query.
    return toResponse(guardado, BigDecimal.ZERO);
  }

  /** Varios clientes por id, con sus saldos en una sola consulta. */
  @Transactional(readOnly = true)
  public List<ClienteDtos.ClienteResponse> porIds(Collection<UUID> ids) {
    // One balance query covers all ids. Ids that findAllById does not find are simply missing from
    // the result, not reported as errors.
    var saldos = saldos(ids);
    return repo.findAllById(ids).stream()
        .map(c -> toResponse(c, saldos.getOrDefault(c.getId(), BigDecimal.ZERO)))
        .toList();
  }

  @Transactional(readOnly = true)
  public org.springframework.data.domain.Page<ClienteDtos.ClienteResponse> listar(
      String buscar, LocalDate desde, LocalDate hasta, Pageable pageable) {
    // The requested sort is checked against ORDENABLES before tie-break fields are appended, so
    // the appended fields are never subject to that check.
    Ordenamiento.validar(pageable, ORDENABLES);
    pageable = Ordenamiento.desempatar(nombreCompleto(pageable));
    // Equal dates are accepted and give a single-day range. Only a start after the end is
    // rejected.
    if (desde != null && hasta != null && desde.isAfter(hasta)) {
      throw new SolicitudInvalidaException(
          CodigoError.SOLICITUD_INVALIDA, "La fecha inicial no puede ser posterior a la final.");
    }
    Page<Cliente> pagina = repo.findAll(ClienteFiltros.de(buscar, desde, hasta), pageable);
    // Balances are fetched for the whole page in one query rather than one query per client.
    var saldos =
        saldos(pagina.getContent().stream().map(Cliente::getId).toList());
    return pagina.map(c -> toResponse(c, saldos.getOrDefault(c.getId(), BigDecimal.ZERO)));
  }

  /**
   * Desempata por el resto del nombre: si se ordena por nombre, añade el apellido, y al revés, con
   * la misma dirección y sólo si ese campo no está ya en el orden.
   */
  private static Pageable nombreCompleto(Pageable pageable) {
    Sort orden = pageable.getSort();
    if (orden.isUnsorted()) {
      return pageable;
    }
    // Only the first sort order picks the tie-break. For example, sort=nombre,desc gains
    // apellido,desc; sort=nombre&sort=apellido,asc stays as it is because apellido is already
    // present; sort=fechaRegistro is left untouched.
    Sort.Order primero = orden.iterator().next();
    String otro =
        switch (primero.getProperty()) {
          case "nombre" -> "apellido";
          case "apellido" -> "nombre";
          default -> null;
        };
    if (otro == null || orden.getOrderFor(otro) != null) {
      return pageable;
    }
    // Keeps the page number and size and appends the extra order after every existing one.
    return PageRequest.of(
        pageable.getPageNumber(),
        pageable.getPageSize(),
        orden.and(Sort.by(primero.getDirection(), otro)));
  }

  @Transactional(readOnly = true)
  public ClienteDtos.ClienteResponse obtener(UUID id) {
    // Goes through the single-client toResponse, which runs its own balance query.
    return toResponse(buscar(id));
  }

  @Transactional(readOnly = true)
  public ClienteDtos.ClienteResponse porTelefono(String telefono) {
    return repo.findByTelefono(telefono.trim())
        .map(this::toResponse)
        .orElseThrow(
            () ->
                new RecursoNoEncontradoException(
                    CodigoError.CLIENTE_NO_ENCONTRADO, "No hay un cliente con ese teléfono."));
  }

  /**
   * Con menos de tres dígitos, o con algo que no sea un dígito, responde una lista vacía.
   */
  @Transactional(readOnly = true)
  public List<ClienteDtos.ClienteResponse> sugerenciasPorTelefono(String prefijo) {
    String digitos = prefijo == null ? "" : prefijo.trim();
    // For example, "55" and "55a1" both return an empty list, while " 555 " searches with "555".
    if (digitos.length() < DIGITOS_PARA_SUGERIR || !digitos.chars().allMatch(Character::isDigit)) {
      return List.of();
    }
    return repo.findTop8ByTelefonoStartingWithOrderByTelefonoAsc(digitos).stream()
        .map(this::toResponse)
        .toList();
  }

  /**
   * Si la petición viene de la cola y el cliente ya tiene esos datos, se da por aplicada aunque la
   * versión no coincida. Si no, exige la versión leída y que el teléfono no sea de otro cliente.
   */
  public ClienteDtos.ClienteResponse actualizar(
      UUID id, long version, ClienteDtos.ActualizarClienteRequest req) {
    Cliente c = buscar(id);
    String telefono = req.telefono().trim();
    // When MomentoHecho.deLaCola() is true and the stored data already equals the request, the
    // current state is returned even though the version differs. No version check, save or
    // activity entry happens. A replay whose change already landed therefore does not fail with a
    // version conflict.
    if (MomentoHecho.deLaCola()
        && c.getVersion() != version
        && c.getNombre().equals(req.nombre().trim())
        && c.getApellido().equals(req.apellido().trim())
        && c.getTelefono().equals(telefono)) {
      return toResponse(c);
    }
    // The version is checked before the phone check, so a stale request gets a concurrency error
    // even if its phone would also clash.
    IfMatch.verificar(version, c.getVersion());
    // The client's own id is excluded, so keeping the current phone is allowed.
    if (repo.existsByTelefonoAndIdNot(telefono, id)) {
      throw telefonoEnUso(telefono);
    }
    // The old values are captured before the setters change the entity, so the activity text can
    // show old → new.
    String antesNombre = nombre(c);
    String antesTelefono = c.getTelefono();
    c.setNombre(req.nombre().trim());
    c.setApellido(req.apellido().trim());
    c.setTelefono(telefono);
    // saveAndFlush writes to the database inside this method, so database errors surface here,
    // before the activity is logged and the response is built.
    Cliente guardado = repo.saveAndFlush(c);
    List<String> cambios = new ArrayList<>();
    if (!antesNombre.equals(nombre(guardado))) {
      cambios.add("nombre y apellido " + antesNombre + " → " + nombre(guardado));
    }
    if (!antesTelefono.equals(telefono)) {
      cambios.add("teléfono " + antesTelefono + " → " + telefono);
    }
    // An edit that changes nothing is still saved but leaves no activity entry.
    if (!cambios.isEmpty()) {
      actividad.registrar(
          AccionActividad.CLIENTE_EDITADO, id, "Cliente " + nombre(guardado) + ": " + String.join("; ", cambios) + ".");
    }
    return toResponse(guardado);
  }

  /** El nombre completo, para el historial de actividad. */
  private static String nombre(Cliente c) {
    // Trimming removes the trailing space when the last name is empty, so "Ana" and "" give "Ana".
    return (c.getNombre() + " " + c.getApellido()).trim();
  }

  /**
   * Borrado lógico, y sólo si no tiene pedidos que impidan quitarlo: no se borra a un cliente
   * que le debe a la tienda.
   */
  public void eliminar(UUID id) {
    Cliente c = buscar(id);
    // Runs after buscar, so an unknown id gets a not-found error before the active-orders check.
    if (repo.tienePedidosActivos(TenantContext.getTenantId(), id)) {
      throw new ReglaNegocioException(
          CodigoError.CLIENTE_CON_PEDIDOS_ACTIVOS,
          "No se puede eliminar: el cliente tiene pedidos sin entregar o con saldo pendiente.");
    }
    repo.delete(c);
    actividad.registrar(
        AccionActividad.CLIENTE_ELIMINADO, id, "Cliente " + nombre(c) + " (" + c.getTelefono() + ") eliminado.");
  }

  private Cliente buscar(UUID id) {
    return repo.findById(id)
        .orElseThrow(
            () ->
                new RecursoNoEncontradoException(
                    CodigoError.CLIENTE_NO_ENCONTRADO, "Cliente no encontrado."));
  }

  private ConflictoException telefonoEnUso(String telefono) {
    return new ConflictoException(CodigoError.TELEFONO_EN_USO, "El teléfono " + telefono + " ya pertenece a otro cliente.");
  }

  private Map<UUID, BigDecimal> saldos(Collection<UUID> ids) {
    // An empty id list returns at once, so the query is never built with an empty IN list.
    if (ids.isEmpty()) {
      return Map.of();
    }
    var saldos = new java.util.HashMap<UUID, BigDecimal>();
    for (Object[] fila : repo.saldosPendientes(TenantContext.getTenantId(), ids)) {
      // Column 0 is the client id and column 1 the summed debt. Clients who owe nothing are absent
      // from the rows, which is why callers fall back to zero.
      saldos.put((UUID) fila[0], (BigDecimal) fila[1]);
    }
    return saldos;
  }

  private ClienteDtos.ClienteResponse toResponse(Cliente c) {
    // Runs one balance query just for this client's id.
    return toResponse(c, saldos(List.of(c.getId())).getOrDefault(c.getId(), BigDecimal.ZERO));
  }

  private static ClienteDtos.ClienteResponse toResponse(Cliente c, BigDecimal saldo) {
    return new ClienteDtos.ClienteResponse(
        c.getId(),
        c.getNombre(),
        c.getApellido(),
        c.getTelefono(),
        c.getFechaRegistro(),
        saldo,
        c.getVersion());
  }

  /** Mínimo de dígitos para buscar sugerencias por teléfono. */
  static final int DIGITOS_PARA_SUGERIR = 3;
}
