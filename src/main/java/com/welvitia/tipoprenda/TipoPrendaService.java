/*
 * Applies the catalogue rules: names are unique ignoring case, codes are optional but unique, and
 * a type can be deleted only while no order item references it. Every write loads the entity,
 * validates it, flushes, and then records an activity entry. As a result, an entry follows only a
 * write the database accepted. Edits also check the client's version before touching any field,
 * and every response carries the version so clients can send it back.
 */
package com.welvitia.tipoprenda;

import com.welvitia.actividad.AccionActividad;
import com.welvitia.actividad.RegistroActividad;
import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.ConflictoException;
import com.welvitia.common.exception.RecursoNoEncontradoException;
import com.welvitia.common.tenant.TenantContext;
import com.welvitia.common.web.IfMatch;
import com.welvitia.tipoprenda.domain.TipoPrenda;
import com.welvitia.tipoprenda.dto.TipoPrendaDtos.GuardarTipoPrendaRequest;
import com.welvitia.tipoprenda.dto.TipoPrendaDtos.OrigenPrecio;
import com.welvitia.tipoprenda.dto.TipoPrendaDtos.PrecioSugeridoResponse;
import com.welvitia.tipoprenda.dto.TipoPrendaDtos.TipoPrendaResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Each public method runs in its own read-write transaction unless it declares readOnly.
 */
@Service
@Transactional
public class TipoPrendaService {

    private final TipoPrendaRepository repo;
    private final RegistroActividad actividad;

    public TipoPrendaService(TipoPrendaRepository repo, RegistroActividad actividad) {
        this.repo = repo;
        this.actividad = actividad;
    }

    @Transactional(readOnly = true)
    public List<TipoPrendaResponse> listar(boolean incluirInactivos) {
        List<TipoPrenda> tipos = incluirInactivos
                ? repo.findAllByOrderByNombreAsc()
                : repo.findByActivoTrueOrderByNombreAsc();
        return tipos.stream().map(TipoPrendaService::toResponse).toList();
    }

    /**
     * Tipos con los ids dados, INCLUSO los desactivados. Un id que ya no exista
     * simplemente queda fuera del resultado.
     */
    @Transactional(readOnly = true)
    public List<TipoPrendaResponse> porIds(Collection<UUID> ids) {
        // The results are not sorted here.
        return repo.findAllById(ids).stream().map(TipoPrendaService::toResponse).toList();
    }

    public TipoPrendaResponse crear(GuardarTipoPrendaRequest req) {
        // Trimming before the duplicate check makes " Camisa " collide with "Camisa" and stores
        // the trimmed form.
        String nombre = req.nombre().trim();
        if (repo.existsByNombreIgnoreCase(nombre)) {
            throw duplicado(nombre);
        }
        // A null code is allowed and skips the check, so any number of types may lack a code;
        // codigoEnUso is reached only with a non-null code.
        if (req.codigo() != null && repo.existsByCodigo(req.codigo())) {
            throw codigoEnUso(req.codigo());
        }
        var tipo = new TipoPrenda();
        tipo.setNombre(nombre);
        tipo.setCodigo(req.codigo());
        tipo.setPrecioBase(req.precioBase());
        tipo.setActivo(true);
        // Flushing now makes database constraint failures surface before the activity entry is
        // written, and provides the generated id that the entry uses.
        TipoPrenda guardado = repo.saveAndFlush(tipo);
        // Example: the name "Saco" with code 3 and no price produces: Catálogo: "Saco" creada con
        // código 3 sin precio base.
        actividad.registrar(AccionActividad.PRENDA_CATALOGO_CREADA, guardado.getId(),
                "Catálogo: \"" + nombre + "\" creada" + conCodigo(guardado) + conPrecio(guardado) + ".");
        return toResponse(guardado);
    }

    public TipoPrendaResponse actualizar(UUID id, long ifMatch, GuardarTipoPrendaRequest req) {
        TipoPrenda tipo = buscar(id);
        // The version check runs first, so a stale client is rejected even when its new name would
        // also be a duplicate.
        IfMatch.verificar(ifMatch, tipo.getVersion());
        String nombre = req.nombre().trim();
        if (repo.existsByNombreIgnoreCaseAndIdNot(nombre, id)) {
            throw duplicado(nombre);
        }
        if (req.codigo() != null && repo.existsByCodigoAndIdNot(req.codigo(), id)) {
            throw codigoEnUso(req.codigo());
        }
        // The old values are captured before the setters overwrite them, because the change log
        // needs both sides.
        String antesNombre = tipo.getNombre();
        Integer antesCodigo = tipo.getCodigo();
        String antesPrecio = RegistroActividad.pesosONinguno(tipo.getPrecioBase());
        tipo.setNombre(nombre);
        // A null code or price in the request clears the stored value, since the request replaces
        // all three fields.
        tipo.setCodigo(req.codigo());
        tipo.setPrecioBase(req.precioBase());
        TipoPrenda guardado = repo.saveAndFlush(tipo);
        List<String> cambios = new ArrayList<>();
        if (!antesNombre.equals(nombre)) {
            cambios.add("nombre " + antesNombre + " → " + nombre);
        }
        if (!Objects.equals(antesCodigo, req.codigo())) {
            cambios.add("código " + codigoONinguno(antesCodigo) + " → " + codigoONinguno(req.codigo()));
        }
        String ahoraPrecio = RegistroActividad.pesosONinguno(guardado.getPrecioBase());
        // Prices are compared as formatted text, so a change that formats the same way is not
        // reported.
        if (!antesPrecio.equals(ahoraPrecio)) {
            cambios.add("precio base " + antesPrecio + " → " + ahoraPrecio);
        }
        // When nothing differs, the row is still saved but no activity entry is written.
        if (!cambios.isEmpty()) {
            actividad.registrar(AccionActividad.PRENDA_CATALOGO_EDITADA, id,
                    "Catálogo: \"" + nombre + "\": " + String.join("; ", cambios) + ".");
        }
        return toResponse(guardado);
    }

