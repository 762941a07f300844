/*
 * Defines the password strength constraint with its validator. It rejects null and blank by
 * itself, since several fields carry it alone, and caps the length at BCrypt's 72 bytes.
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
import java.nio.charset.StandardCharsets;

/**
 * Contraseña segura: de 8 caracteres a 72 bytes, con al menos una letra y un número. Null y vacío
 * no son válidos.
 */
@Documented
@Constraint(validatedBy = ContrasenaSegura.Validador.class)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.RECORD_COMPONENT})
@Retention(RetentionPolicy.RUNTIME)
public @interface ContrasenaSegura {

    String message() default "La contraseña debe tener al menos 8 caracteres, con letras y números "
            + "(máximo 72 bytes)";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    class Validador implements ConstraintValidator<ContrasenaSegura, String> {

        static boolean valido(String valor) {
            if (valor == null || valor.isBlank() || valor.length() < 8
                    || valor.getBytes(StandardCharsets.UTF_8).length > 72) {
                return false;
            }
            return valor.chars().anyMatch(Character::isLetter) && valor.chars().anyMatch(Character::isDigit);
        }

        @Override
        public boolean isValid(String valor, ConstraintValidatorContext contexto) {
            return valido(valor);
        }
    }
}
