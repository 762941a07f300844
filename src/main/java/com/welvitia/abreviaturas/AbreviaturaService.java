/*
 * Implements listing, lookup by ids, creation, update and deletion of abbreviations, all inside
 * transactions. Writes trim the key and value and enforce case-insensitive key uniqueness before
 * saving. They then flush, so the SQL runs inside the call, and record an activity entry through
 * RegistroActividad. Updates also need the caller's version to match the stored one.
 */
package com.welvitia.abreviaturas;

import com.welvitia.abreviaturas.domain.Abreviatura;
import com.welvitia.abreviaturas.dto.AbreviaturaDtos.AbreviaturaResponse;
import com.welvitia.abreviaturas.dto.AbreviaturaDtos.GuardarAbreviaturaRequest;
import com.welvitia.actividad.AccionActividad;
import com.welvitia.actividad.RegistroActividad;
import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.ConflictoException;
import com.welvitia.common.exception.RecursoNoEncontradoException;
import com.welvitia.common.web.IfMatch;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service @Transactional
public class AbreviaturaService {

    private final AbreviaturaRepository repo;
    private final RegistroActividad actividad;

    public AbreviaturaService(AbreviaturaRepository repo, RegistroActividad actividad) {
        this.repo = repo;
        this.actividad = actividad;
    }

    @Transactional(readOnly = true)
    public List<AbreviaturaResponse> listar() {
        return repo.findAllByOrderByClaveAsc().stream().map(AbreviaturaService::toResponse).toList();
    }

    /** Abreviaturas por id. */
    @Transactional(readOnly = true)
    public List<AbreviaturaResponse> porIds(Collection<UUID> ids) {
        // Ids with no row are simply absent from the result, and no order is imposed here.
        return repo.findAllById(ids).stream().map(AbreviaturaService::toResponse).toList();
    }

    public AbreviaturaResponse crear(GuardarAbreviaturaRequest req) {
        String clave = req.clave().trim();
        // Checked before saving, so a duplicate becomes the ABREVIATURA_DUPLICADA conflict; for
        // example, "Ml" is rejected when "ML" exists.
        if (repo.existsByClaveIgnoreCase(clave)) throw duplicada(clave);
        var abreviatura = new Abreviatura();
        abreviatura.setClave(clave);
        abreviatura.setValor(req.valor().trim());
        // Flushing runs the insert before the activity entry is written, so a database failure
        // ends the call before anything is logged.
        Abreviatura guardada = repo.saveAndFlush(abreviatura);
        actividad.registrar(AccionActividad.ABREVIATURA_CREADA, guardada.getId(),
                "Abreviatura " + texto(guardada) + " creada.");
        return toResponse(guardada);
    }

    public AbreviaturaResponse actualizar(UUID id, long version, GuardarAbreviaturaRequest req) {
        var abreviatura = buscar(id);
        // The version check comes before any setter, so a stale If-Match leaves the entity
        // untouched.
        IfMatch.verificar(version, abreviatura.getVersion());
        String clave = req.clave().trim();
        // Leaving out its own id lets an abbreviation keep its key or change only its case, for
        // example from "ml" to "ML".
        if (repo.existsByClaveIgnoreCaseAndIdNot(clave, id)) throw duplicada(clave);
        // Antes/después: solo se registra si algo cambió
        String antes = texto(abreviatura);
        abreviatura.setClave(clave);
        abreviatura.setValor(req.valor().trim());
        Abreviatura guardada = repo.saveAndFlush(abreviatura);
        String ahora = texto(guardada);
        // Comparing the rendered text means that saving an identical key and value adds no entry.
        if (!antes.equals(ahora)) {
            actividad.registrar(AccionActividad.ABREVIATURA_EDITADA, id, "Abreviatura " + antes + " → " + ahora + ".");
        }
        return toResponse(guardada);
    }

    public void eliminar(UUID id) {
        var abreviatura = buscar(id);
        repo.delete(abreviatura);
        // Forces the delete to run now, so a failure stops the call before the deletion is
        // recorded.
        repo.flush();
        // Se identifica por su contenido, ya que desaparece del catálogo
        actividad.registrar(AccionActividad.ABREVIATURA_ELIMINADA, id, "Abreviatura " + texto(abreviatura) + " eliminada.");
    }

    private static String texto(Abreviatura a) {
        // Renders as "ML" = "mililitros", the form used in every activity summary.
        return "\"" + a.getClave() + "\" = \"" + a.getValor() + "\"";
    }

    private Abreviatura buscar(UUID id) {
        return repo.findById(id).orElseThrow(() -> new RecursoNoEncontradoException(CodigoError.ABREVIATURA_NO_ENCONTRADA, "Abreviatura no encontrada."));
    }

    private static ConflictoException duplicada(String clave) {
        return new ConflictoException(CodigoError.ABREVIATURA_DUPLICADA, "Ya existe la abreviatura \"" + clave + "\".");
    }

    private static AbreviaturaResponse toResponse(Abreviatura a) {
        return new AbreviaturaResponse(a.getId(), a.getClave(), a.getValor(), a.getVersion());
    }
}
