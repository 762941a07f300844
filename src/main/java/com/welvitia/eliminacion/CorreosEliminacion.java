/*
 * Turns the two deletion events into one email per administrator: a notice that a business has
 * been scheduled for deletion (by its owner or for lack of a plan) and an earlier warning that
 * deletion for abandonment is coming. Each listener builds the subject and shared paragraphs once.
 * It then loops over the event's administrators, adds a personal greeting, and hands each message
 * to enviar, which renders plain text and HTML for the sender. Dates are shown as day/month/year
 * in the application's time zone.
 */
package com.welvitia.eliminacion;

import com.welvitia.common.correo.Correo;
import com.welvitia.common.correo.EnviadorCorreo;
import com.welvitia.common.correo.PlantillaCorreo;
import com.welvitia.common.correo.Remitente;
import com.welvitia.common.tiempo.Fechas;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Correos que avisan que un negocio se eliminará: los dos de salida (al programarse el
 * borrado) y el previo por abandono (30 días antes de que un negocio sin plan se
 * elimine). Se envían después de confirmarse la transacción, en segundo plano.
 */
@Component
public class CorreosEliminacion {

    static final String CONTACTO = "contacto@welvitia.example";
    /**
     * This is the same pattern the service uses in its activity log, so the date in the mail
     * matches the recorded one.
     */
    private static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final String CONSERVA = "Solo se conservan los datos de facturación (nombre"
            + " del negocio, NIT, tu nombre y correo, fechas e historial de licencias).";

    private final EnviadorCorreo enviador;

    public CorreosEliminacion(EnviadorCorreo enviador) {
        this.enviador = enviador;
    }

    /**
     * Se programó la eliminación (por el dueño o por abandono): nadie puede entrar, y
     * puede recuperarse hasta {@code seBorraEl}.
     */
    public record EliminacionProgramada(String negocio, List<EliminacionRepository.Admin> admins,
                                        Instant seBorraEl, boolean porAbandono) {
    }

    /** Aviso de abandono: un negocio sin plan se eliminará si no se activa uno. */
    public record AvisoAbandono(String negocio, List<EliminacionRepository.Admin> admins,
                                Instant seElimina) {
    }

    /**
     * The listener runs on another thread and only after the publishing transaction commits, so a
     * rolled-back request sends nothing and a failing mail server never delays or undoes the
     * deletion. fallbackExecution lets it still run when the event is published with no
     * transaction open.
     */
    @Async
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    public void eliminacion(EliminacionProgramada e) {
        String fecha = fecha(e.seBorraEl());
        // The subject and opening paragraph depend on who scheduled the deletion: porAbandono true
        // means the daily abandonment run did it, false means the owner asked.
        String titulo = e.porAbandono()
                ? e.negocio() + " se eliminó por falta de uso"
                : "Eliminaste " + e.negocio() + " de WelviTia";
        String motivo = e.porAbandono()
                ? "Tu negocio " + e.negocio() + " llevaba 12 meses sin un plan activo, así que lo"
                + " eliminamos. Desde ahora nadie de tu equipo puede entrar."
                : "Pediste eliminar " + e.negocio() + ". Desde ahora nadie de tu equipo puede"
                + " entrar.";
        // The retention paragraph and the recovery paragraph name the same date, the moment the
        // data is erased for good.
        String conserva = "Conservaremos su información hasta el " + fecha + "; después se"
                + " borrará para siempre. " + CONSERVA;
        String recuperar = "Si fue un error o cambias de opinión, inicia sesión en WelviTia con tu"
                + " cuenta de administrador antes del " + fecha + " y podrás recuperarlo tal como"
                + " estaba. Si necesitas ayuda, escríbenos a " + CONTACTO + ".";
        // An empty admins list sends no mail; each administrator gets a separate message.
        for (var a : e.admins()) {
            enviar(a, titulo, List.of("Hola " + a.nombre() + ":", motivo, conserva, recuperar));
        }
    }

    /**
     * This also delivers asynchronously after commit. The warning run publishes the event and
     * marks the business as warned in one transaction, so mail goes out only if that mark is
     * saved.
     */
    @Async
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    public void avisoAbandono(AvisoAbandono e) {
        String fecha = fecha(e.seElimina());
        String titulo = e.negocio() + " se eliminará el " + fecha;
        var parrafos = List.of(
                "Tu negocio " + e.negocio() + " lleva casi un año sin un plan activo. Si no"
                        + " adquieres un plan antes del " + fecha + ", lo eliminaremos.",
                "Para conservarlo, escríbenos a " + CONTACTO + " o responde este correo y te"
                        + " ayudamos a activar tu plan.",
                "Si tuviste un plan, puedes entrar y exportar tu información desde Mi negocio"
                        + " antes de esa fecha.");
        for (var a : e.admins()) {
            // List.of is immutable, so each recipient gets a fresh mutable list with the greeting
            // first and the shared paragraphs appended after it.
            var conSaludo = new ArrayList<>(List.of("Hola " + a.nombre() + ":"));
            conSaludo.addAll(parrafos);
            enviar(a, titulo, conSaludo);
        }
    }

    private void enviar(EliminacionRepository.Admin a, String titulo, List<String> parrafos) {
        // The plain-text body is the paragraphs separated by blank lines, followed by a closing
        // signature. The HTML version uses the same subject and paragraphs.
        String texto = String.join("\n\n", parrafos) + "\n\nWelviTia\n";
        String html = PlantillaCorreo.html(titulo, parrafos, null,
                "Recibes este correo porque administras un negocio en WelviTia.");
        enviador.enviar(new Correo(a.email(), Remitente.NOTIFICACIONES, titulo, texto, html));
    }

    /**
     * The instant is shifted into the application zone before formatting, so a deadline falling
     * just after midnight UTC shows the local calendar day, not the UTC one.
     */
    private static String fecha(Instant instante) {
        return FECHA.format(instante.atZone(Fechas.ZONA));
    }
}
