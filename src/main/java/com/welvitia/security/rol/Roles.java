/*
 * String constants for role names, kept in one place so checks and lookups share the same
 * spelling.
 */
package com.welvitia.security.rol;

/**
 * Nombres de los roles.
 */
public final class Roles {

  public static final String ADMINISTRADOR = "ADMINISTRADOR";
  public static final String EMPLEADO = "EMPLEADO";
  public static final String SUPER_ADMIN = "SUPER_ADMIN";
  public static final String SOPORTE = "SOPORTE";

  private Roles() {
  }
}
