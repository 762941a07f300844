package com.welvitia.empleados;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/** Habilita la binding de {@link EmpleadoProperties}. */
@Configuration
@EnableConfigurationProperties(EmpleadoProperties.class)
public class EmpleadoConfig {}
