/*
 * Too many requests in a window; answered 429 with the seconds to wait in Retry-After.
 */
package com.welvitia.common.exception;

import org.springframework.http.HttpStatus;

/** Demasiadas solicitudes (429), con los segundos sugeridos para reintentar. */
public class DemasiadasSolicitudesException extends ErrorApi {

    private final long segundos;

    public DemasiadasSolicitudesException(long segundos) {
        this(CodigoError.DEMASIADAS_SOLICITUDES,
                "Demasiadas solicitudes. Espera un momento e inténtalo de nuevo.", segundos);
    }

    public DemasiadasSolicitudesException(CodigoError codigo, String mensaje, long segundos) {
        super(codigo, mensaje);
        this.segundos = segundos;
    }

    public long getSegundos() {
        return segundos;
    }

    @Override
    public HttpStatus estado() {
        return HttpStatus.TOO_MANY_REQUESTS;
    }
}
