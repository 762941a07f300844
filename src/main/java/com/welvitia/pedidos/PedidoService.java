/*
 * The order use cases behind PedidoController, the midnight pass and the sync download. Every
 * write takes the order with PedidoRepository.bloquear, lets the aggregate apply its own rules
 * (totals, payments, annulment), flushes, and then writes one activity line, so an entry follows
 * only a change the database accepted. Garment state changes check the permission of each
 * transition here, because the controller only checks the role. Creation and warranties are
 * idempotent on their Idempotency-Key; a replay returns the order as it now stands.
 */
package com.welvitia.pedidos;

import com.welvitia.actividad.AccionActividad;
import com.welvitia.actividad.RegistroActividad;
import com.welvitia.clientes.ClienteRepository;
import com.welvitia.clientes.ClienteService;
import com.welvitia.common.consecutivo.GeneradorConsecutivo;
import com.welvitia.common.consecutivo.TipoConsecutivo;
import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.RecursoNoEncontradoException;
import com.welvitia.common.exception.ReglaNegocioException;
import com.welvitia.common.exception.SolicitudInvalidaException;
import com.welvitia.common.plataforma.ConfiguracionPlataforma;
import com.welvitia.common.tenant.TenantContext;
import com.welvitia.common.tiempo.Fechas;
import com.welvitia.common.tiempo.MomentoHecho;
import com.welvitia.common.web.Idempotencia;
import com.welvitia.common.web.IfMatch;
import com.welvitia.common.web.Ordenamiento;
import com.welvitia.empleados.DirectorioEquipo;
import com.welvitia.pedidos.domain.EstadoPrenda;
import com.welvitia.pedidos.domain.Garantia;
import com.welvitia.pedidos.domain.MetodoPago;
import com.welvitia.pedidos.domain.Pedido;
import com.welvitia.pedidos.domain.Prenda;
import com.welvitia.pedidos.dto.PedidoDtos;
import com.welvitia.security.acceso.Permiso;
import com.welvitia.security.acceso.VerificadorPermisos;
import com.welvitia.security.token.TokenAleatorio;
import com.welvitia.tenant.LogoNegocio;
import com.welvitia.tenant.TenantRepository;
import com.welvitia.tenant.domain.Tenant;
import com.welvitia.tipoprenda.TipoPrendaRepository;
import com.welvitia.tipoprenda.domain.TipoPrenda;

import jakarta.persistence.EntityManager;
import jakarta.persistence.LockModeType;
import jakarta.persistence.PersistenceContext;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Pedidos: alta, lista, detalle, edición, estados de las prendas, entrega, garantías, anulación y
 * ticket.
 */
@Service
@Transactional
public class PedidoService {

    /** Por dónde se puede ordenar la lista. */
    private static final Set<String> ORDENABLES = Set.of("numero", "fecha", "fechaEntrega");

    /**
     * Each order is read through repo.bloquear (the private bloquear helper, or directly in
     * finalizarPorEntrega), except in crear, which builds a new one, and in the read-only methods,
     * which use findWithPrendasById or findAllById.
     */
    private final PedidoRepository repo;
    private final PedidoMapper mapper;
    /**
     * Used only by the public entregar, to charge the whole remaining balance before the garments
     * are delivered.
     */
    private final AbonoService abonos;
    private final ClienteRepository clienteRepo;
    /**
     * Creates the client when a new order brings clienteNuevo instead of clienteId.
     */
    private final ClienteService clientes;
    private final TipoPrendaRepository tipoRepo;
    private final DirectorioEquipo directorio;
    /**
     * Supplies both numbers a new order gets, numero and numeroGlobal, each from its own call.
     */
    private final GeneradorConsecutivo consecutivos;
    /**
     * Enforces the per-action permissions (price change, finishing, returning, delivering,
     * delivering with balance, payments) that the controller's role check does not cover.
     */
    private final VerificadorPermisos permisos;
    private final TenantRepository tenantRepo;
    private final LogoNegocio logo;
    private final ConfiguracionPlataforma plataforma;
    private final RegistroActividad actividad;

    /**
     * Used only in actualizar, to force a version increment on the locked order.
     */
    @PersistenceContext
    private EntityManager em;

