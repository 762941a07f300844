/*
 * A well-formed request that a business rule refuses; answered 422.
 */
package com.welvitia.common.exception;

import org.springframework.http.HttpStatus;

/** Regla de negocio incumplida (422). */
public class ReglaNegocioException extends ErrorApi {

    public ReglaNegocioException(CodigoError codigo, String mensaje) {
        super(codigo, mensaje);
    }

    @Override
    public HttpStatus estado() {
        return HttpStatus.UNPROCESSABLE_CONTENT;
    }
}
