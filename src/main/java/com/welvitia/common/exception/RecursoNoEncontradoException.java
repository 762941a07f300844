/*
 * The requested record does not exist for this caller; answered 404.
 */
package com.welvitia.common.exception;

import org.springframework.http.HttpStatus;

/** Recurso no encontrado (404). */
public class RecursoNoEncontradoException extends ErrorApi {

    public RecursoNoEncontradoException(CodigoError codigo, String mensaje) {
        super(codigo, mensaje);
    }

    @Override
    public HttpStatus estado() {
        return HttpStatus.NOT_FOUND;
    }
}
