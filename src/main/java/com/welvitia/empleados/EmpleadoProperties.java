package com.welvitia.empleados;

import org.springframework.boot.context.properties.ConfigurationProperties;

/** Parámetros de la invitación a empleados. Se inyectan por {@code welvitia.empleados.*}. */
@ConfigurationProperties(prefix = "welvitia.empleados")
public record EmpleadoProperties(int horasInvitacion) {}
