/*
 * Immutable message data for EnviadorCorreo.enviar: recipient, sender, subject, and both a
 * plain-text and an HTML body.
 */
package com.welvitia.common.correo;

public record Correo(String para, Remitente remitente, String asunto, String texto, String html) {
}
