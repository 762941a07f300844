package com.welvitia.common.config;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

/** Activa las tareas programadas (jobs). Puede apagarse con welvitia.programacion.activa=false
 *  para arrancar sin ellas; si la propiedad no está, quedan activas. */
@Configuration
@EnableScheduling
@ConditionalOnProperty(name = "welvitia.programacion.activa", havingValue = "true", matchIfMissing = true)
public class ProgramacionConfig {}
