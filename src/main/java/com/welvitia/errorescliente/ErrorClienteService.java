/*
 * Turns a browser error report into one warning log line after charging the account against a rate
 * limiter. Every text field is first collapsed to a single line. An optional detail block is
 * appended below that line, with each of its lines indented.
 */
package com.welvitia.errorescliente;

import com.welvitia.common.exception.DemasiadasSolicitudesException;
import com.welvitia.errorescliente.dto.ErrorClienteDtos;
import com.welvitia.security.filtro.LimitadorSolicitudes;

import java.time.Duration;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Deja rastro de los errores ocurridos en el navegador de los clientes: una línea de log
 * con el mensaje, la ruta, el correlation id, la cuenta y el negocio.
 *
 * Sin persistencia: los logs se leen a mano.
 */
@Service
public class ErrorClienteService {

    private static final Logger log = LoggerFactory.getLogger(ErrorClienteService.class);

    static final int MAXIMO_POR_MINUTO = 20;
    private static final Duration MINUTO = Duration.ofMinutes(1);

    private static final String LINEA =
            "Error en el navegador: {} | ruta={} | correlationId={} | cuenta={} | negocio={}";
    private static final String SANGRIA = "    ";

    private final LimitadorSolicitudes limitador;

    public ErrorClienteService(LimitadorSolicitudes limitador) {
        this.limitador = limitador;
    }

    public void reportar(UUID cuentaId, UUID tenantId, ErrorClienteDtos.ReportarErrorRequest req) {
        // Charges this call against the limit stored under the account's key, at 20 per minute. A
        // positive result is taken as the wait before retrying and is handed to the exception, so
        // nothing is logged.
        long esperar = limitador.consumir("errores-cliente:" + cuentaId, MAXIMO_POR_MINUTO, MINUTO);
        if (esperar > 0) {
            throw new DemasiadasSolicitudesException(esperar);
        }
        String mensaje = unaLinea(req.mensaje());
        String ruta = unaLinea(req.ruta());
        String correlationId = unaLinea(req.correlationId());
        // tenantId is the only id that may be missing here. A missing tenant is logged as a dash,
        // the same as empty text fields.
        String negocio = tenantId == null ? "-" : tenantId.toString();
        if (req.detalle() != null && !req.detalle().isBlank()) {
            // El detalle va sangrado en las líneas siguientes a la línea principal.
            log.warn(LINEA + "\n{}", mensaje, ruta, correlationId, cuentaId, negocio, sangrado(req.detalle()));
        } else {
            // This is the same line without the extra newline and placeholder. It is used when
            // detalle is null, empty or only whitespace.
            log.warn(LINEA, mensaje, ruta, correlationId, cuentaId, negocio);
        }
    }

    /**
     * Cada argumento de la línea va en una sola línea: un mensaje con saltos de línea
     * falsificaría líneas completas en el log.
     */
    private static String unaLinea(String texto) {
        // Null, empty and whitespace-only values all become a dash, so the log line always keeps
        // its five fields.
        if (texto == null || texto.isBlank()) return "-";
        // Each run of control characters becomes a single space, so "a\r\nb" gives "a b". Strip
        // then drops any space left at either end.
        return texto.replaceAll("\\p{Cntrl}+", " ").strip();
    }

    private static String sangrado(String detalle) {
        // lines() splits on \n, \r or \r\n, so each detail line lands on its own indented line. A
        // control character left inside a line, such as a tab, is replaced one for one by a space.
        return detalle.strip().lines()
                .map(linea -> SANGRIA + linea.replaceAll("\\p{Cntrl}", " "))
                .collect(Collectors.joining("\n"));
    }
}
