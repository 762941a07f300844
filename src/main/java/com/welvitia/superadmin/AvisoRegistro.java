/*
 * Reacts to a verified-account event, after the publishing transaction commits and on another
 * thread, by announcing the new registration to SuperAdmins through two independent channels. One
 * is an in-app notification. The other is an email to the single principal account, which
 * configuration can turn off. Both channels share one relative route that filters the business
 * list by the registrant's email, and the email turns it into an absolute link by prefixing the
 * frontend URL. Because each channel has its own try block, a failed notification still lets the
 * email go out.
 */
package com.welvitia.superadmin;

import com.welvitia.common.correo.Correo;
import com.welvitia.common.correo.EnviadorCorreo;
import com.welvitia.common.correo.PlantillaCorreo;
import com.welvitia.common.correo.Remitente;
import com.welvitia.notificaciones.Notificador;
import com.welvitia.notificaciones.dto.NotificacionDtos;
import com.welvitia.security.cuenta.CuentaVerificada;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Aviso de registro de un negocio nuevo.
 *
 * <p>El correo SOLO llega a la cuenta del SuperAdmin principal
 * ({@code welvitia.superadmin.principal}): no a todos los SuperAdmins, y no al negocio recien
 * registrado. La notificacion interna va a todos los SuperAdmins.
 */
@Component
class AvisoRegistro {

    private static final Logger log = LoggerFactory.getLogger(AvisoRegistro.class);

    private final Notificador notificador;
    private final EnviadorCorreo enviador;
    private final SuperAdminProperties props;
    private final String urlFrontend;
    /**
     * Read from welvitia.superadmin.correo-registro, defaulting to true when the property is
     * absent; false skips only the email, never the notification.
     */
    private final boolean conCorreo;

    AvisoRegistro(
            Notificador notificador,
            EnviadorCorreo enviador,
            SuperAdminProperties props,
            @Value("${welvitia.recuperacion.url-frontend}") String urlFrontend,
            @Value("${welvitia.superadmin.correo-registro:true}") boolean conCorreo) {
        this.notificador = notificador;
        this.enviador = enviador;
        this.props = props;
        this.urlFrontend = urlFrontend;
        this.conCorreo = conCorreo;
    }

    // Los fallos de la notificación o del correo se registran sin propagarse.
    @Async
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    public void alCompletarRegistro(CuentaVerificada evento) {
        // The email is URL-encoded as UTF-8 so characters such as '@' or '+' survive as a query
        // value; for instance '+' becomes %2B instead of being read back as a space.
        String ruta = "/super-admin/negocios?buscar="
                + URLEncoder.encode(evento.email(), StandardCharsets.UTF_8);

        try {
            notificador.aSuperAdmins(
                    NotificacionDtos.TipoNotificacion.REGISTRO,
                    NotificacionDtos.TonoNotificacion.EXITO,
                    "Nuevo negocio registrado por %s (%s).".formatted(evento.nombre(), evento.email()),
                    ruta);
        } catch (RuntimeException e) {
            log.error("No se pudo avisar al SuperAdmin del registro de {}", evento.email(), e);
        }

        if (!conCorreo) {
            return;
        }
        try {
            // The link is urlFrontend followed by the same route the notification uses, so both
            // lead to the same filtered list.
            enviador.enviar(correo(evento, urlFrontend + ruta));
        } catch (RuntimeException e) {
            log.error("No se pudo enviar el correo del registro de {}", evento.email(), e);
        }
    }

    private Correo correo(CuentaVerificada evento, String enlace) {
        String asunto = "Nuevo registro en WelviTia: " + evento.nombre();
        String detalle = "%s (%s) acaba de registrar su negocio en WelviTia."
                .formatted(evento.nombre(), evento.email());
        String texto = "%s\n\nMíralo en el SuperAdmin: %s\n\nWelviTia\n".formatted(detalle, enlace);
        String html = PlantillaCorreo.html(
                "Nuevo registro",
                List.of(detalle),
                new PlantillaCorreo.Boton("Ver el negocio", enlace),
                "Recibes este correo porque eres el SuperAdmin principal de WelviTia.");
        // The recipient is always the configured principal address with surrounding whitespace
        // trimmed; the registrant's own address appears only in the body.
        return new Correo(props.principal().trim(), Remitente.NOTIFICACIONES, asunto, texto, html);
    }
}
