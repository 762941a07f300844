/*
 * Defines the constraint for amounts in Colombian pesos, with its validator: what fits the
 * numeric(12,2) columns, at most ten whole digits and two decimals. Null is valid.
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

/** Monto en pesos: hasta 10 dígitos enteros y 2 decimales. Null es válido. */
@Documented
@Constraint(validatedBy = MontoCop.Validador.class)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.RECORD_COMPONENT})
@Retention(RetentionPolicy.RUNTIME)
public @interface MontoCop {

    String message() default "El monto admite hasta 10 dígitos enteros y 2 decimales";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    class Validador implements ConstraintValidator<MontoCop, BigDecimal> {

        @Override
        public boolean isValid(BigDecimal valor, ConstraintValidatorContext contexto) {
            if (valor == null) {
                return true;
            }
            BigDecimal limpio = valor.stripTrailingZeros();
            int decimales = Math.max(0, limpio.scale());
            return decimales <= 2 && limpio.precision() - limpio.scale() <= 10;
        }
    }
}
