/*
 * Defines the whole-number constraint for decimal values, with its validator. Null is valid.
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
import java.math.BigDecimal;

/** Número entero en un campo decimal. Null es válido. */
@Documented
@Constraint(validatedBy = Entero.Validador.class)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.RECORD_COMPONENT})
@Retention(RetentionPolicy.RUNTIME)
public @interface Entero {

    String message() default "Debe ser un número entero";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    class Validador implements ConstraintValidator<Entero, BigDecimal> {

        @Override
        public boolean isValid(BigDecimal valor, ConstraintValidatorContext contexto) {
            // stripTrailingZeros drops zeros after the point before the scale is read: 5.00
            // becomes 5 (scale 0, valid), 5.50 becomes 5.5 (scale 1, rejected), and 100 becomes
            // 1E+2 with scale -2, which is why the test is <= 0 and not == 0.
            return valor == null || valor.stripTrailingZeros().scale() <= 0;
        }
    }
}
