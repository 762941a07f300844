/*
 * A daily job at 03:30 Bogota time asks NotificacionService.borrarViejas to purge notifications
 * past the retention window, using the current instant as the reference.
 */
package com.welvitia.notificaciones;

import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * El historial de notificaciones se conserva 90 días: pasados, se borra.
 */
@Component
public class TareasNotificaciones {

  private static final Logger log = LoggerFactory.getLogger(TareasNotificaciones.class);

  private final NotificacionService service;

  public TareasNotificaciones(NotificacionService service) {
    this.service = service;
  }

  /** Borra lo que tenga más de 90 días. Corre una vez al día. */
  @Scheduled(cron = "0 30 3 * * *", zone = "America/Bogota")
  public void diaria() {
    int borradas = service.borrarViejas(Instant.now());
    // A run that deletes nothing writes no log line.
    if (borradas > 0) {
      log.info("Historial de notificaciones: {} con más de 90 días borradas", borradas);
    }
  }
}
