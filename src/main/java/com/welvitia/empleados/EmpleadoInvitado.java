package com.welvitia.empleados;

/** Invitación a formar parte del equipo, con su enlace y las horas que vale. */
public record EmpleadoInvitado(String email, String nombre, String negocio, String enlace, int horasValidez) {}