    public PedidoService(PedidoRepository repo, PedidoMapper mapper, AbonoService abonos,
                         ClienteRepository clienteRepo, ClienteService clientes,
                         TipoPrendaRepository tipoRepo, DirectorioEquipo directorio,
                         GeneradorConsecutivo consecutivos, VerificadorPermisos permisos,
                         TenantRepository tenantRepo, LogoNegocio logo,
                         ConfiguracionPlataforma plataforma, RegistroActividad actividad) {
        this.repo = repo;
        this.mapper = mapper;
        this.abonos = abonos;
        this.clienteRepo = clienteRepo;
        this.clientes = clientes;
        this.tipoRepo = tipoRepo;
        this.directorio = directorio;
        this.consecutivos = consecutivos;
        this.permisos = permisos;
        this.tenantRepo = tenantRepo;
        this.logo = logo;
        this.plataforma = plataforma;
        this.actividad = actividad;
    }

    /** ¿La petición en curso es un reenvío de la cola (con su momento fijado)? */
    public static boolean esReenvio() {
        // Read by pendientes: in a replay, garments already in the target state are dropped
        // instead of being sent through the transition check.
        return MomentoHecho.deLaCola();
    }

    // ----- Alta -------------------------------------------------------------

    public PedidoDtos.PedidoResponse crear(PedidoDtos.CrearPedidoRequest req, UUID clave) {
        // The key lookup runs before anything else, so a replay neither creates a client nor
        // consumes numbers; it ignores the new body and returns the stored order's current detail.
        var previo = repo.findByClaveIdempotencia(clave);
        if (previo.isPresent()) {
            return mapper.detalle(previo.get());
        }
        Pedido pedido = new Pedido();
        // Runs before the numbers are drawn and may create a new client.
        pedido.setClienteId(cliente(req));
        pedido.setNumero(consecutivos.siguiente(TipoConsecutivo.PEDIDO));
        pedido.setNumeroGlobal(consecutivos.siguienteGlobal(TipoConsecutivo.PEDIDO));
        // The order date is always today, taken from Fechas, never from the request.
        pedido.setFecha(Fechas.hoy());
        pedido.setFechaEntrega(req.fechaEntrega());
        pedido.setDescuento(cero(req.descuento()));
        pedido.setClaveIdempotencia(clave);
        // Shared by all lines of this request, so each garment type is loaded at most once; three
        // lines of the same type mean one repository read.
        Map<UUID, TipoPrenda> tipos = new HashMap<>();
        for (PedidoDtos.PrendaRequest linea : req.prendas()) {
            Prenda prenda = new Prenda();
            aplicar(prenda, linea, tipos);
            // The field already defaults to EN_PROCESO, but cambiarEstado also writes the first
            // history row, tagged with the current user.
            prenda.cambiarEstado(EstadoPrenda.EN_PROCESO, TenantContext.getUsuarioId());
            pedido.agregarPrenda(prenda);
        }
        // Checked once all lines and the discount are set, before any payment is recorded.
        pedido.verificarTotales();
        // El abono inicial lleva la misma clave del pedido: un reenvío no cobra dos veces.
        if (req.abonoInicial() != null) {
            pedido.registrarAbono(req.abonoInicial().monto(), req.abonoInicial().metodo(), clave);
        }
        Pedido guardado = repo.saveAndFlush(pedido);
        // Example text: "Pedido N creado: 3 prenda(s), total X, abono inicial Y."; the abono part
        // is left out when there is no initial payment.
        actividad.registrar(AccionActividad.PEDIDO_CREADO, guardado.getId(),
                "Pedido " + guardado.numeroVisible() + " creado: " + guardado.getPrendas().size()
                        + " prenda(s), total " + RegistroActividad.pesos(guardado.total())
                        + (req.abonoInicial() == null ? "" : ", abono inicial "
                        + RegistroActividad.pesos(req.abonoInicial().monto())) + ".");
        return mapper.detalle(guardado);
    }

    /** Cliente existente o nuevo: exactamente uno de los dos. */
    private UUID cliente(PedidoDtos.CrearPedidoRequest req) {
        // Equality of the two null tests rejects both cases: neither given gives true == true,
        // both given gives false == false; only one present passes.
        if ((req.clienteId() == null) == (req.clienteNuevo() == null)) {
            throw new SolicitudInvalidaException(CodigoError.SOLICITUD_INVALIDA,
                    "Indica un cliente existente (clienteId) o uno nuevo (clienteNuevo), no ambos.");
        }
        if (req.clienteId() != null) {
            // Only existence is checked; the given id is returned unchanged.
            if (!clienteRepo.existsById(req.clienteId())) {
                throw new RecursoNoEncontradoException(CodigoError.CLIENTE_NO_ENCONTRADO, "Cliente no encontrado.");
            }
            return req.clienteId();
        }
        // The new client's id becomes the order's client.
        return clientes.crear(req.clienteNuevo(), null).id();
    }

