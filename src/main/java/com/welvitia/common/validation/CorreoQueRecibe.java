/*
 * Defines the constraint that an e-mail address can receive mail, with its validator, which asks
 * DominiosCorreo (reserved test domains, then DNS when enabled). Null is valid.
 */
package com.welvitia.common.validation;

import jakarta.validation.Constraint;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.welvitia.common.correo.DominiosCorreo;

/** Correo cuyo dominio recibe correo. Null es válido. */
@Documented
@Constraint(validatedBy = CorreoQueRecibe.Validador.class)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.RECORD_COMPONENT})
@Retention(RetentionPolicy.RUNTIME)
public @interface CorreoQueRecibe {

    String message() default "Ese correo no puede recibir mensajes; revisa el dominio";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    class Validador implements ConstraintValidator<CorreoQueRecibe, String> {

        private final DominiosCorreo dominios;

        public Validador(DominiosCorreo dominios) {
            this.dominios = dominios;
        }

        @Override
        public boolean isValid(String valor, ConstraintValidatorContext contexto) {
            return valor == null || dominios.recibeCorreo(valor.trim());
        }
    }
}
