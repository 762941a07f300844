/*
 * Records expenses and payments to a person, lists and sums them under shared filters, and
 * corrects, deletes, restores and reports them. Every write resolves the row through buscar or
 * builds it through aplicar, then saves a GastoCambio snapshot in cambios and an entry in
 * actividad. A payment (tipo PAGO_PERSONA) has a companion PagoPersona row that reuses the
 * expense's id and holds the beneficiary, document, detail and its own consecutive number.
 * Listings fetch those rows and the creators' names in one batched call per page, through pagosDe
 * and directorio.nombresDeCuentas. Current rows come from GastoFiltros specifications, while the
 * deleted or all states go through the native query in eliminados.
 */
package com.welvitia.gastos;

import com.welvitia.actividad.AccionActividad;
import com.welvitia.actividad.RegistroActividad;
import com.welvitia.common.busqueda.SinTildes;
import com.welvitia.common.consecutivo.GeneradorConsecutivo;
import com.welvitia.common.consecutivo.TipoConsecutivo;
import com.welvitia.common.domain.BaseEntity;
import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.RecursoNoEncontradoException;
import com.welvitia.common.exception.SolicitudInvalidaException;
import com.welvitia.common.plataforma.ConfiguracionPlataforma;
import com.welvitia.common.tenant.TenantContext;
import com.welvitia.common.tiempo.Fechas;
import com.welvitia.common.web.IfMatch;
import com.welvitia.common.web.Ordenamiento;
import com.welvitia.empleados.DirectorioEquipo;
import com.welvitia.gastos.domain.AccionGasto;
import com.welvitia.gastos.domain.Gasto;
import com.welvitia.gastos.domain.GastoCambio;
import com.welvitia.gastos.domain.PagoPersona;
import com.welvitia.gastos.domain.TipoGasto;
import com.welvitia.gastos.dto.GastoDtos;
import com.welvitia.pedidos.domain.MetodoPago;
import com.welvitia.tenant.LogoNegocio;
import com.welvitia.tenant.TenantRepository;
import com.welvitia.tenant.domain.Tenant;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.criteria.Predicate;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Gastos y pagos a persona: registro, listado paginado y filtrable con suma, corrección,
 * borrado, restauración y consulta. Cada acción deja rastro en el historial y en la
 * actividad. */
@Service
@Transactional
public class GastoService {

    /** Campos por los que se puede ordenar el listado. */
    private static final Set<String> ORDENABLES = Set.of("fecha", "monto", "creadoEn", "razon");

    /**
     * Two-digit day and month and a four-digit year, used only in the texts built for actividad.
     */
    private static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private final GastoRepository repo;
    /**
     * Serves the native listing that can include deleted rows, and performs the restore.
     */
    private final GastoEliminadoRepository eliminados;
    private final GastoCambioRepository cambios;
    private final DirectorioEquipo directorio;
    private final RegistroActividad actividad;
    /**
     * PagoPersona rows share the id of their Gasto, so findById and findAllById take expense ids.
     */
    private final PagoPersonaRepository pagos;
    /**
     * Source of the COMPROBANTE_PAGO number assigned once, when a payment is created.
     */
    private final GeneradorConsecutivo consecutivos;
    private final TenantRepository tenants;
    private final LogoNegocio logo;
    private final ConfiguracionPlataforma plataforma;

    // Solo para la suma de montos.
    @PersistenceContext
    private EntityManager em;

    /**
     * All collaborators arrive through the constructor; only em is field-injected.
     */
    public GastoService(GastoRepository repo, GastoEliminadoRepository eliminados,
                        GastoCambioRepository cambios,
                        DirectorioEquipo directorio, RegistroActividad actividad,
                        PagoPersonaRepository pagos, GeneradorConsecutivo consecutivos,
                        TenantRepository tenants, LogoNegocio logo,
                        ConfiguracionPlataforma plataforma) {
        this.repo = repo;
        this.eliminados = eliminados;
        this.cambios = cambios;
        this.directorio = directorio;
        this.actividad = actividad;
        this.pagos = pagos;
        this.consecutivos = consecutivos;
        this.tenants = tenants;
        this.logo = logo;
        this.plataforma = plataforma;
    }