    /**
     * Copia la línea a la prenda. Un tipo nuevo en la prenda debe existir y estar activo; un precio
     * distinto del precio base del catálogo exige CAMBIAR_PRECIO; el responsable, si viene, debe
     * ser un miembro activo.
     */
    private void aplicar(Prenda prenda, PedidoDtos.PrendaRequest linea, Map<UUID, TipoPrenda> tipos) {
        // For a fresh Prenda the current type is null, so the equals is false and every line of a
        // new garment counts as a new type.
        boolean tipoNuevo = !linea.tipoPrendaId().equals(prenda.getTipoPrendaId());
        // A missing type throws from inside computeIfAbsent, so nothing is cached and the whole
        // request fails.
        TipoPrenda tipo = tipos.computeIfAbsent(linea.tipoPrendaId(), id -> tipoRepo.findById(id)
                .orElseThrow(() -> new RecursoNoEncontradoException(
                        CodigoError.TIPO_PRENDA_NO_ENCONTRADO, "Tipo de prenda no encontrado.")));
        // An inactive type is refused only when it is being assigned; an existing garment that
        // keeps an already inactive type passes on edit.
        if (tipoNuevo && !tipo.isActivo()) {
            throw new ReglaNegocioException(CodigoError.TIPO_PRENDA_INACTIVO,
                    "\"" + tipo.getNombre() + "\" está desactivada en el catálogo.");
        }
        // compareTo ignores scale, so 12000.0 and 12000.00 are the same price; a fresh garment
        // with no price yet always counts as new.
        boolean precioNuevo = prenda.getPrecioUnitario() == null
                || prenda.getPrecioUnitario().compareTo(linea.precioUnitario()) != 0;
        if ((tipoNuevo || precioNuevo) && tipo.getPrecioBase() != null
                && tipo.getPrecioBase().compareTo(linea.precioUnitario()) != 0) {
            permisos.exigir(Permiso.CAMBIAR_PRECIO);
        }
        // A null responsible clears the assignment without a check; an unchanged one is not
        // checked again.
        if (linea.responsableId() != null && !linea.responsableId().equals(prenda.getResponsableId())) {
            exigirMiembro(linea.responsableId());
        }
        // All checks run before these setters, so a rejected line leaves the garment's fields
        // untouched.
        prenda.setTipoPrendaId(linea.tipoPrendaId());
        prenda.setResponsableId(linea.responsableId());
        prenda.setCantidad(linea.cantidad());
        // Stored trimmed, so surrounding spaces never reach the database or the change log.
        prenda.setDescripcion(linea.descripcion().trim());
        prenda.setPrecioUnitario(linea.precioUnitario());
    }

    // ----- Lectura ----------------------------------------------------------

    @Transactional(readOnly = true)
    public Page<PedidoDtos.PedidoResumenResponse> listar(PedidoFiltros.Criterios c, Pageable pageable) {
        // Rejects a sort on any property outside ORDENABLES before the query is built.
        Ordenamiento.validar(pageable, ORDENABLES);
        LocalDate hoy = Fechas.hoy();
        Specification<Pedido> spec = PedidoFiltros.de(c, hoy);
        // Sin orden pedido, el de entrega más próxima (va en la especificación, no en el Pageable).
        if (pageable.getSort().isUnsorted()) {
            spec = spec.and(PedidoFiltros.ordenEntregaMasProxima(hoy));
        } else {
            // An explicit sort is passed through Ordenamiento.desempatar before querying.
            pageable = Ordenamiento.desempatar(pageable);
        }
        Page<Pedido> pagina = repo.findAll(spec, pageable);
        // Keeps the same pageable and total count; only the content is mapped to summaries.
        return new PageImpl<>(mapper.resumenes(pagina.getContent()), pageable, pagina.getTotalElements());
    }

    @Transactional(readOnly = true)
    public PedidoDtos.ResumenPedidosResponse resumen() {
        // Counts come from one repository call that gets today and the four garment states.
        var c = repo.contar(Fechas.hoy(), EstadoPrenda.EN_GARANTIA, EstadoPrenda.EN_PROCESO,
                EstadoPrenda.FINALIZADO, EstadoPrenda.ENTREGADO);
        // Los cinco grupos no se cruzan y cubren todos los pedidos.
        long total = c.getEnGarantia() + c.getEnProceso() + c.getFinalizados() + c.getEntregados()
                + c.getAnulados();
        return new PedidoDtos.ResumenPedidosResponse(c.getEnGarantia(), c.getEnProceso(),
                c.getFinalizados(), c.getEntregados(), c.getAnulados(), total, c.getVencidos(),
                c.getParaHoy());
    }

