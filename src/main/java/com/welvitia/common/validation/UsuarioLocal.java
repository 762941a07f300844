/*
 * Defines a Bean Validation constraint for user names together with its validator. The validator
 * trims the value and matches it against a fixed character class and length.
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

/**
 * Nombre de usuario: letras sin tilde, números y {@code . _ - @ +}, de 3 a
 * 120, sin espacios. Los espacios de los extremos se ignoran; null es válido.
 */
@Documented
@Constraint(validatedBy = UsuarioLocal.Validador.class)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.RECORD_COMPONENT})
@Retention(RetentionPolicy.RUNTIME)
public @interface UsuarioLocal {

    String message() default "El usuario debe tener de 3 a 120 caracteres, "
            + "sin espacios: letras sin tilde, números y . _ - @ +";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    class Validador implements ConstraintValidator<UsuarioLocal, String> {

        /**
         * The pattern is anchored to the whole string: "ana.g" passes, "ab" is too short, "José"
         * fails on the accented letter, and any inner space fails.
         */
        private static final Pattern FORMATO =
                Pattern.compile("^[A-Za-z0-9._@+-]{3,120}$");

        static boolean valido(String valor) {
            // Length is checked after trimming, so "  ab  " fails with two characters while " ana
            // " passes. A null valor would throw here, which is why isValid screens it first.
            return FORMATO.matcher(valor.trim()).matches();
        }

        @Override
        public boolean isValid(String valor, ConstraintValidatorContext contexto) {
            return valor == null || valido(valor);
        }
    }
}
