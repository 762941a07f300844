/*
 * The caller is not signed in or the credential is not valid; answered 401.
 */
package com.welvitia.common.exception;

import org.springframework.http.HttpStatus;

/** Sin sesión válida (401). */
public class NoAutenticadoException extends ErrorApi {

    public NoAutenticadoException(CodigoError codigo, String mensaje) {
        super(codigo, mensaje);
    }

    @Override
    public HttpStatus estado() {
        return HttpStatus.UNAUTHORIZED;
    }
}
