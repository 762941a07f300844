/*
 * The e-mail verification codes of new accounts (table verificaciones_correo): a six-digit code
 * stored only as a hash, valid for welvitia.verificacion.minutos-validez, with
 * intentos-maximos wrong tries and at most solicitudes-por-hora codes an hour per account. Each
 * new code is mailed by the VerificacionCorreoSolicitada listener after commit.
 */
package com.welvitia.security.verificacion;

import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.DemasiadasSolicitudesException;
import com.welvitia.common.exception.ErrorApi;
import com.welvitia.common.exception.SolicitudInvalidaException;
import com.welvitia.security.cuenta.Cuenta;
import com.welvitia.security.token.TokenAleatorio;

import java.security.SecureRandom;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/** Códigos de verificación del correo. */
@Component
public class VerificacionCorreo {

  /**
   * One shared SecureRandom serves every code, so no code can be worked out from the ones issued
   * before it.
   */
  private static final SecureRandom AZAR = new SecureRandom();

  private final NamedParameterJdbcTemplate jdbc;
  private final VerificacionProperties props;
  private final ApplicationEventPublisher eventos;

  public VerificacionCorreo(NamedParameterJdbcTemplate jdbc, VerificacionProperties props,
      ApplicationEventPublisher eventos) {
    this.jdbc = jdbc;
    this.props = props;
    this.eventos = eventos;
  }

  /**
   * These minutes set each new code's expira and are also passed in the mail event, so the user is
   * told the same window the check enforces.
   */
  public int minutosValidez() {
    return props.minutosValidez();
  }

  /** Genera un código nuevo (los anteriores dejan de servir) y pide enviarlo por correo. */
  @Transactional
  public void solicitar(Cuenta cuenta) {
    // The same parameters serve the rate count and the invalidation UPDATE below. "desde" is now
    // minus one hour, so the limit uses a sliding window rather than a clock hour.
    var params = new MapSqlParameterSource("cuenta", cuenta.getId())
        .addValue("desde", Timestamp.from(Instant.now().minus(Duration.ofHours(1))));
    Integer recientes = jdbc.queryForObject("""
        SELECT count(*) FROM verificaciones_correo WHERE cuenta_id = :cuenta AND creado_en > :desde
        """, params, Integer.class);
    // Every row created in the last hour counts, spent or superseded alike. With
    // solicitudesPorHora = 3, a fourth request within the hour is refused even if the earlier
    // codes were already used.
    if (recientes != null && recientes >= props.solicitudesPorHora()) {
      throw new DemasiadasSolicitudesException(CodigoError.DEMASIADAS_SOLICITUDES,
          "Ya pediste varios códigos. Espera un rato antes de pedir otro.", 3600);
    }
    // Each open code of the account is closed before the new one is inserted. comprobar reads only
    // the newest unused row, so an older code can never pass once a new one is requested.
    jdbc.update("UPDATE verificaciones_correo SET usado_en = now() "
        + "WHERE cuenta_id = :cuenta AND usado_en IS NULL", params);
    // nextInt(1_000_000) gives 0..999999 and %06d pads with zeros. For example, 4217 becomes
    // "004217", so every code has exactly six digits.
    String codigo = String.format("%06d", AZAR.nextInt(1_000_000));
    // Only the hash goes into the row. The plain code travels only in the event below, to be
    // mailed by the listener.
    jdbc.update("""
        INSERT INTO verificaciones_correo (id, cuenta_id, codigo_hash, expira)
        VALUES (:id, :cuenta, :hash, :expira)
        """, new MapSqlParameterSource("id", UUID.randomUUID())
        .addValue("cuenta", cuenta.getId())
        .addValue("hash", hash(cuenta.getId(), codigo))
        .addValue("expira", Timestamp.from(Instant.now().plus(Duration.ofMinutes(props.minutosValidez())))));
    eventos.publishEvent(new VerificacionCorreoSolicitada(cuenta.getEmail(), cuenta.getNombre(),
        codigo, props.minutosValidez()));
  }

  /**
   * Comprueba el código y lo gasta. Un código equivocado cuenta un intento, que queda guardado
   * aunque la respuesta sea un error.
   */
  @Transactional(noRollbackFor = ErrorApi.class)
  public void comprobar(UUID cuentaId, String codigo) {
    // Holds just the newest unused row of the account, the only code comprobar will accept.
    record Pendiente(UUID id, String hash, int intentos, Instant expira) {}
    List<Pendiente> pendientes = jdbc.query("""
        SELECT id, codigo_hash, intentos, expira FROM verificaciones_correo
         WHERE cuenta_id = :cuenta AND usado_en IS NULL
         ORDER BY creado_en DESC LIMIT 1
        """, new MapSqlParameterSource("cuenta", cuentaId),
        (rs, i) -> new Pendiente(rs.getObject("id", UUID.class), rs.getString("codigo_hash"),
            rs.getInt("intentos"), rs.getTimestamp("expira").toInstant()));
    // No open code and an expired code give the same message. isAfter is strict, so a code whose
    // expira equals the current instant already counts as expired.
    if (pendientes.isEmpty() || !pendientes.get(0).expira().isAfter(Instant.now())) {
      throw invalido("El código venció. Pide uno nuevo.");
    }
    Pendiente p = pendientes.get(0);
    // This check runs before the comparison, so once the limit is reached even the right code is
    // refused. With intentosMaximos = 5, five wrong tries set intentos to 5, and the sixth attempt
    // fails here whatever it holds.
    if (p.intentos() >= props.intentosMaximos()) {
      throw invalido("Agotaste los intentos con este código. Pide uno nuevo.");
    }
    var fila = new MapSqlParameterSource("id", p.id());
    // The entered code is hashed with the same account id and compared as a string. A mismatch
    // adds one to intentos before the error is thrown.
    if (!p.hash().equals(hash(cuentaId, codigo))) {
      jdbc.update("UPDATE verificaciones_correo SET intentos = intentos + 1 WHERE id = :id", fila);
      throw invalido("El código no es correcto.");
    }
    // Setting usado_en spends the code. A second comprobar with the same code finds no open row
    // and gets the "venció" message.
    jdbc.update("UPDATE verificaciones_correo SET usado_en = now() WHERE id = :id", fila);
  }

  /**
   * Prefixing the account id ties the hash to the account: the same six digits hash differently
   * for two accounts, as "<id>:004217".
   */
  private static String hash(UUID cuentaId, String codigo) {
    return TokenAleatorio.hash(cuentaId + ":" + codigo);
  }

  /**
   * All three failures of comprobar share the VALIDACION code and differ only in the message.
   */
  private static SolicitudInvalidaException invalido(String mensaje) {
    return new SolicitudInvalidaException(CodigoError.VALIDACION, mensaje);
  }
}