    /** La clave de idempotencia es también el id: si ya existe un gasto con ella, se devuelve ese. */
    public GastoDtos.GastoResponse crear(GastoDtos.GuardarGastoRequest req, UUID clave) {
        // A retry with the same key returns the stored expense as it is, without comparing the new
        // request body or writing anything again.
        Optional<Gasto> existente = repo.findByClaveIdempotencia(clave);
        if (existente.isPresent()) {
            return toResponse(existente.get());
        }
        Gasto gasto = new Gasto();
        gasto.setId(clave);
        // A request without a type is stored as a plain expense.
        gasto.setTipo(req.tipo() == null ? TipoGasto.GASTO : req.tipo());
        // Un pago se liga a una cuenta activa: el nombre se toma de ahí.
        DirectorioEquipo.Persona persona = esPago(gasto)
                ? personaActiva(req.beneficiarioAccesoId()) : null;
        // Runs after the person is resolved because a payment's razon is built from the person's
        // name, not from req.razon().
        aplicar(gasto, req, persona);
        gasto.setClaveIdempotencia(clave);
        // Flushed so the expense row is written before the companion PagoPersona that reuses its
        // id.
        Gasto guardado = repo.saveAndFlush(gasto);
        // persona is non-null only for payments, so plain expenses never get a PagoPersona row.
        if (persona != null) {
            PagoPersona pago = new PagoPersona();
            pago.setId(guardado.getId());
            // Consecutivo propio del comprobante de pago.
            pago.setNumero(consecutivos.siguiente(TipoConsecutivo.COMPROBANTE_PAGO));
            datosDelPago(pago, req.beneficiarioAccesoId(), persona, req.detalle());
            pagos.saveAndFlush(pago);
        }
        // Historial del cambio junto con la creación.
        cambios.save(GastoCambio.de(AccionGasto.CREADO, null, guardado));
        // The prefix depends on the type, giving "Pago registrado: …" or "Gasto registrado: …"
        // followed by descripcion.
        actividad.registrar(AccionActividad.GASTO_REGISTRADO, guardado.getId(),
                (esPago(guardado) ? "Pago registrado: " : "Gasto registrado: ")
                        + descripcion(guardado) + ".");
        return toResponse(guardado);
    }

    /** Listado paginado con filtros; los vigentes salen de la consulta JPA, los eliminados
     * o todos salen de la consulta nativa de {@code GastoEliminadoRepository.listar}. */
    @Transactional(readOnly = true)
    public Page<GastoDtos.GastoResponse> listar(String buscar, LocalDate desde, LocalDate hasta,
                                                MetodoPago metodo, TipoGasto tipo,
                                                EstadoGastos estado, Pageable pageable) {
        // Sorting is allowed only on the fields in ORDENABLES, and the pageable returned by
        // desempatar is the one used from here on.
        Ordenamiento.validar(pageable, ORDENABLES);
        pageable = Ordenamiento.desempatar(pageable);
        // Checked only when both bounds are given; equal dates are a valid one-day range.
        if (desde != null && hasta != null && desde.isAfter(hasta)) {
            throw new SolicitudInvalidaException(CodigoError.RANGO_FECHAS_INVALIDO,
                    "La fecha inicial no puede ser posterior a la final.");
        }
        // Any state other than VIGENTES takes the native path, including a null estado; ELIMINADOS
        // passes TRUE and every other state passes null, so the query does not filter on deletion.
        if (estado != EstadoGastos.VIGENTES) {
            return listarNativo(buscar, desde, hasta, metodo, tipo,
                    estado == EstadoGastos.ELIMINADOS ? Boolean.TRUE : null, pageable);
        }
        Page<Gasto> pagina = repo.findAll(
                GastoFiltros.de(buscar, desde, hasta, metodo, tipo), pageable);
        // Null creators are dropped before the single name lookup; nombre later maps them to null.
        Map<UUID, String> nombres = directorio.nombresDeCuentas(pagina.getContent().stream()
                .map(BaseEntity::getCreadoPor).filter(Objects::nonNull).toList());
        // Los datos de todos los pagos de la página en una sola consulta.
        Map<UUID, PagoPersona> datosPagos = pagosDe(pagina.getContent().stream()
                .map(BaseEntity::getId).toList());
        // Rows from this path are always reported with eliminado false.
        return pagina.map(g -> toResponse(g, nombres, datosPagos));
    }

