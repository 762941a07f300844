/*
 * Mails the verification code of a new account, after the transaction that created it commits
 * and on another thread, as the other mail listeners do.
 */
package com.welvitia.security.verificacion;

import com.welvitia.common.correo.Correo;
import com.welvitia.common.correo.EnviadorCorreo;
import com.welvitia.common.correo.PlantillaCorreo;
import com.welvitia.common.correo.Remitente;

import java.util.List;

import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

/** Envía el código de verificación del correo. */
@Component
public class CorreoVerificacion {

  private final EnviadorCorreo enviador;

  public CorreoVerificacion(EnviadorCorreo enviador) {
    this.enviador = enviador;
  }

  @Async
  @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
  public void enviar(VerificacionCorreoSolicitada evento) {
    String asunto = "Tu código de WelviTia: " + evento.codigo();
    String parrafo = "Escribe este código en WelviTia para verificar tu correo. Vence en "
        + evento.minutosValidez() + " minutos.";
    String aviso = "Si no te registraste en WelviTia, ignora este correo.";
    String texto = """
        Hola %s:

        %s

        %s

        %s

        WelviTia
        """.formatted(evento.nombre(), parrafo, evento.codigo(), aviso);
    String html = PlantillaCorreo.html("Verifica tu correo",
        List.of("Hola " + evento.nombre() + ":", parrafo, evento.codigo(), aviso), null);
    enviador.enviar(new Correo(evento.email(), Remitente.NOTIFICACIONES, asunto, texto, html));
  }
}