    @Transactional(readOnly = true)
    public PedidoDtos.PedidoResponse obtener(UUID id) {
        // Loads the order with its garments; a missing id throws PEDIDO_NO_ENCONTRADO.
        return mapper.detalle(repo.findWithPrendasById(id).orElseThrow(PedidoService::noEncontrado));
    }

    /** Detalle de varios pedidos; los ids que no existen quedan fuera. */
    @Transactional(readOnly = true)
    public List<PedidoDtos.PedidoResponse> porIds(List<UUID> ids) {
        return mapper.detalles(repo.findAllById(ids));
    }

    // ----- Edición ----------------------------------------------------------

    public PedidoDtos.PedidoResponse actualizar(UUID id, long version, PedidoDtos.ActualizarPedidoRequest req) {
        Pedido pedido = bloquear(id);
        // The version is compared after the row is taken, against the value just read.
        IfMatch.verificar(version, pedido.getVersion());
        pedido.verificarModificable();
        // La versión sube con cualquier edición, también si solo cambian las prendas.
        em.lock(pedido, LockModeType.PESSIMISTIC_FORCE_INCREMENT);
        // Snapshot taken before any field is touched; describir compares it with the saved order.
        var antes = CambiosPedido.Foto.de(pedido);
        pedido.setFechaEntrega(req.fechaEntrega());
        pedido.setDescuento(cero(req.descuento()));

        Map<UUID, PedidoDtos.PrendaRequest> pedidas = new HashMap<>();
        // Only lines with an id are matched to existing garments; with a repeated id the last line
        // wins.
        req.prendas().stream().filter(l -> l.id() != null).forEach(l -> pedidas.put(l.id(), l));
        Map<UUID, TipoPrenda> tipos = new HashMap<>();
        // Holds every current id, delivered ones included, so a line naming a delivered garment is
        // neither applied nor added as new.
        Set<UUID> existentes = new LinkedHashSet<>();
        // Las entregadas no se tocan; las demás se actualizan o, si no vienen, se quitan.
        for (Prenda prenda : new ArrayList<>(pedido.getPrendas())) {
            existentes.add(prenda.getId());
            if (prenda.entregada()) {
                continue;
            }
            PedidoDtos.PrendaRequest linea = pedidas.get(prenda.getId());
            if (linea == null) {
                pedido.getPrendas().remove(prenda);
            } else {
                aplicar(prenda, linea, tipos);
            }
        }
        for (PedidoDtos.PrendaRequest linea : req.prendas()) {
            // A line without id, or with an id not in this order, becomes a new garment instead of
            // failing.
            if (linea.id() == null || !existentes.contains(linea.id())) {
                Prenda prenda = new Prenda();
                aplicar(prenda, linea, tipos);
                prenda.cambiarEstado(EstadoPrenda.EN_PROCESO, TenantContext.getUsuarioId());
                pedido.agregarPrenda(prenda);
            }
        }
        // Totals are checked only after removals, updates and additions are all done.
        pedido.verificarTotales();
        Pedido guardado = repo.saveAndFlush(pedido);
        // Old and new types are both gathered so removed garments and changed types still get
        // names; the list is wrapped because toList is unmodifiable.
        List<UUID> tiposUsados = new ArrayList<>(guardado.getPrendas().stream().map(Prenda::getTipoPrendaId).toList());
        antes.prendas().values().forEach(f -> tiposUsados.add(f.tipoId()));
        Map<UUID, String> nombres = mapper.tipos(tiposUsados);
        // A null description means nothing visible changed; then no activity line is written,
        // though the version was still raised.
        String cambios = CambiosPedido.describir(antes, guardado, nombres::get);
        if (cambios != null) {
            actividad.registrar(AccionActividad.PEDIDO_EDITADO, id, cambios);
        }
        return mapper.detalle(guardado);
    }

    // ----- Estados de las prendas --------------------------------------------

    public PedidoDtos.PedidoResponse cambiarEstadoPrenda(UUID pedidoId, UUID prendaId, EstadoPrenda estado) {
        // A single garment goes through the same all-or-nothing path as a batch.
        return cambiarEstadoPrendas(pedidoId, List.of(prendaId), estado);
    }

