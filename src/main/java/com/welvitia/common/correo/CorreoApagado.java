/*
 * Becomes the EnviadorCorreo bean only when welvitia.edicion is exactly LOCAL. It drops every
 * message and only logs its subject at debug level.
 */
package com.welvitia.common.correo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * WelviTia Local no envía correos: en esa edición este enviador solo registra el asunto del correo
 * omitido.
 */
@Component
@ConditionalOnProperty(name = "welvitia.edicion", havingValue = "LOCAL")
class CorreoApagado implements EnviadorCorreo {

    private static final Logger log = LoggerFactory.getLogger(CorreoApagado.class);

    @Override
    public void enviar(Correo correo) {
        // Only the subject reaches the log, never the recipient or the bodies, and a null correo
        // throws NullPointerException.
        log.debug("WelviTia Local no envía correos: se omitió \"{}\"", correo.asunto());
    }
}
