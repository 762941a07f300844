/*
 * Turns three employee events into emails, each with a plain-text and an HTML body, and hands them
 * to EnviadorCorreo. The listeners run only after the publishing transaction commits, so a
 * rolled-back invitation or change never sends mail. fallbackExecution also processes events
 * published outside any transaction. @Async runs each send on another thread, so a slow or failing
 * mail server neither delays nor breaks the request that raised the event.
 */
package com.welvitia.empleados;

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
 * Manda por correo las invitaciones al equipo y los avisos de que se desactivó o cambió el acceso de alguien.
 */
@Component
public class NotificadorEmpleado {

    private final EnviadorCorreo enviador;

    public NotificadorEmpleado(EnviadorCorreo enviador) {
        this.enviador = enviador;
    }

    /** La invitación al equipo, con el enlace para aceptarla. */
    @Async
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    public void invitar(EmpleadoInvitado evento) {
        // The title is reused as the HTML heading and, with a suffix, as the subject.
        String titulo = "Te invitaron a " + evento.negocio();
        String asunto = titulo + " en WelviTia";

        // The plain-text body names the business and shows the raw link, because there is no
        // button.
        String texto = """
                Hola %s:

                Te invitaron a unirte al equipo de %s en WelviTia. Para aceptar la invitación,
                abre este enlace (vence en %d horas y solo sirve una vez):

                %s

                Si es tu primera vez, al aceptar defines tu contraseña; si ya tienes una cuenta,
                entras con la de siempre (contraseña o Google).

                WelviTia
                """.formatted(evento.nombre(), evento.negocio(), evento.horasValidez(), evento.enlace());

        // The HTML paragraphs omit the business name, which already appears in the heading. The
        // link goes in the button instead.
        List<String> parrafos = List.of(
                "Hola " + evento.nombre() + ":",
                "Te invitaron a unirte a este equipo en WelviTia. Para aceptar, pulsa el botón. Este enlace "
                        + "vence en " + evento.horasValidez() + " horas y solo sirve una vez.",
                "Si es tu primera vez, al aceptar defines tu contraseña; si ya tienes una cuenta, entras con "
                        + "la de siempre (contraseña o Google).");
        String html = PlantillaCorreo.html(titulo, parrafos,
                new PlantillaCorreo.Boton("Aceptar invitación", evento.enlace()));

        // Always sent from the notifications sender to the invited address carried by the event.
        enviador.enviar(new Correo(evento.email(), Remitente.NOTIFICACIONES, asunto, texto, html));
    }

    /** "Tu acceso a {negocio} fue desactivado". */
    @Async
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    public void desactivado(AccesoDesactivado evento) {
        String titulo = "Tu acceso a " + evento.negocio() + " fue desactivado";
        String asunto = titulo + " en WelviTia";
        String parrafo1 = "Un administrador de " + evento.negocio() + " desactivó tu acceso. Ya no puedes "
                + "entrar a ese negocio en WelviTia.";
        String parrafo2 = "Si crees que es un error, habla con el administrador: puede volver a activarlo "
                + "cuando quiera, y tu historial se conserva.";

        String texto = """
                Hola %s:

                %s

                %s

                WelviTia
                """.formatted(evento.nombre(), parrafo1, parrafo2);
        // No button is passed, because the person can no longer enter that business.
        String html = PlantillaCorreo.html(titulo, List.of("Hola " + evento.nombre() + ":", parrafo1, parrafo2), null);

        enviador.enviar(new Correo(evento.email(), Remitente.NOTIFICACIONES, asunto, texto, html));
    }

    /** El resumen del cambio y lo que puede hacer ahora. */
    @Async
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    public void permisosCambiados(PermisosCambiados evento) {
        String titulo = "Tus permisos en " + evento.negocio() + " cambiaron";
        String asunto = titulo + " (WelviTia)";

        // An admin gets the full-access line and the permissions list is ignored. A non-admin with
        // an empty list gets the read-only line. A non-admin with ["ventas", "caja"] gets "Ahora
        // puedes: ventas, caja."
        String ahora = evento.esAdmin()
                ? "Eres administrador: puedes hacer todo en el negocio."
                : evento.permisos().isEmpty()
                        ? "Ahora no tienes permisos para crear ni cambiar nada; puedes consultar."
                        : "Ahora puedes: " + String.join(", ", evento.permisos()) + ".";

        // The resumen line comes ready-made from the event and is inserted as given.
        String texto = """
                Hola %s:

                %s

                %s

                Entra a WelviTia: %s

                WelviTia
                """.formatted(evento.nombre(), evento.resumen(), ahora, evento.enlace());

        // The button points to the same link that the plain-text body prints.
        String html = PlantillaCorreo.html(titulo, List.of("Hola " + evento.nombre() + ":", evento.resumen(), ahora),
                new PlantillaCorreo.Boton("Abrir WelviTia", evento.enlace()));

        enviador.enviar(new Correo(evento.email(), Remitente.NOTIFICACIONES, asunto, texto, html));
    }
}
