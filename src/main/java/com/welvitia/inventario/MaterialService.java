/*
 * Implements the inventory use cases behind MaterialController: reading and filtering the
 * catalogue, creating and editing materials, toggling their active flag, and recording stock
 * movements along with their history. Every change of quantity goes through guardarMovimiento,
 * which applies it to the Material and saves a MovimientoMaterial holding the resulting balance.
 * Each effective change writes a Spanish summary to RegistroActividad, using the number and unit
 * formatting at the end of the class. Reads run in read-only transactions, and everything else
 * shares the class-level transaction, so a runtime failure after a save rolls the whole operation
 * back.
 */
package com.welvitia.inventario;

import com.welvitia.actividad.AccionActividad;
import com.welvitia.actividad.RegistroActividad;
import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.ConflictoException;
import com.welvitia.common.exception.RecursoNoEncontradoException;
import com.welvitia.common.web.IfMatch;
import com.welvitia.common.web.Ordenamiento;
import com.welvitia.empleados.DirectorioEquipo;
import com.welvitia.inventario.domain.Material;
import com.welvitia.inventario.domain.MovimientoMaterial;
import com.welvitia.inventario.domain.TipoMovimientoMaterial;
import com.welvitia.inventario.domain.UnidadMedida;
import com.welvitia.inventario.dto.MaterialDtos;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Casos de uso del inventario: catálogo de {@link Material}es y sus movimientos
 * de entrada/salida.
 *
 * <p>{@link #mover} es idempotente: un reintento con la misma clave no vuelve a
 * aplicar el movimiento.
 */
@Service
@Transactional
public class MaterialService {

    /** Ordenables del listado: nombre, niveles de stock y última actualización. */
    private static final Set<String> ORDENABLES = Set.of(
            "nombre", "cantidad", "stockMinimo", "actualizadoEn");

    /** Razón fija del primer movimiento: la existencia inicial capturada al crear. */
    static final String RAZON_CANTIDAD_INICIAL = "Cantidad inicial";

    private final MaterialRepository repo;
    private final MovimientoMaterialRepository movimientos;
    /**
     * Resolves account ids to display names for the movement history.
     */
    private final DirectorioEquipo directorio;
    /**
     * Receives the summary written after each effective change.
     */
    private final RegistroActividad actividad;

    public MaterialService(MaterialRepository repo,
                           MovimientoMaterialRepository movimientos,
                           DirectorioEquipo directorio,
                           RegistroActividad actividad) {
        this.repo = repo;
        this.movimientos = movimientos;
        this.directorio = directorio;
        this.actividad = actividad;
    }

    // ----- Lectura ----------------------------------------------------------

    @Transactional(readOnly = true)
    public Page<MaterialDtos.MaterialResponse> listar(String buscar, EstadoMaterial estado,
                                                      boolean soloStockBajo, Pageable pageable) {
        // Rejects sorting by any property outside ORDENABLES before the query runs.
        Ordenamiento.validar(pageable, ORDENABLES);
        return repo.findAll(MaterialFiltros.de(buscar, estado, soloStockBajo), pageable)
                .map(MaterialService::toResponse);
    }

    /** Materiales por id. No lanza por faltantes. */
    @Transactional(readOnly = true)
    public List<MaterialDtos.MaterialResponse> porIds(Collection<UUID> ids) {
        // Ids with no material are simply absent from the result, and the result is not
        // necessarily in input order.
        return repo.findAllById(ids).stream().map(MaterialService::toResponse).toList();
    }

    @Transactional(readOnly = true)
    public MaterialDtos.MaterialResponse obtener(UUID id) {
        return toResponse(buscar(id));
    }

    // ----- Catálogo ---------------------------------------------------------

    public MaterialDtos.MaterialResponse crear(MaterialDtos.CrearMaterialRequest req) {
        // The name is trimmed before both the duplicate check and storage, so " Lino " and "lino"
        // both collide with an existing "Lino".
        String nombre = req.nombre().trim();
        if (repo.existsByNombreIgnoreCase(nombre)) {
            throw duplicado(nombre);
        }
        Material material = new Material();
        material.setNombre(nombre);
        material.setUnidad(req.unidad());
        material.setStockMinimo(req.stockMinimo());
        // Flushed first so the material has its id before the initial movement, which stores
        // material.getId(), is built.
        Material guardado = repo.saveAndFlush(material);
        // La existencia inicial entra por el mismo camino que cualquier entrada:
        // un movimiento.
        BigDecimal inicial = req.cantidadInicial();
        // A null, zero or negative cantidadInicial creates no movement and leaves the quantity at
        // whatever a new Material starts with.
        if (inicial != null && inicial.signum() > 0) {
            // No client key exists at creation, so a random one fills the movement's idempotency
            // key.
            guardarMovimiento(guardado, TipoMovimientoMaterial.ENTRADA, inicial,
                    RAZON_CANTIDAD_INICIAL, UUID.randomUUID());
            // Saved again because guardarMovimiento changed the material's quantity after the
            // first flush.
            guardado = repo.saveAndFlush(guardado);
        }
        // With cantidadInicial 5 in METRO, the summary reads: Material "Lino" creado con 5 metros.
        actividad.registrar(AccionActividad.MATERIAL_CREADO, guardado.getId(),
                "Material \"" + nombre + "\" creado"
                + (inicial != null && inicial.signum() > 0
                        ? " con " + cantidad(inicial, guardado.getUnidad()) : "") + ".");
        return toResponse(guardado);
    }

    public MaterialDtos.MaterialResponse actualizar(UUID id, long version, MaterialDtos.ActualizarMaterialRequest req) {
        Material material = buscar(id);
        // Runs before any comparison or change, so a stale version fails with nothing modified.
        IfMatch.verificar(version, material.getVersion());
        String nombre = req.nombre().trim();
        // The material's own id is excluded, so changing only the letter case of its name is not a
        // duplicate.
        if (repo.existsByNombreIgnoreCaseAndIdNot(nombre, id)) {
            throw duplicado(nombre);
        }
        // Se compara antes de aplicar el request: lo que cambia va al resumen.
        List<String> cambios = new ArrayList<>();
        // This comparison is case-sensitive, so a case-only rename is still listed as a change.
        if (!nombre.equals(material.getNombre())) {
            cambios.add("nombre " + material.getNombre() + " → " + nombre);
        }
        if (req.unidad() != material.getUnidad()) {
            cambios.add("unidad " + UNIDADES.get(material.getUnidad())[1] + " → "
                    + UNIDADES.get(req.unidad())[1]);
        }
        // Uses compareTo rather than equals, so 2.0 and 2.00 count as the same minimum and are not
        // logged.
        if (material.getStockMinimo().compareTo(req.stockMinimo()) != 0) {
            cambios.add("stock mínimo " + numero(material.getStockMinimo())
                    + " → " + numero(req.stockMinimo()));
        }
        material.setNombre(nombre);
        material.setUnidad(req.unidad());
        material.setStockMinimo(req.stockMinimo());
        // Saved even when nothing changed.
        Material guardado = repo.saveAndFlush(material);
        // No activity entry is written when the request matches the stored values.
        if (!cambios.isEmpty()) {
            actividad.registrar(AccionActividad.MATERIAL_EDITADO, id,
                    "Material \"" + nombre + "\": " + String.join("; ", cambios) + ".");
        }
        return toResponse(guardado);
    }

    public MaterialDtos.MaterialResponse desactivar(UUID id) {
        Material material = buscar(id);
        // Captured before the setter so that deactivating an already inactive material saves again
        // but logs nothing; reactivar mirrors this.
        boolean cambia = material.isActivo();
        material.setActivo(false);
        Material guardado = repo.saveAndFlush(material);
        if (cambia) {
            actividad.registrar(AccionActividad.MATERIAL_DESACTIVADO, id,
                    "Material \"" + guardado.getNombre() + "\" desactivado.");
        }
        return toResponse(guardado);
    }

    public MaterialDtos.MaterialResponse reactivar(UUID id) {
        Material material = buscar(id);
        boolean cambia = !material.isActivo();
        material.setActivo(true);
        Material guardado = repo.saveAndFlush(material);
        if (cambia) {
            actividad.registrar(AccionActividad.MATERIAL_REACTIVADO, id,
                    "Material \"" + guardado.getNombre() + "\" reactivado.");
        }
        return toResponse(guardado);
    }

    // ----- Movimientos ------------------------------------------------------

    /**
     * Registra una entrada o salida. Los controles de permisos
     * ({@code REGISTRAR_ENTRADAS} / {@code REGISTRAR_SALIDAS}) se aplican en el
     * controlador, antes de llegar aquí.
     *
     * <p>Un reintento con la misma clave devuelve el material sin volver a aplicar.
     */
    public MaterialDtos.MaterialResponse mover(UUID id, MaterialDtos.RegistrarMovimientoRequest req, UUID claveIdempotencia) {
        // Reintento de una operación ya aplicada.
        if (movimientos.findByClaveIdempotencia(claveIdempotencia).isPresent()) {
            // Returns the material's current state, not its state right after the original
            // movement, and writes no activity.
            return toResponse(buscar(id));
        }
        // A missing id raises MATERIAL_NO_ENCONTRADO, as in buscar.
        Material material = repo.buscarParaMover(id).orElseThrow(MaterialService::noEncontrado);
        guardarMovimiento(material, req.tipo(), req.cantidad(), req.razon().trim(), claveIdempotencia);
        // Persists the new quantity set by material.mover; the movement row itself was already
        // saved inside guardarMovimiento.
        Material guardado = repo.saveAndFlush(material);
        boolean entrada = req.tipo() == TipoMovimientoMaterial.ENTRADA;
        // A salida of 2.5 METRO with razon "corte" on "Lino" that leaves 10 gives: Salida de 2,5
        // metros en "Lino": corte. Quedan 10 metros.
        actividad.registrar(entrada ? AccionActividad.MATERIAL_ENTRADA : AccionActividad.MATERIAL_SALIDA, id,
                (entrada ? "Entrada de " : "Salida de ")
                        + cantidad(req.cantidad(), guardado.getUnidad())
                        + " en \"" + guardado.getNombre() + "\": " + req.razon().trim()
                        + ". Quedan " + cantidad(guardado.getCantidad(), guardado.getUnidad()) + ".");
        return toResponse(guardado);
    }

    @Transactional(readOnly = true)
    public Page<MaterialDtos.MovimientoMaterialResponse> historial(UUID id, Pageable pageable) {
        // An empty set of sortable fields means any sort parameter is rejected; order comes only
        // from the query name.
        Ordenamiento.validar(pageable, Set.of());
        buscar(id); // 404 si el material no existe, antes de paginar su historial vacío
        Page<MovimientoMaterial> pagina =
                movimientos.findByMaterialIdOrderByCreadoEnDesc(id, pageable);
        // Creator names for the whole page are fetched in one call; movements without creadoPor
        // are left out of the lookup.
        Map<UUID, String> nombres = directorio.nombresDeCuentas(pagina.getContent().stream()
                .map(MovimientoMaterial::getCreadoPor).filter(Objects::nonNull).toList());
        return pagina.map(m -> movimiento(m, nombres));
    }

    /** Movimientos de entrada y salida por id. */
    @Transactional(readOnly = true)
    public List<MaterialDtos.MovimientoMaterialResponse> movimientosPorIds(Collection<UUID> ids) {
        // Missing ids are skipped silently, as in porIds.
        List<MovimientoMaterial> lista = movimientos.findAllById(ids);
        Map<UUID, String> nombres = directorio.nombresDeCuentas(lista.stream()
                .map(MovimientoMaterial::getCreadoPor).filter(Objects::nonNull).toList());
        return lista.stream().map(m -> movimiento(m, nombres)).toList();
    }

    private static MaterialDtos.MovimientoMaterialResponse movimiento(MovimientoMaterial m,
                                                                      Map<UUID, String> nombres) {
        // The creator's name is null when the movement has no creadoPor or the directory returned
        // no name for it.
        return new MaterialDtos.MovimientoMaterialResponse(m.getId(), m.getMaterialId(), m.getTipo(),
                m.getCantidad(), m.getRazon(), m.getCantidadResultante(), m.getUnidad(),
                m.getCreadoEn(),
                m.getCreadoPor() == null ? null : nombres.get(m.getCreadoPor()),
                m.getCanal(), m.getSincronizadoEn());
    }

    /** Aplica el cambio de saldo (valida stock) y persiste el movimiento. */
    private void guardarMovimiento(Material material, TipoMovimientoMaterial tipo,
                                   BigDecimal cantidad, String razon, UUID clave) {
        // material.mover changes the material's quantity in memory and returns the new balance, so
        // the caller must save the material afterwards.
        BigDecimal resultante = material.mover(tipo, cantidad);
        MovimientoMaterial movimiento = new MovimientoMaterial();
        movimiento.setMaterialId(material.getId());
        movimiento.setTipo(tipo);
        movimiento.setCantidad(cantidad);
        movimiento.setRazon(razon);
        movimiento.setCantidadResultante(resultante);
        movimiento.setUnidad(material.getUnidad()); // unidad vigente al mover
        // Stored on the row so that mover can later recognise a retry through
        // findByClaveIdempotencia.
        movimiento.setClaveIdempotencia(clave);
        movimientos.save(movimiento);
    }

    // ----- Formato del resumen ----------------------------------------------

    /** Forma singular/plural de cada unidad de medida del material. */
    private static final Map<UnidadMedida, String[]> UNIDADES = Map.ofEntries(
            Map.entry(UnidadMedida.METRO, new String[]{"metro", "metros"}),
            Map.entry(UnidadMedida.CENTIMETRO, new String[]{"centímetro", "centímetros"}),
            Map.entry(UnidadMedida.YARDA, new String[]{"yarda", "yardas"}),
            Map.entry(UnidadMedida.UNIDAD, new String[]{"unidad", "unidades"}),
            Map.entry(UnidadMedida.CARRETE, new String[]{"carrete", "carretes"}),
            Map.entry(UnidadMedida.ROLLO, new String[]{"rollo", "rollos"}),
            Map.entry(UnidadMedida.CAJA, new String[]{"caja", "cajas"}),
            Map.entry(UnidadMedida.PAQUETE, new String[]{"paquete", "paquetes"}));

    /** Decimal con coma y sin ceros de más (1.00 → "1", 2.50 → "2,5"). */
    private static String numero(BigDecimal n) {
        // Zero is replaced by BigDecimal.ZERO so that any scale prints "0"; toPlainString keeps
        // 100, which stripTrailingZeros turns into 1E+2, printing as "100".
        return (n.signum() == 0 ? BigDecimal.ZERO : n.stripTrailingZeros())
                .toPlainString().replace('.', ',');
    }

    /** Cantidad con su unidad, en singular o plural según el valor. */
    private static String cantidad(BigDecimal n, UnidadMedida unidad) {
        // Singular only for a value equal to one at any scale (1.00 gives "1 metro"); zero and
        // fractions take the plural ("0,5 metros"). A unit with no entry in UNIDADES makes get
        // return null and the index throw.
        return numero(n) + " " + UNIDADES.get(unidad)[n.compareTo(BigDecimal.ONE) == 0 ? 0 : 1];
    }

    // ----- Helpers ----------------------------------------------------------

    private Material buscar(UUID id) {
        // Used for every lookup except the one in mover; raises the not-found error that the
        // controller documents as 404.
        return repo.findById(id).orElseThrow(MaterialService::noEncontrado);
    }

    private static RecursoNoEncontradoException noEncontrado() {
        return new RecursoNoEncontradoException(CodigoError.MATERIAL_NO_ENCONTRADO,
                "Material no encontrado.");
    }

    private static ConflictoException duplicado(String nombre) {
        return new ConflictoException(CodigoError.MATERIAL_DUPLICADO,
                "Ya existe un material llamado \"" + nombre + "\" en el inventario.");
    }

    private static MaterialDtos.MaterialResponse toResponse(Material m) {
        // The version is returned so clients can send it back in If-Match when editing.
        return new MaterialDtos.MaterialResponse(m.getId(), m.getNombre(), m.getUnidad(), m.getCantidad(),
                m.getStockMinimo(), m.stockBajo(), m.isActivo(), m.getActualizadoEn(), m.getVersion());
    }
}
