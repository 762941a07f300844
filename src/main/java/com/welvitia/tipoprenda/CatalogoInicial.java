/*
 * Seeds a newly registered business with five active garment types once the registration
 * transaction has committed. The listener switches the thread's tenant context to the new business
 * and inserts the rows in a transaction of their own. Afterwards it always restores the previous
 * tenant, so the surrounding request keeps its own tenant. Any runtime failure while seeding is
 * logged and not rethrown, so a seeding error never undoes the registration.
 */
package com.welvitia.tipoprenda;

import com.welvitia.common.tenant.TenantContext;
import com.welvitia.tenant.NegocioRegistrado;
import com.welvitia.tipoprenda.domain.TipoPrenda;

import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Al crearse un negocio, le siembra un catálogo base de prendas para que
 * pueda empezar a tomar pedidos sin cargar nada antes. El negocio
 * puede renombrar, desactivar o borrar cualquiera después.
 *
 * <p>Escucha el evento {@link NegocioRegistrado} después del commit y fija el
 * contexto del tenant del negocio nuevo mientras crea las filas, en una
 * transacción propia; al terminar restaura el contexto anterior.
 */
@Component
public class CatalogoInicial {

    private static final Logger log = LoggerFactory.getLogger(CatalogoInicial.class);

    /**
     * The position of each name in this list fixes its seeded code, so reordering or inserting
     * entries changes which code each name gets.
     */
    static final List<String> TIPOS_BASE = List.of(
            "Camisa", "Pantalón", "Saco", "Vestido", "Chaqueta");

    private final TipoPrendaRepository repo;
    private final TransactionTemplate transaccionNueva;

    public CatalogoInicial(TipoPrendaRepository repo, PlatformTransactionManager txManager) {
        this.repo = repo;
        this.transaccionNueva = new TransactionTemplate(txManager);
        // REQUIRES_NEW is needed because, in the after-commit phase, the publisher's transaction
        // has already committed; inserts that joined it would never be committed.
        this.transaccionNueva.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    }

    /**
     * fallbackExecution makes the seeding run even when the event is published with no transaction
     * active.
     */
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    public void crear(NegocioRegistrado evento) {
        var tenantPrevio = TenantContext.getTenantId();
        var usuarioPrevio = TenantContext.getUsuarioId();
        // Only the tenant changes; the current user id is kept as it is while the rows are
        // written.
        TenantContext.set(evento.tenantId(), usuarioPrevio);
        try {
            transaccionNueva.executeWithoutResult(estado -> {
                for (int i = 0; i < TIPOS_BASE.size(); i++) {
                    var tipo = new TipoPrenda();
                    tipo.setNombre(TIPOS_BASE.get(i));
                    // Códigos 1..5 en el orden de TIPOS_BASE.
                    tipo.setCodigo(i + 1);
                    tipo.setActivo(true);
                    // The base price stays null, so precioSugerido answers NINGUNO for these types
                    // until someone edits them.
                    repo.save(tipo);
                }
            });
        } catch (RuntimeException ex) {
            log.error("No se pudo crear el catalogo base del negocio {}", evento.tenantId(), ex);
        } finally {
            // Comparing with SIN_TENANT tells a thread that had no tenant apart from one that had.
            // The first is cleared rather than set back to the placeholder value.
            if (TenantContext.SIN_TENANT.equals(tenantPrevio)) TenantContext.clear();
            else TenantContext.set(tenantPrevio, usuarioPrevio);
        }
    }
}
