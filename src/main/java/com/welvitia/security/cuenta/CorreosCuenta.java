/*
 * Turns three account events into emails, each with a plain-text and an HTML body: the password
 * link (restore or create), the notice that the account was locked after failed sign-ins, and the
 * notice that the password changed. They run after the publishing transaction commits (or at once
 * when there is none) and on another thread, so a slow mail server never delays the request.
 * NUBE only: the LOCAL edition sends no mail.
 */
package com.welvitia.security.cuenta;

import com.welvitia.common.correo.Correo;
import com.welvitia.common.correo.EnviadorCorreo;
import com.welvitia.common.correo.PlantillaCorreo;
import com.welvitia.common.correo.Remitente;
import com.welvitia.security.recuperacion.RecuperacionSolicitada;

import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

/** Correos de la cuenta: enlace de contraseña, bloqueo y contraseña cambiada. */
@Component
@ConditionalOnProperty(name = "welvitia.edicion", havingValue = "NUBE", matchIfMissing = true)
public class CorreosCuenta {

    private static final String NO_FUISTE = "Si no fuiste tú, cambia tu contraseña cuanto antes desde "
            + "«¿Olvidaste tu contraseña?» y cierra las sesiones que no reconozcas.";

    private final EnviadorCorreo enviador;

    public CorreosCuenta(EnviadorCorreo enviador) {
        this.enviador = enviador;
    }

    /** El enlace para restablecer (o crear) la contraseña. */
    @Async
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    public void recuperacion(RecuperacionSolicitada evento) {
        String titulo = evento.crear() ? "Crea tu contraseña de WelviTia" : "Restablece tu contraseña de WelviTia";
        String accion = evento.crear()
                ? "Pediste crear una contraseña para entrar a WelviTia también con tu correo."
                : "Pediste restablecer la contraseña de tu cuenta de WelviTia.";
        String vence = "El enlace vence en " + evento.minutosValidez() + " minutos y solo sirve una vez. "
                + "Si no lo pediste, ignora este correo: tu contraseña no cambia.";
        String texto = """
                Hola %s:

                %s Abre este enlace para hacerlo:

                %s

                %s

                WelviTia
                """.formatted(evento.nombre(), accion, evento.enlace(), vence);
        String html = PlantillaCorreo.html(titulo, List.of("Hola " + evento.nombre() + ":", accion, vence),
                new PlantillaCorreo.Boton(evento.crear() ? "Crear contraseña" : "Restablecer contraseña",
                        evento.enlace()));
        enviador.enviar(new Correo(evento.email(), Remitente.NOTIFICACIONES, titulo, texto, html));
    }

    /** "Bloqueamos tu cuenta por unos minutos" tras varios intentos fallidos. */
    @Async
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    public void bloqueada(CuentaBloqueada evento) {
        String titulo = "Bloqueamos tu cuenta de WelviTia por " + evento.minutos() + " minutos";
        String parrafo = "Hubo varios intentos fallidos de entrar a tu cuenta, así que la bloqueamos "
                + evento.minutos() + " minutos. Pasado ese tiempo puedes volver a entrar.";
        String texto = """
                Hola %s:

                %s

                %s

                WelviTia
                """.formatted(evento.nombre(), parrafo, NO_FUISTE);
        String html = PlantillaCorreo.html(titulo, List.of("Hola " + evento.nombre() + ":", parrafo, NO_FUISTE), null);
        enviador.enviar(new Correo(evento.email(), Remitente.NOTIFICACIONES, titulo, texto, html));
    }

    /** Aviso de que la contraseña de la cuenta se cambió, restableció o creó. */
    @Async
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    public void contrasenaCambiada(ContrasenaCambiada evento) {
        String titulo = switch (evento.motivo()) {
            case CAMBIADA -> "Cambiaste tu contraseña de WelviTia";
            case RESTABLECIDA -> "Restableciste tu contraseña de WelviTia";
            case CREADA -> "Creaste tu contraseña de WelviTia";
        };
        String parrafo = evento.motivo() == ContrasenaCambiada.Motivo.CREADA
                ? "Tu cuenta ya tiene contraseña: desde ahora puedes entrar con tu correo y contraseña, "
                        + "además de Google."
                : "La contraseña de tu cuenta cambió y cerramos tus otras sesiones.";
        String texto = """
                Hola %s:

                %s

                %s

                WelviTia
                """.formatted(evento.nombre(), parrafo, NO_FUISTE);
        String html = PlantillaCorreo.html(titulo, List.of("Hola " + evento.nombre() + ":", parrafo, NO_FUISTE), null);
        enviador.enviar(new Correo(evento.email(), Remitente.NOTIFICACIONES, titulo, texto, html));
    }
}