    /** Suma los montos bajo los mismos filtros del listado de vigentes, en una sola
     * consulta; para los eliminados devuelve cero. */
    @Transactional(readOnly = true)
    public BigDecimal suma(String buscar, LocalDate desde, LocalDate hasta, MetodoPago metodo,
                           TipoGasto tipo, EstadoGastos estado) {
        // For ELIMINADOS no query runs. Every other state, including the "all" state, sums only
        // the rows visible to the Gasto entity query.
        if (estado == EstadoGastos.ELIMINADOS) {
            return BigDecimal.ZERO;
        }
        Specification<Gasto> filtros = GastoFiltros.de(buscar, desde, hasta, metodo, tipo);
        // Builds SELECT COALESCE(SUM(monto), 0) over Gasto and reuses the listing's Specification
        // as the WHERE clause.
        var cb = em.getCriteriaBuilder();
        var q = cb.createQuery(BigDecimal.class);
        var root = q.from(Gasto.class);
        q.select(cb.coalesce(cb.sum(root.<BigDecimal>get("monto")), BigDecimal.ZERO));
        // The specification may yield null when no filter applies; the sum then covers every row
        // the query sees.
        Predicate where = filtros.toPredicate(root, q, cb);
        if (where != null) {
            q.where(where);
        }
        // Sin filas, el coalesce devuelve cero.
        return em.createQuery(q).getSingleResult();
    }

    /**
     * Loads one expense, failing with GASTO_NO_ENCONTRADO, and resolves its creator and payment
     * data one at a time.
     */
    @Transactional(readOnly = true)
    public GastoDtos.GastoResponse obtener(UUID id) {
        return toResponse(buscar(id));
    }

    /** Corrige un gasto verificando su versión; si nada cambió, no se guarda ni se
     *  registra. */
    public GastoDtos.GastoResponse corregir(UUID id, long version, GastoDtos.GuardarGastoRequest req) {
        // IfMatch.verificar compares the client's version with the stored one before anything is
        // changed.
        Gasto gasto = buscar(id);
        IfMatch.verificar(version, gasto.getVersion());
        // Snapshot taken before aplicar mutates the entity; it is the "before" side of the history
        // and of the diff.
        Gasto antes = copia(gasto);
        // A payment whose PagoPersona row is missing is handled like a plain expense: persona
        // stays null and razon comes from the request.
        PagoPersona pago = esPago(gasto) ? pagos.findById(id).orElse(null) : null;
        DirectorioEquipo.Persona persona = null;
        if (pago != null) {
            // Si la persona no cambió, se conservan el nombre y el documento guardados;
            // si cambió, se toman del directorio y debe estar activa.
            boolean mismo = pago.getAccesoId().equals(req.beneficiarioAccesoId());
            persona = mismo
                    ? new DirectorioEquipo.Persona(pago.getBeneficiario(), pago.getDocumento())
                    : personaActiva(req.beneficiarioAccesoId());
            // The pago entity was loaded in this transaction, so these field changes are flushed
            // on commit even when the early return below is taken.
            datosDelPago(pago, req.beneficiarioAccesoId(), persona, req.detalle());
        }
        // aplicar never sets tipo, so a correction cannot turn an expense into a payment or the
        // reverse.
        aplicar(gasto, req, persona);
        // Nothing is saved or logged when all four compared fields match; monto is compared with
        // compareTo, so 10 and 10.00 count as equal.
        if (mismosValores(antes, gasto)) {
            return toResponse(gasto);
        }
        Gasto guardado = repo.saveAndFlush(gasto);
        // El historial se guarda junto con el cambio.
        cambios.save(GastoCambio.de(AccionGasto.CORREGIDO, antes, guardado));
        // The message starts with the old razon, for example "Gasto corregido: Taxi: razón Taxi →
        // Taxi aeropuerto."
        actividad.registrar(AccionActividad.GASTO_CORREGIDO, guardado.getId(),
                "Gasto corregido: " + antes.getRazon() + ": "
                        + diferencias(antes, guardado) + ".");
        return toResponse(guardado);
    }

