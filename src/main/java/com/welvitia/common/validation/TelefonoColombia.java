/*
 * Defines the Colombian phone constraint with its validator: a mobile (3 and nine digits) or a
 * landline with its area code (60, 1-8, and seven digits). Null and blank are valid.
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
import java.util.regex.Pattern;

/** Teléfono de Colombia: celular de 10 dígitos o fijo con indicativo. Vacío es válido. */
@Documented
@Constraint(validatedBy = TelefonoColombia.Validador.class)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.RECORD_COMPONENT})
@Retention(RetentionPolicy.RUNTIME)
public @interface TelefonoColombia {

    String message() default "El teléfono debe ser un celular de 10 dígitos (3xx) o un fijo con "
            + "indicativo (60x)";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    class Validador implements ConstraintValidator<TelefonoColombia, String> {

        private static final Pattern FORMATO = Pattern.compile("^(3\\d{9}|60[1-8]\\d{7})$");

        @Override
        public boolean isValid(String valor, ConstraintValidatorContext contexto) {
            return valor == null || valor.isBlank() || FORMATO.matcher(valor.trim()).matches();
        }
    }
}
