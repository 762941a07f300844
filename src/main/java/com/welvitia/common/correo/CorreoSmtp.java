/*
 * The NUBE edition's sender: each Correo goes out over SMTP (spring.mail.*) with its plain-text and
 * HTML bodies, from the address the settings give to the sender identity.
 */
package com.welvitia.common.correo;

import jakarta.mail.MessagingException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.mail.MailSendException;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Component;

import java.io.UnsupportedEncodingException;

/** Envía los correos por SMTP. */
@Component
@ConditionalOnProperty(name = "welvitia.edicion", havingValue = "NUBE", matchIfMissing = true)
class CorreoSmtp implements EnviadorCorreo {

    private final JavaMailSender mail;
    /**
     * The From address, taken from welvitia.correo.remitente; nombre is the display name shown
     * beside it.
     */
    private final String direccion;
    private final String nombre;

    CorreoSmtp(JavaMailSender mail,
               @Value("${welvitia.correo.remitente}") String direccion,
               @Value("${welvitia.correo.nombre-remitente}") String nombre) {
        this.mail = mail;
        this.direccion = direccion;
        this.nombre = nombre;
    }

    @Override
    public void enviar(Correo correo) {
        var mensaje = mail.createMimeMessage();
        try {
            // Multipart mode (true) is needed for setText with both a plain and an HTML body,
            // which go out as alternatives of one message; UTF-8 keeps accented subjects and
            // bodies intact.
            var helper = new MimeMessageHelper(mensaje, true, "UTF-8");
            // Passing a display name can throw UnsupportedEncodingException, one of the two
            // checked exceptions caught below.
            helper.setFrom(direccion, nombre);
            helper.setTo(correo.para());
            helper.setSubject(correo.asunto());
            helper.setText(correo.texto(), correo.html());
        } catch (MessagingException | UnsupportedEncodingException e) {
            // Failures while building are rethrown as Spring's unchecked MailSendException with
            // the subject for context; mail.send below sits outside the try, so its own
            // MailException reaches the caller unchanged.
            throw new MailSendException("No se pudo armar el correo: " + correo.asunto(), e);
        }
        mail.send(mensaje);
    }
}
