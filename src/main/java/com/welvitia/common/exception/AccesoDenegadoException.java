/*
 * The caller is known but may not do this; answered 403.
 */
package com.welvitia.common.exception;

import org.springframework.http.HttpStatus;

/** Acceso denegado (403). */
public class AccesoDenegadoException extends ErrorApi {

    public AccesoDenegadoException(CodigoError codigo, String mensaje) {
        super(codigo, mensaje);
    }

    @Override
    public HttpStatus estado() {
        return HttpStatus.FORBIDDEN;
    }
}
