/*
 * The common parent of the API's errors: a code and a message for the reader. Each subclass fixes
 * the HTTP status that ManejadorErrores answers with.
 */
package com.welvitia.common.exception;

import org.springframework.http.HttpStatus;

/** Error de la API con su código y el estado HTTP que le corresponde. */
public abstract class ErrorApi extends RuntimeException {

    private final CodigoError codigo;

    protected ErrorApi(CodigoError codigo, String mensaje) {
        super(mensaje);
        this.codigo = codigo;
    }

    public CodigoError getCodigo() {
        return codigo;
    }

    public abstract HttpStatus estado();
}
