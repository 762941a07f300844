/*
 * Hands the Edicion bean to Hibernate Validator as the constraint validator payload. Custom
 * validators can then read the current edition from their context.
 */
package com.welvitia.common.validation;

import com.welvitia.common.edicion.Edicion;

import org.hibernate.validator.HibernateValidatorConfiguration;
import org.springframework.boot.validation.autoconfigure.ValidationConfigurationCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registra la edición en las fábricas de validadores que Spring cree.
 */
@Configuration(proxyBeanMethods = false)
public class ValidacionConfig {

    /**
     * Pasa la edición como payload a los validadores de Hibernate Validator.
     */
    @Bean
    ValidationConfigurationCustomizer edicionEnLosValidadores(Edicion edicion) {
        // The customizer runs for every validator factory Spring builds. The cast requires
        // Hibernate Validator as the provider; with any other provider it throws
        // ClassCastException.
        return configuracion -> ((HibernateValidatorConfiguration) configuracion)
                .constraintValidatorPayload(edicion);
    }
}
