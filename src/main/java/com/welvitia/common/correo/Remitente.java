/*
 * The sender identities of outgoing mail. The NUBE sender maps each to an address from the
 * settings.
 */
package com.welvitia.common.correo;

/** Remitentes de los correos. */
public enum Remitente {
    NOTIFICACIONES
}
