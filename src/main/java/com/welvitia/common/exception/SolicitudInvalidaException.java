/*
 * A request the server will not process as sent; answered 400.
 */
package com.welvitia.common.exception;

import org.springframework.http.HttpStatus;

/** Solicitud mal formada (400). */
public class SolicitudInvalidaException extends ErrorApi {

    public SolicitudInvalidaException(CodigoError codigo, String mensaje) {
        super(codigo, mensaje);
    }

    @Override
    public HttpStatus estado() {
        return HttpStatus.BAD_REQUEST;
    }
}
