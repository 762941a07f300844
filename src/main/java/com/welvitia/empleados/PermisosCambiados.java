package com.welvitia.empleados;

import java.util.List;

/**
 * Señal de que cambiaron los permisos de un acceso: a qué dirección avisar, el negocio, una línea con el resumen
 * del cambio y lo que tiene ahora.
 */
public record PermisosCambiados(String email, String nombre, String negocio,
                                String resumen, boolean esAdmin, List<String> permisos, String enlace) {}