    /** Borrado. La fila del gasto se borra pero queda su registro histórico. */
    public void eliminar(UUID id) {
        Gasto gasto = buscar(id);
        // History and activity are written while the entity is still loaded; ELIMINADO stores the
        // snapshot as "before" and no "after".
        cambios.save(GastoCambio.de(AccionGasto.ELIMINADO, copia(gasto), null));
        actividad.registrar(AccionActividad.GASTO_ELIMINADO, gasto.getId(),
                "Gasto eliminado: " + descripcion(gasto) + ".");
        repo.delete(gasto);
    }

    /** Restaura un gasto eliminado y lo registra en el historial y la actividad. */
    public GastoDtos.GastoResponse restaurar(UUID id) {
        // A false result, meaning the id is current or does not exist, gives the same not-found
        // error.
        if (!eliminados.restaurar(TenantContext.getTenantId(), id)) {
            throw noEncontrado();   // vigente o inexistente: mismo "no encontrado"
        }
        // Reloaded through repo after the restore so the response and the RESTAURADO snapshot
        // reflect the restored row.
        Gasto gasto = buscar(id);
        cambios.save(GastoCambio.de(AccionGasto.RESTAURADO, null, gasto));
        actividad.registrar(AccionActividad.GASTO_RESTAURADO, gasto.getId(),
                "Gasto restaurado: " + descripcion(gasto) + ".");
        return toResponse(gasto);
    }

    /** Listado desde la consulta nativa, que incluye los gastos eliminados; el estado de
     * cada fila sale de la propia fila. */
    private Page<GastoDtos.GastoResponse> listarNativo(String buscar, LocalDate desde,
            LocalDate hasta, MetodoPago metodo, TipoGasto tipo, Boolean eliminado,
            Pageable pageable) {
        // A null or blank search becomes a null pattern, meaning no text filter;
        // prefijoProvisional still receives the raw value.
        String patron = buscar != null && !buscar.isBlank() ? SinTildes.patron(buscar) : null;
        Page<GastoEliminadoRepository.Fila> pagina = eliminados.listar(
                TenantContext.getTenantId(),
                new GastoEliminadoRepository.Criterios(patron, GastoFiltros.prefijoProvisional(buscar),
                        desde, hasta, metodo, tipo, eliminado),
                pageable);
        Map<UUID, PagoPersona> datosPagos = pagosDe(
                pagina.getContent().stream().map(GastoEliminadoRepository.Fila::id).toList());
        Map<UUID, String> nombres = directorio.nombresDeCuentas(pagina.getContent().stream()
                .map(GastoEliminadoRepository.Fila::creadoPor)
                .filter(Objects::nonNull).toList());
        // Unlike toResponse, the eliminado flag is taken from each native row.
        return pagina.map(f -> new GastoDtos.GastoResponse(
                f.id(), f.razon(), f.monto(), f.metodo(), f.fecha(),
                f.creadoEn(), nombre(nombres, f.creadoPor()), f.tipo(),
                pagoResponse(datosPagos.get(f.id())), f.version(), f.eliminado()));
    }

    /** Descripción de un gasto para la actividad. */
    private static String descripcion(Gasto g) {
        // Produces text such as "Taxi <pesos> (<method label>), dd/MM/yyyy".
        return g.getRazon() + " " + RegistroActividad.pesos(g.getMonto())
                + " (" + g.getMetodo().etiqueta() + "), " + g.getFecha().format(FECHA);
    }