    public TipoPrendaResponse desactivar(UUID id) {
        TipoPrenda tipo = buscar(id);
        tipo.setActivo(false);
        // The flag is set without looking at its current value, and the entry is written before
        // the save, within the same transaction.
        actividad.registrar(AccionActividad.PRENDA_CATALOGO_DESACTIVADA, id,
                "Catálogo: \"" + tipo.getNombre() + "\" desactivada (no se ofrece en pedidos nuevos).");
        return toResponse(repo.saveAndFlush(tipo));
    }

    public TipoPrendaResponse reactivar(UUID id) {
        TipoPrenda tipo = buscar(id);
        tipo.setActivo(true);
        actividad.registrar(AccionActividad.PRENDA_CATALOGO_REACTIVADA, id,
                "Catálogo: \"" + tipo.getNombre() + "\" reactivada.");
        return toResponse(repo.saveAndFlush(tipo));
    }

    /**
     * buscar runs first, so an unknown id yields not-found before any usage check.
     */
    public void eliminar(UUID id) {
        TipoPrenda tipo = buscar(id);
        // Un tipo ya usado en un pedido no se puede quitar, solo desactivar.
        if (repo.usadoEnPedidos(TenantContext.getTenantId(), id)) {
            throw new ConflictoException(CodigoError.TIPO_PRENDA_EN_USO,
                    "No se puede eliminar \"" + tipo.getNombre()
                            + "\": ya se usó en pedidos. Desactívala para que no se ofrezca más.");
        }
        repo.delete(tipo);
        // Flushing forces the DELETE now, so a database rejection aborts before the entry is
        // recorded; the name in the message comes from the entity loaded earlier.
        repo.flush();
        actividad.registrar(AccionActividad.PRENDA_CATALOGO_ELIMINADA, id,
                "Catálogo: \"" + tipo.getNombre() + "\" eliminada.");
    }

    /** Hoy el único origen posible es el precio base del catálogo. */
    @Transactional(readOnly = true)
    public PrecioSugeridoResponse precioSugerido(UUID id) {
        TipoPrenda tipo = buscar(id);
        // Example: a type with a base price returns that amount with PRECIO_BASE; a null base
        // price returns a null price with NINGUNO.
        return tipo.getPrecioBase() != null
                ? new PrecioSugeridoResponse(tipo.getPrecioBase(), OrigenPrecio.PRECIO_BASE)
                : new PrecioSugeridoResponse(null, OrigenPrecio.NINGUNO);
    }

    /** " con código N" si el tipo lo tiene, cadena vacía si no. */
    private static String conCodigo(TipoPrenda tipo) {
        return tipo.getCodigo() == null ? "" : " con código " + tipo.getCodigo();
    }

    /** Código para el log de cambios; "ninguno" si el tipo no tenía. */
    private static String codigoONinguno(Integer codigo) {
        return codigo == null ? "ninguno" : String.valueOf(codigo);
    }

    /**
     * The parameter is an int, so callers must pass a non-null code; both callers test for null
     * first.
     */
    private static ConflictoException codigoEnUso(int codigo) {
        return new ConflictoException(CodigoError.CODIGO_PRENDA_EN_USO,
                "El código " + codigo + " ya lo usa otra prenda del catálogo.");
    }

    /** " con precio base $X" para el log del catálogo. */
    private static String conPrecio(TipoPrenda tipo) {
        return tipo.getPrecioBase() == null
                ? " sin precio base"
                : " con precio base " + RegistroActividad.pesos(tipo.getPrecioBase());
    }

    /**
     * Shared lookup for every operation on a single id; a missing id becomes
     * TIPO_PRENDA_NO_ENCONTRADO.
     */
    private TipoPrenda buscar(UUID id) {
        return repo.findById(id).orElseThrow(() -> new RecursoNoEncontradoException(
                CodigoError.TIPO_PRENDA_NO_ENCONTRADO, "Tipo de prenda no encontrado."));
    }

    private static ConflictoException duplicado(String nombre) {
        return new ConflictoException(CodigoError.TIPO_PRENDA_DUPLICADO,
                "Ya existe un tipo de prenda llamado \"" + nombre + "\" en el catálogo.");
    }

    /**
     * The version is included so the client can return it as If-Match on the next edit.
     */
    private static TipoPrendaResponse toResponse(TipoPrenda t) {
        return new TipoPrendaResponse(t.getId(), t.getNombre(), t.getCodigo(), t.getPrecioBase(), t.isActivo(), t.getVersion());
    }
}
