/*
 * The request clashes with the current state of a record; answered 409.
 */
package com.welvitia.common.exception;

import org.springframework.http.HttpStatus;

/** Conflicto con el estado actual (409). */
public class ConflictoException extends ErrorApi {

    public ConflictoException(CodigoError codigo, String mensaje) {
        super(codigo, mensaje);
    }

    @Override
    public HttpStatus estado() {
        return HttpStatus.CONFLICT;
    }
}
