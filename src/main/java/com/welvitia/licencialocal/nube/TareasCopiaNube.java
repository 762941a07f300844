/*
 * Deletes finished cloud copies once a day by handing the current instant to the shared service.
 * Any runtime failure becomes a warning, so the scheduler still fires on later days. The bean
 * exists when the edition property is NUBE or absent.
 */
package com.welvitia.licencialocal.nube;

import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Limpieza diaria de las copias en la nube: a las 4:10 (hora de Bogotá) borra
 * las que ya terminaron. Solo corre en la edición en la nube.
 */
@Component
@ConditionalOnProperty(name = "welvitia.edicion", havingValue = "NUBE", matchIfMissing = true)
public class TareasCopiaNube {

    private static final Logger log = LoggerFactory.getLogger(TareasCopiaNube.class);

    private final CopiaNubeService service;

    public TareasCopiaNube(CopiaNubeService service) {
        this.service = service;
    }

    /**
     * The cron fields are second, minute and hour, so this fires once daily at 04:10:00 in the
     * given zone.
     */
    @Scheduled(cron = "0 10 4 * * *", zone = "America/Bogota")
    public void diaria() {
        try {
            service.borrarTerminadas(Instant.now());
        } catch (RuntimeException e) {
            // Best-effort: un fallo solo queda en el log.
            log.warn("No se pudieron borrar las copias en la nube terminadas: {}", e.getMessage());
        }
    }
}
