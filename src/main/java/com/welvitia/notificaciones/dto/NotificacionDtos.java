/*
 * Holds the notification enums and the records exchanged with clients. The request record's
 * bean-validation annotations require a tone and a non-blank title of at most 300 characters.
 */
package com.welvitia.notificaciones.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.time.Instant;
import java.util.UUID;

/** DTOs de la bandeja de avisos. Las respuestas son records planos; no exponen el tenant. */
public final class NotificacionDtos {

  /**
   * The constructor is private, so the holder is never instantiated.
   */
  private NotificacionDtos() {}

  /** El tipo de notificación. "PROPIA" es la nota que el usuario se escribe a sí mismo. */
  public enum TipoNotificacion {
    /**
     * NotificacionService.crearPropia stores only this type, and the request record has no type
     * field.
     */
    PROPIA,
    SOPORTE,
    VENCIMIENTO,
    LICENCIA,
    PEDIDO,
    EXPORTACION,
    ELIMINACION,
    EQUIPO,
    REGISTRO
  }

  /** El tono de la notificación. */
  public enum TonoNotificacion {
    EXITO,
    INFO,
    ALERTA,
    ERROR
  }

  /** Qué ve el usuario en la campana / el historial. */
  public record NotificacionResponse(
      UUID id,
      TipoNotificacion tipo,
      TonoNotificacion tono,
      String titulo,
      String enlace,
      boolean leida,
      boolean archivada,
      Instant fecha) {}

  /** El puntico de la campana: cuántas no leídas hay. */
  public record NoLeidasResponse(long cantidad) {}

  /** Nota propia. El tipo lo fija el servidor (PROPIA), no lo manda el cliente. */
  public record CrearNotificacionRequest(
      @NotNull TonoNotificacion tono,
      @NotBlank @Size(max = 300) String titulo) {}
}
