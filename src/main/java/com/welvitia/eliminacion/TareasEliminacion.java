/*
 * Triggers the three exit steps daily from one scheduler method, passing all of them the same
 * instant so their time windows line up.
 */
package com.welvitia.eliminacion;

import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Tarea diaria de la salida de negocios: a las 03:00 de Bogotá corre los tres pasos de
 * {@link EliminacionService}. Solo existe con {@code welvitia.edicion=NUBE} o sin esa
 * propiedad.
 */
@Component
@ConditionalOnProperty(name = "welvitia.edicion", havingValue = "NUBE", matchIfMissing = true)
public class TareasEliminacion {

    private static final Logger log = LoggerFactory.getLogger(TareasEliminacion.class);

    private final EliminacionService service;

    public TareasEliminacion(EliminacionService service) {
        this.service = service;
    }

    @Scheduled(cron = "0 0 3 * * *", zone = "America/Bogota")
    public void diaria() {
        // One instant for all three calls keeps the boundaries consistent: a business exactly
        // twelve months past vence is scheduled, not warned, however long the calls take.
        Instant ahora = Instant.now();
        // Each step commits before the next starts. An exception in one step skips the steps after
        // it but leaves the earlier commits in place.
        int avisados = service.avisarAbandono(ahora);
        int programados = service.programarAbandono(ahora);
        int borrados = service.borrarVencidos(ahora);
        // Days with nothing to do produce no log line.
        if (avisados + programados + borrados > 0) {
            log.info("Salida de negocios: {} aviso(s) de abandono, {} eliminación(es) por abandono,"
                    + " {} borrado(s)", avisados, programados, borrados);
        }
    }
}
