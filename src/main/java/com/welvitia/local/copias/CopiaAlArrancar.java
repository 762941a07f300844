/*
 * Forwards Spring Boot's ApplicationReadyEvent to CopiaLocalService.alArrancar, only in the Local
 * edition.
 */
package com.welvitia.local.copias;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/** Avisa al servicio de copias cuando la aplicación ya está arriba. */
@Component
@ConditionalOnProperty(name = "welvitia.edicion", havingValue = "LOCAL")
public class CopiaAlArrancar {

    private final CopiaLocalService service;

    public CopiaAlArrancar(CopiaLocalService service) {
        this.service = service;
    }

    /**
     * ApplicationReadyEvent fires after the context is refreshed and the runners have completed,
     * so the service is called on a fully started application.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void alArrancar() {
        service.alArrancar();
    }
}
