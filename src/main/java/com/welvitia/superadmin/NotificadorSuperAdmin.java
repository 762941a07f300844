/*
 * Listens for SuperAdminInvitado events and emails the invited person a plain-text and an HTML
 * version of the same invitation, both built from the event's name, link and hours of validity.
 */
package com.welvitia.superadmin;

import com.welvitia.common.correo.Correo;
import com.welvitia.common.correo.EnviadorCorreo;
import com.welvitia.common.correo.PlantillaCorreo;
import com.welvitia.common.correo.Remitente;

import java.util.List;

import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Correos derivados de los eventos de SuperAdmin: el servicio publica el evento y este arma el
 * correo para la persona invitada.
 */
@Component
public class NotificadorSuperAdmin {

    private final EnviadorCorreo enviador;

    public NotificadorSuperAdmin(EnviadorCorreo enviador) {
        this.enviador = enviador;
    }

    /**
     * Runs asynchronously after the publishing transaction commits, so no email goes out for a
     * rolled-back invitation; fallbackExecution also lets it run when the event is published
     * outside any transaction.
     */
    @Async
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    public void invitar(SuperAdminInvitado evento) {
        String titulo = "Te invitaron a administrar WelviTia";
        String texto = ("Hola %s:\n\nTe invitaron a ser SuperAdmin de WelviTia: podrás ver todos los negocios,\n"
                + "otorgar licencias y dar soporte. Para aceptar, abre este enlace (vence en %d horas\n"
                + "y solo sirve una vez) y define tu contraseña:\n\n%s\n\nWelviTia\n")
                        .formatted(evento.nombre(), evento.horasValidez(), evento.enlace());
        List<String> parrafos = List.of(
                "Hola " + evento.nombre() + ":",
                "Te invitaron a ser SuperAdmin de WelviTia: podrás ver todos los negocios, otorgar "
                        + "licencias y dar soporte.",
                "Para aceptar, pulsa el botón y define tu contraseña. El enlace vence en "
                        + evento.horasValidez() + " horas y solo sirve una vez.");
        // This uses the template overload without a footer line, unlike the other notices; the
        // link is both the button target and part of the text body.
        String html = PlantillaCorreo.html(titulo, parrafos,
                new PlantillaCorreo.Boton("Aceptar invitación", evento.enlace()));
        enviador.enviar(new Correo(evento.email(), Remitente.NOTIFICACIONES, titulo, texto, html));
    }
}