    /** Resumen legible de un cambio para la actividad: solo los campos que
     *  realmente se movieron. */
    private static String diferencias(Gasto a, Gasto b) {
        // Checks the same four fields as mismosValores, in the order razon, monto, method, date.
        // corregir calls it only after a real change, so the list is never empty there.
        List<String> lista = new ArrayList<>();
        if (!Objects.equals(a.getRazon(), b.getRazon())) {
            lista.add("razón " + a.getRazon() + " → " + b.getRazon());
        }
        if (a.getMonto().compareTo(b.getMonto()) != 0) {
            lista.add("monto " + RegistroActividad.pesos(a.getMonto())
                    + " → " + RegistroActividad.pesos(b.getMonto()));
        }
        if (a.getMetodo() != b.getMetodo()) {
            lista.add("método " + a.getMetodo().etiqueta()
                    + " → " + b.getMetodo().etiqueta());
        }
        if (!Objects.equals(a.getFecha(), b.getFecha())) {
            lista.add("fecha " + a.getFecha().format(FECHA)
                    + " → " + b.getFecha().format(FECHA));
        }
        return String.join("; ", lista);
    }

    /** Historial cronológico completo de un gasto: crear, corregir, borrar y restaurar,
     *  con los valores antes y después. Sobrevive al borrado del gasto. */
    @Transactional(readOnly = true)
    public List<GastoDtos.GastoCambioResponse> historial(UUID id) {
        // Reads history by gastoId, not through repo, so it still works after the expense is
        // deleted. An id with no history rows gets the same not-found error as an unknown id.
        List<GastoCambio> lista = cambios.findByGastoIdOrderByCreadoEnAsc(id);
        if (lista.isEmpty()) {
            throw noEncontrado(); // gasto inexistente (o sin rastro que mostrar)
        }
        return respuestas(lista);
    }

    /** Cambios por sus ids. */
    @Transactional(readOnly = true)
    public List<GastoDtos.GastoCambioResponse> cambiosPorIds(Collection<UUID> ids) {
        // Unknown ids are simply absent from the result, and no not-found error is raised.
        return respuestas(cambios.findAllById(ids));
    }

    /**
     * One name lookup covers the creators of every change in the list.
     */
    private List<GastoDtos.GastoCambioResponse> respuestas(List<GastoCambio> lista) {
        Map<UUID, String> nombres = directorio.nombresDeCuentas(lista.stream()
                .map(GastoCambio::getCreadoPor).filter(Objects::nonNull).toList());
        // A null razon marks a side that was not recorded, such as the null "before" passed for
        // CREADO and RESTAURADO, or the null "after" passed for ELIMINADO.
        return lista.stream().map(c -> new GastoDtos.GastoCambioResponse(
                c.getId(), c.getGastoId(), c.getAccion(), c.getCreadoEn(),
                nombre(nombres, c.getCreadoPor()),
                c.getRazonAntes() == null ? null : new GastoDtos.ValoresGasto(
                        c.getRazonAntes(), c.getMontoAntes(),
                        c.getMetodoAntes(), c.getFechaAntes()),
                c.getRazonDespues() == null ? null : new GastoDtos.ValoresGasto(
                        c.getRazonDespues(), c.getMontoDespues(),
                        c.getMetodoDespues(), c.getFechaDespues()),
                c.getCanal(), c.getSincronizadoEn())).toList();
    }

    /** El comprobante del pago, armado al momento de consultarlo: datos del negocio,
     * el consecutivo propio y el software. Los datos del beneficiario quedaron guardados
     * al crear o corregir el pago, así que reimprimirlo muestra lo que se registró. */
    @Transactional(readOnly = true)
    public GastoDtos.ComprobanteResponse comprobante(UUID id) {
        // Either a non-payment or a payment missing its PagoPersona row ends in
        // COMPROBANTE_NO_ENCONTRADO.
        Gasto gasto = buscar(id);
        PagoPersona pago = esPago(gasto) ? pagos.findById(id).orElse(null) : null;
        if (pago == null) {
            throw new RecursoNoEncontradoException(CodigoError.COMPROBANTE_NO_ENCONTRADO,
                    "Ese gasto no es un pago a persona.");
        }
        // Business data is read from the current tenant at request time, so a reprint shows the
        // current name, address and logo.
        Tenant t = tenants.findById(TenantContext.getTenantId())
                .orElseThrow(() -> new RecursoNoEncontradoException(
                        CodigoError.NEGOCIO_NO_ENCONTRADO, "Negocio no encontrado."));
        // Nombre de quien registró: null si la cuenta ya no aparece.
        String registradoPor = gasto.getCreadoPor() == null ? null
                : directorio.nombresDeCuentas(List.of(gasto.getCreadoPor()))
                        .get(gasto.getCreadoPor());
        // The concept text is fixed. PesosEnLetras throws IllegalArgumentException for amounts
        // outside its range, which fails the whole receipt.
        return new GastoDtos.ComprobanteResponse(
                new GastoDtos.NegocioComprobante(t.getNombre(), t.getNit(), t.getDireccion(),
                        t.getTelefono(), logo.comoDataUrl(t.getId()).orElse(null)),
                pago.getNumero(),
                gasto.getFecha(),
                gasto.getCreadoEn(),
                pago.getBeneficiario(),
                pago.getDocumento(),
                "Ganancia ocasional",
                pago.getDetalle(),
                gasto.getMonto(),
                PesosEnLetras.de(gasto.getMonto()),
                gasto.getMetodo(),
                registradoPor,
                Instant.now(), // cuándo se generó este comprobante
                software());
    }

