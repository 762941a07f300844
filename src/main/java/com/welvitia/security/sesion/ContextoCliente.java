/*
 * Who is calling, as the session list shows it: the IP, the browser or app (User-Agent) and the
 * client kind from X-Cliente (android, windows, or web when absent).
 */
package com.welvitia.security.sesion;

import jakarta.servlet.http.HttpServletRequest;

/** Datos del cliente que abre o usa una sesión. */
public record ContextoCliente(String ip, String dispositivo, String cliente) {

    public static ContextoCliente desde(HttpServletRequest request) {
        String agente = request.getHeader("User-Agent");
        String cliente = request.getHeader("X-Cliente");
        return new ContextoCliente(request.getRemoteAddr(),
                agente == null ? "Desconocido" : recortar(agente, 300),
                cliente == null || cliente.isBlank() ? "web" : recortar(cliente, 20));
    }

    private static String recortar(String valor, int maximo) {
        return valor.length() <= maximo ? valor : valor.substring(0, maximo);
    }
}