    /** Todas o ninguna: si una no puede pasar, no pasa ninguna. */
    public PedidoDtos.PedidoResponse cambiarEstadoPrendas(UUID pedidoId, List<UUID> prendaIds, EstadoPrenda estado) {
        Pedido pedido = bloquear(pedidoId);
        pedido.verificarModificable();
        // Delivery is routed to the private entregar, which demands its own permissions instead of
        // FINALIZAR_PRENDAS or DEVOLVER_PRENDAS.
        if (estado == EstadoPrenda.ENTREGADO) {
            return entregar(pedido, prendaIds);
        }
        // Every other target state than FINALIZADO, such as EN_PROCESO or EN_GARANTIA, needs
        // DEVOLVER_PRENDAS.
        permisos.exigir(estado == EstadoPrenda.FINALIZADO ? Permiso.FINALIZAR_PRENDAS : Permiso.DEVOLVER_PRENDAS);
        List<Prenda> prendas = pendientes(pedido, prendaIds, estado);
        // Every garment is checked before any is changed, so one refused transition leaves all of
        // them as they were.
        for (Prenda prenda : prendas) {
            // De FINALIZADO se vuelve a EN_GARANTIA solo si la prenda está en garantía.
            if (!prenda.getEstado().puedePasarA(estado)
                    || (estado == EstadoPrenda.EN_GARANTIA && !prenda.isEnGarantia())) {
                throw transicionInvalida(prenda, estado);
            }
        }
        // Empty when every requested garment was skipped as already done in a replay; the current
        // detail is returned with no save and no activity line.
        if (prendas.isEmpty()) {
            return mapper.detalle(pedido);
        }
        prendas.forEach(p -> p.cambiarEstado(estado, TenantContext.getUsuarioId()));
        Pedido guardado = repo.saveAndFlush(pedido);
        // Example: two garments sent back to EN_GARANTIA log "Pedido N: 2 prenda(s) devuelta(s) a
        // En garantía."
        actividad.registrar(estado == EstadoPrenda.FINALIZADO
                        ? AccionActividad.PRENDAS_FINALIZADAS : AccionActividad.PRENDAS_EN_PROCESO,
                pedidoId, "Pedido " + guardado.numeroVisible() + ": " + prendas.size() + " prenda(s) "
                        + (estado == EstadoPrenda.FINALIZADO ? "finalizada(s)" : "devuelta(s) a "
                        + (estado == EstadoPrenda.EN_GARANTIA ? "En garantía" : "En proceso")) + ".");
        return mapper.detalle(guardado);
    }

    public PedidoDtos.PedidoResponse asignarResponsable(UUID pedidoId, UUID prendaId, UUID responsableId) {
        Pedido pedido = bloquear(pedidoId);
        pedido.verificarModificable();
        Prenda prenda = prenda(pedido, prendaId);
        // A null responsible clears the garment's assignment with no membership check.
        if (responsableId != null) {
            exigirMiembro(responsableId);
        }
        prenda.setResponsableId(responsableId);
        Pedido guardado = repo.saveAndFlush(pedido);
        // The type name is looked up only for the activity text.
        String tipo = mapper.tipos(List.of(prenda.getTipoPrendaId())).get(prenda.getTipoPrendaId());
        actividad.registrar(AccionActividad.RESPONSABLE_ASIGNADO, pedidoId,
                "Pedido " + guardado.numeroVisible() + ": " + tipo + " (" + prenda.getDescripcion() + ") "
                        + (responsableId == null ? "sin responsable"
                        : "a cargo de " + directorio.nombresDeAccesos(List.of(responsableId)).get(responsableId))
                        + ".");
        return mapper.detalle(guardado);
    }

    /**
     * Entrega prendas finalizadas. Con {@code metodoSaldo} cobra antes todo el saldo con un abono
     * (exige REGISTRAR_ABONOS y la clave del abono); sin él, entregar dejando saldo por cobrar exige
     * ENTREGAR_CON_SALDO.
     */
    public PedidoDtos.PedidoResponse entregar(UUID id, List<UUID> prendaIds, MetodoPago metodoSaldo, UUID claveAbono) {
        Pedido pedido = bloquear(id);
        pedido.verificarModificable();
        // Only charged when a method is given and the balance is positive; with no balance the
        // method is ignored and REGISTRAR_ABONOS is not checked.
        if (metodoSaldo != null && pedido.saldo().signum() > 0) {
            permisos.exigir(Permiso.REGISTRAR_ABONOS);
            // The amount is the whole balance read from the order taken above, so it settles the
            // order before the garments are delivered.
            abonos.registrar(id, new PedidoDtos.AbonoRequest(pedido.saldo(), metodoSaldo),
                    Idempotencia.clave(claveAbono == null ? null : claveAbono.toString()));
        }
        // Goes on with the same order object taken at the start of this method.
        return entregar(pedido, prendaIds);
    }

