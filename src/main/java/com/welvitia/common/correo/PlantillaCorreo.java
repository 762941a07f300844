/*
 * The HTML layout of every outgoing mail: a heading, paragraphs, an optional button and an
 * optional footer. Every text it inserts is escaped, so names typed by users cannot inject markup.
 */
package com.welvitia.common.correo;

import java.util.List;

/** Plantilla HTML de los correos. */
public final class PlantillaCorreo {

    private static final String PIE = "Este es un correo automático de WelviTia; no lo respondas.";

    /** Botón con su texto y el enlace al que lleva. */
    public record Boton(String texto, String enlace) {
    }

    private PlantillaCorreo() {
    }

    public static String html(String titulo, List<String> parrafos, Boton boton) {
        return html(titulo, parrafos, boton, PIE);
    }

    public static String html(String titulo, List<String> parrafos, Boton boton, String pie) {
        StringBuilder sb = new StringBuilder()
                .append("<!DOCTYPE html><html><body style=\"font-family:Arial,sans-serif;color:#222\">")
                .append("<div style=\"max-width:560px;margin:0 auto;padding:24px\">")
                .append("<h1 style=\"font-size:20px\">").append(escapar(titulo)).append("</h1>");
        for (String parrafo : parrafos) {
            sb.append("<p style=\"font-size:15px;line-height:1.5\">").append(escapar(parrafo)).append("</p>");
        }
        if (boton != null) {
            sb.append("<p><a href=\"").append(escapar(boton.enlace()))
                    .append("\" style=\"display:inline-block;padding:12px 20px;background:#5b2a86;")
                    .append("color:#fff;text-decoration:none;border-radius:6px\">")
                    .append(escapar(boton.texto())).append("</a></p>");
        }
        if (pie != null) {
            sb.append("<p style=\"font-size:12px;color:#777\">").append(escapar(pie)).append("</p>");
        }
        return sb.append("</div></body></html>").toString();
    }

    static String escapar(String texto) {
        if (texto == null) {
            return "";
        }
        return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
