/*
 * Names the channels a change can enter through. sinConexion sends DESKTOP to DESKTOP_SIN_CONEXION
 * and every other constant, WEB included, to APP_SIN_CONEXION.
 */
package com.welvitia.common.tiempo;

/**
 * Por dónde entró un cambio.
 */
public enum Canal {
    WEB, APP, APP_SIN_CONEXION, DESKTOP, DESKTOP_SIN_CONEXION;

    /** Versión "sin conexión": la del escritorio para DESKTOP, la de la app para los demás. */
    public Canal sinConexion() {
        return this == DESKTOP ? DESKTOP_SIN_CONEXION : APP_SIN_CONEXION;
    }
}