    private PedidoDtos.PedidoResponse entregar(Pedido pedido, List<UUID> prendaIds) {
        // Demanded even when the list ends up empty, so a caller without ENTREGAR_PRENDAS always
        // fails.
        permisos.exigir(Permiso.ENTREGAR_PRENDAS);
        List<Prenda> prendas = pendientes(pedido, prendaIds, EstadoPrenda.ENTREGADO);
        for (Prenda prenda : prendas) {
            if (!prenda.getEstado().puedePasarA(EstadoPrenda.ENTREGADO)) {
                throw transicionInvalida(prenda, EstadoPrenda.ENTREGADO);
            }
        }
        if (prendas.isEmpty()) {
            return mapper.detalle(pedido);
        }
        // Computed for the garments being delivered before any state changes; a positive result
        // means delivery would leave money pending.
        BigDecimal porCobrar = pedido.porCobrarAlEntregar(prendas.stream().map(Prenda::getId).toList());
        if (porCobrar.signum() > 0) {
            permisos.exigir(Permiso.ENTREGAR_CON_SALDO);
        }
        for (Prenda prenda : prendas) {
            // Delivery closes any open warranty, and the new ENTREGADO history row moves the day
            // from which garantiaHasta counts.
            prenda.setEnGarantia(false);
            prenda.cambiarEstado(EstadoPrenda.ENTREGADO, TenantContext.getUsuarioId());
        }
        Pedido guardado = repo.saveAndFlush(pedido);
        actividad.registrar(AccionActividad.PRENDAS_ENTREGADAS, guardado.getId(),
                "Pedido " + guardado.numeroVisible() + ": " + prendas.size() + " prenda(s) entregada(s)"
                        + (porCobrar.signum() > 0 ? ", queda por cobrar " + RegistroActividad.pesos(porCobrar) : "")
                        + ".");
        return mapper.detalle(guardado);
    }

    // ----- Garantía y anulación ------------------------------------------------

    public PedidoDtos.PedidoResponse abrirGarantia(UUID id, PedidoDtos.AbrirGarantiaRequest req, UUID clave) {
        // Looked up before taking the order; on a match the stored order is returned without
        // comparing it with the id in the path.
        var previo = repo.porClaveDeGarantia(clave);
        if (previo.isPresent()) {
            return mapper.detalle(previo.get());
        }
        Pedido pedido = bloquear(id);
        pedido.verificarModificable();
        // Warranty length in days comes from the tenant's settings.
        int dias = tenant().getDiasGarantia();
        LocalDate hoy = Fechas.hoy();
        List<Prenda> prendas = new ArrayList<>();
        // Duplicate ids are collapsed in request order, so the same garment is counted once.
        for (UUID prendaId : new LinkedHashSet<>(req.prendaIds())) {
            Prenda prenda = prenda(pedido, prendaId);
            if (!prenda.entregada()) {
                throw new ReglaNegocioException(CodigoError.PRENDA_NO_ENTREGADA,
                        "Solo se abre garantía sobre prendas entregadas.");
            }
            // The last day is the latest delivery day plus dias and is still allowed: delivered on
            // day D with 30 days, a request on D+30 passes and one on D+31 throws
            // GARANTIA_VENCIDA.
            if (prenda.garantiaHasta(dias).isBefore(hoy)) {
                throw new ReglaNegocioException(CodigoError.GARANTIA_VENCIDA,
                        "La garantía de esta prenda venció el " + prenda.garantiaHasta(dias) + ".");
            }
            prendas.add(prenda);
        }
        // Garments change only after every requested one passed both checks.
        for (Prenda prenda : prendas) {
            prenda.setEnGarantia(true);
            prenda.cambiarEstado(EstadoPrenda.EN_GARANTIA, TenantContext.getUsuarioId());
        }
        Garantia garantia = new Garantia();
        garantia.setMotivo(req.motivo().trim());
        // A missing charge becomes zero.
        garantia.setCobro(cero(req.cobro()));
        garantia.getPrendaIds().addAll(prendas.stream().map(Prenda::getId).toList());
        garantia.setClaveIdempotencia(clave);
        pedido.agregarGarantia(garantia);
        Pedido guardado = repo.saveAndFlush(pedido);
        actividad.registrar(AccionActividad.GARANTIA_ABIERTA, id,
                "Pedido " + guardado.numeroVisible() + ": garantía de " + prendas.size() + " prenda(s), cobro "
                        + RegistroActividad.pesos(garantia.getCobro()) + ". Motivo: " + garantia.getMotivo() + ".");
        return mapper.detalle(guardado);
    }

