package com.welvitia.superadmin;

/** Evento: se invitó a un SuperAdmin, con el enlace de aceptación. */
public record SuperAdminInvitado(
        String email, String nombre, String enlace, int horasValidez) {}