    /** Datos de la empresa del software para el comprobante. */
    private ConfiguracionPlataforma.Empresa software() {
        // Platform company data, read at request time like the business data.
        return plataforma.empresa();
    }

    /**
     * Decided by tipo alone; a PAGO_PERSONA row without a PagoPersona row still counts as a
     * payment here.
     */
    private static boolean esPago(Gasto g) {
        return g.getTipo() == TipoGasto.PAGO_PERSONA;
    }

    /** La persona activa del directorio; sin id o sin persona activa, el beneficiario
     * es inválido. */
    private DirectorioEquipo.Persona personaActiva(UUID accesoId) {
        // A missing id and an inactive or unknown person both raise BENEFICIARIO_INVALIDO, each
        // with its own message.
        if (accesoId == null) {
            throw beneficiarioInvalido("Elige a quién se le paga.");
        }
        return directorio.personaActiva(accesoId).orElseThrow(
                () -> beneficiarioInvalido("Esa persona no está activa en el equipo."));
    }

    private static SolicitudInvalidaException beneficiarioInvalido(String mensaje) {
        return new SolicitudInvalidaException(CodigoError.BENEFICIARIO_INVALIDO, mensaje);
    }

    /** Liga el pago a la cuenta y guarda nombre, documento y detalle. */
    private static void datosDelPago(PagoPersona pago, UUID accesoId,
                                     DirectorioEquipo.Persona persona, String detalle) {
        // A blank detail is stored as null and any other detail is trimmed, so "  bono " becomes
        // "bono".
        pago.setAccesoId(accesoId);
        pago.setBeneficiario(persona.nombre());
        pago.setDocumento(persona.documento());
        pago.setDetalle(detalle == null || detalle.isBlank() ? null : detalle.trim());
    }

    /** Razón derivada del pago ("Ganancia ocasional · Nombre · detalle"), recortada a
     * 200 caracteres. */
    private static String razonDePago(DirectorioEquipo.Persona persona, String detalle) {
        // For name "Nombre" and detail "bono", this gives "Ganancia ocasional · Nombre · bono";
        // without a detail it stops after the name.
        String razon = "Ganancia ocasional · " + persona.nombre();
        if (detalle != null && !detalle.isBlank()) {
            razon = razon + " · " + detalle.trim();
        }
        // Truncation keeps the first 200 chars, so a long detail can be cut mid-word.
        return razon.length() > 200 ? razon.substring(0, 200) : razon;
    }

    /** Los pagos de los ids dados, en una sola consulta. */
    private Map<UUID, PagoPersona> pagosDe(List<UUID> ids) {
        // An empty id list returns an empty map without querying.
        if (ids.isEmpty()) {
            return Map.of();
        }
        // Ids without a PagoPersona row are absent from the map, so lookups for plain expenses
        // give null.
        return pagos.findAllById(ids).stream()
                .collect(Collectors.toMap(BaseEntity::getId, p -> p));
    }

    /**
     * Null when the expense has no payment data.
     */
    private static GastoDtos.PagoResponse pagoResponse(PagoPersona p) {
        return p == null ? null : new GastoDtos.PagoResponse(
                p.getAccesoId(), p.getBeneficiario(), p.getDocumento(), p.getNumero(),
                p.getDetalle());
    }