    public PedidoDtos.PedidoResponse anular(UUID id, String razon) {
        Pedido pedido = bloquear(id);
        // Annulment rules live in the aggregate; verificarModificable is not called here.
        pedido.anular(razon);
        Pedido guardado = repo.saveAndFlush(pedido);
        actividad.registrar(AccionActividad.PEDIDO_ANULADO, id,
                "Pedido " + guardado.numeroVisible() + " anulado. Razón: " + guardado.getRazonAnulacion() + ".");
        return mapper.detalle(guardado);
    }

    // ----- Finalizado automático ----------------------------------------------

    /**
     * Pasa a FINALIZADO, a nombre del sistema, las prendas dadas que sigan EN_PROCESO. Devuelve los
     * números de los pedidos que cambiaron. Corre en la transacción de quien llama.
     */
    public List<String> finalizarPorEntrega(Map<UUID, Set<UUID>> prendasPorPedido, LocalDate hoy) {
        List<String> numeros = new ArrayList<>();
        for (var e : prendasPorPedido.entrySet()) {
            // A missing order is skipped rather than thrown, so one vanished id does not stop the
            // pass.
            Pedido pedido = repo.bloquear(e.getKey()).orElse(null);
            // The delivery date is checked again on the taken row, so an order moved to another
            // day or annulled since the caller picked it is skipped; hoy.equals treats a null
            // delivery date as a mismatch.
            if (pedido == null || pedido.isAnulado() || !hoy.equals(pedido.getFechaEntrega())) {
                continue;
            }
            // Only the given garments still EN_PROCESO are finished; those already finished or
            // delivered are left alone.
            List<Prenda> prendas = pedido.getPrendas().stream()
                    .filter(p -> e.getValue().contains(p.getId()) && p.getEstado() == EstadoPrenda.EN_PROCESO)
                    .toList();
            if (prendas.isEmpty()) {
                continue;
            }
            // A null user marks the history row as written by the system; no permission is checked
            // on this path.
            prendas.forEach(p -> p.cambiarEstado(EstadoPrenda.FINALIZADO, null));
            repo.saveAndFlush(pedido);
            actividad.registrar(AccionActividad.PRENDAS_FINALIZADAS, pedido.getId(),
                    "Pedido " + pedido.numeroVisible() + ": " + prendas.size()
                            + " prenda(s) finalizada(s) automáticamente (se entrega hoy).");
            // Only orders where at least one garment changed are reported.
            numeros.add(pedido.numeroVisible());
        }
        return numeros;
    }

    // ----- Ticket -------------------------------------------------------------

    @Transactional(readOnly = true)
    public PedidoDtos.TicketResponse ticket(UUID id) {
        Pedido p = repo.findWithPrendasById(id).orElseThrow(PedidoService::noEncontrado);
        Map<UUID, String> tipos = mapper.tipos(p.getPrendas().stream().map(Prenda::getTipoPrendaId).toList());
        // The attendant is the account that created the order, resolved with nombresDeCuentas; a
        // null creator leaves the field null.
        String atendidoPor = p.getCreadoPor() == null ? null
                : directorio.nombresDeCuentas(List.of(p.getCreadoPor())).get(p.getCreadoPor());
        return new PedidoDtos.TicketResponse(
                negocio(tenant()),
                p.numeroVisible(),
                p.getFecha(),
                p.getCreadoEn(),
                p.getFechaEntrega(),
                mapper.clientes(List.of(p.getClienteId())).get(p.getClienteId()),
                atendidoPor,
                p.getPrendas().stream().mapToInt(Prenda::getCantidad).sum(),
                p.getPrendas().stream().map(pr -> new PedidoDtos.LineaTicket(tipos.get(pr.getTipoPrendaId()),
                        pr.getDescripcion(), pr.getCantidad(), pr.getPrecioUnitario(), pr.subtotal())).toList(),
                p.subtotal(),
                p.getDescuento(),
                p.getCargoGarantia(),
                p.total(),
                p.getAbonos().stream().filter(a -> !a.isAnulado())
                        .map(a -> new PedidoDtos.AbonoTicket(a.getCreadoEn(), a.getMetodo(), a.getMonto())).toList(),
                p.abonado(),
                p.saldo(),
                p.isAnulado(),
                Instant.now(),
                plataforma.empresa());
    }

