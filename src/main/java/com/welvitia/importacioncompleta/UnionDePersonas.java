/*
 * Spring calls `unir` when an `AccesoImportadoAceptado` event is published, and it passes that
 * event's tenant, the imported and final access, and the previous and real accounts straight to
 * `repo.unirPersona`.
 */
package com.welvitia.importacioncompleta;

import com.welvitia.empleados.AccesoImportadoAceptado;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/** Une la persona importada con la cuenta real cuando se acepta un acceso importado. */
@Component
public class UnionDePersonas {

    private final ImportacionCompletaRepository repo;

    public UnionDePersonas(ImportacionCompletaRepository repo) {
        this.repo = repo;
    }

    @EventListener
    public void unir(AccesoImportadoAceptado evento) {
        // The argument order must match `unirPersona`'s parameters: tenant first, then the two
        // accesses, then the previous and real accounts.
        repo.unirPersona(
            evento.tenantId(),
            evento.accesoImportado(),
            evento.accesoFinal(),
            evento.cuentaAnterior(),
            evento.cuentaReal());
    }
}