    /** Copia los valores de la solicitud; la razón de un pago se deriva del
     * beneficiario y del detalle. */
    private static void aplicar(Gasto g, GastoDtos.GuardarGastoRequest req,
                                DirectorioEquipo.Persona persona) {
        // For payments, req.razon() is ignored; for expenses, it is trimmed.
        g.setRazon(persona != null ? razonDePago(persona, req.detalle()) : req.razon().trim());
        g.setMonto(req.monto());
        g.setMetodo(req.metodo());
        // A missing date defaults to Fechas.hoy().
        g.setFecha(req.fecha() != null ? req.fecha() : Fechas.hoy());
    }

    /**
     * Payment fields are not compared directly, but a changed name or detail reaches razon through
     * razonDePago.
     */
    private static boolean mismosValores(Gasto a, Gasto b) {
        return Objects.equals(a.getRazon(), b.getRazon())
                && a.getMonto().compareTo(b.getMonto()) == 0
                && a.getMetodo() == b.getMetodo()
                && Objects.equals(a.getFecha(), b.getFecha());
    }

    /**
     * Copies only the id and the four compared fields; version, tipo and creator are left unset in
     * the snapshot.
     */
    private static Gasto copia(Gasto g) {
        Gasto c = new Gasto();
        c.setId(g.getId());
        c.setRazon(g.getRazon());
        c.setMonto(g.getMonto());
        c.setMetodo(g.getMetodo());
        c.setFecha(g.getFecha());
        return c;
    }

    private Gasto buscar(UUID id) {
        // Any id that repo.findById does not return gives GASTO_NO_ENCONTRADO.
        return repo.findById(id).orElseThrow(GastoService::noEncontrado);
    }

    private static RecursoNoEncontradoException noEncontrado() {
        return new RecursoNoEncontradoException(CodigoError.GASTO_NO_ENCONTRADO,
                "Gasto no encontrado.");
    }

    /** Gastos por sus ids, con los datos de pago de todo el lote en una sola consulta. */
    @Transactional(readOnly = true)
    public List<GastoDtos.GastoResponse> porIds(Collection<UUID> ids) {
        // Ids that are not found are dropped silently, and the result follows the order returned
        // by findAllById.
        List<Gasto> gastos = repo.findAllById(ids);
        Map<UUID, String> nombres = directorio.nombresDeCuentas(gastos.stream()
                .map(BaseEntity::getCreadoPor).filter(Objects::nonNull).toList());
        // Payment data is queried only for ids whose tipo is a payment.
        Map<UUID, PagoPersona> datosPagos = pagosDe(gastos.stream()
                .filter(GastoService::esPago).map(BaseEntity::getId).toList());
        return gastos.stream().map(g -> toResponse(g, nombres, datosPagos)).toList();
    }

    private GastoDtos.GastoResponse toResponse(Gasto g) {
        // Single-row path that makes up to two lookups, skipping the name query when there is no
        // creator.
        Map<UUID, String> nombres = g.getCreadoPor() == null ? Map.of()
                : directorio.nombresDeCuentas(List.of(g.getCreadoPor()));
        return toResponse(g, nombres,
                esPago(g) ? pagosDe(List.of(g.getId())) : Map.of());
    }

    private static GastoDtos.GastoResponse toResponse(Gasto g, Map<UUID, String> nombres,
                                                      Map<UUID, PagoPersona> datosPagos) {
        // eliminado is always false here, because these responses come from loaded entities.
        return new GastoDtos.GastoResponse(g.getId(), g.getRazon(), g.getMonto(),
                g.getMetodo(), g.getFecha(), g.getCreadoEn(), nombre(nombres, g.getCreadoPor()),
                g.getTipo(), pagoResponse(datosPagos.get(g.getId())), g.getVersion(), false);
    }

    private static String nombre(Map<UUID, String> nombres, UUID cuentaId) {
        // A null account and an account missing from the map both give null.
        return cuentaId == null ? null : nombres.get(cuentaId);
    }
}