    /**
     * Lo que el ticket pinta del negocio. Si {@code huella} es la de los datos actuales, negocio y
     * software van en null (quien pregunta ya los tiene).
     */
    @Transactional(readOnly = true)
    public PedidoDtos.DatosTicketResponse datosTicket(String huella) {
        Tenant t = tenant();
        var negocio = negocio(t);
        var software = plataforma.empresa();
        // The fingerprint hashes the string forms of both parts joined by "|", so any change in
        // business data, logo included, or in the platform company gives a new value.
        String actual = TokenAleatorio.hash(negocio + "|" + software);
        // A caller with no fingerprint or a stale one gets false here and receives the full data.
        boolean igual = actual.equals(huella);
        // Cash hours and warranty days are always returned, whatever the fingerprint.
        return new PedidoDtos.DatosTicketResponse(actual, igual ? null : negocio, igual ? null : software,
                new PedidoDtos.HorarioNegocio(t.getHoraInicioCaja(), t.getHoraFinCaja()), t.getDiasGarantia());
    }

    private PedidoDtos.NegocioDelTicket negocio(Tenant t) {
        // Without a stored logo the field is null.
        return new PedidoDtos.NegocioDelTicket(t.getNombre(), t.getNit(), t.getDireccion(), t.getTelefono(),
                t.getCondicionesTicket(), logo.comoDataUrl(t.getId()).orElse(null));
    }

    // ----- Apoyo ----------------------------------------------------------------

    private Pedido bloquear(UUID id) {
        // Every write path except crear and finalizarPorEntrega gets its order here; a missing id
        // throws PEDIDO_NO_ENCONTRADO.
        return repo.bloquear(id).orElseThrow(PedidoService::noEncontrado);
    }

    private Tenant tenant() {
        // The tenant is the one in TenantContext for the current request.
        return tenantRepo.findById(TenantContext.getTenantId()).orElseThrow(() ->
                new RecursoNoEncontradoException(CodigoError.NEGOCIO_NO_ENCONTRADO, "Negocio no encontrado."));
    }

    private static Prenda prenda(Pedido pedido, UUID prendaId) {
        // Only garments of this order are searched, so an id from another order throws
        // PRENDA_NO_ENCONTRADA.
        return pedido.getPrendas().stream().filter(p -> p.getId().equals(prendaId)).findFirst()
                .orElseThrow(() -> new RecursoNoEncontradoException(CodigoError.PRENDA_NO_ENCONTRADA,
                        "La prenda no es de este pedido."));
    }

    /** Las prendas pedidas; en un reenvío de la cola se saltan las que ya están en ese estado. */
    private static List<Prenda> pendientes(Pedido pedido, List<UUID> prendaIds, EstadoPrenda estado) {
        // Ids are deduplicated in order, and every id must belong to the order even in a replay;
        // outside a replay no garment is dropped.
        return new LinkedHashSet<>(prendaIds).stream()
                .map(id -> prenda(pedido, id))
                .filter(p -> !(esReenvio() && p.getEstado() == estado))
                .toList();
    }

    private void exigirMiembro(UUID accesoId) {
        // A responsible who is not an active member is reported as EMPLEADO_NO_ENCONTRADO.
        if (!directorio.esMiembroActivo(accesoId)) {
            throw new RecursoNoEncontradoException(CodigoError.EMPLEADO_NO_ENCONTRADO,
                    "El responsable no es un miembro activo del equipo.");
        }
    }

    private static ReglaNegocioException transicionInvalida(Prenda prenda, EstadoPrenda estado) {
        // The message carries both state names as declared in the enum.
        return new ReglaNegocioException(CodigoError.TRANSICION_INVALIDA,
                "Una prenda en " + prenda.getEstado() + " no puede pasar a " + estado + ".");
    }

    private static RecursoNoEncontradoException noEncontrado() {
        return new RecursoNoEncontradoException(CodigoError.PEDIDO_NO_ENCONTRADO, "Pedido no encontrado.");
    }

    private static BigDecimal cero(BigDecimal valor) {
        // Turns an absent amount into zero.
        return Objects.requireNonNullElse(valor, BigDecimal.ZERO);
    }
}
