/*
 * Password links by e-mail: a forgotten password (by address) or a first password for a Google-only
 * account (by its own id). Only the SHA-256 hash of each token is stored in
 * recuperaciones_contrasena, with its expiry (welvitia.recuperacion.minutos-validez) and the moment
 * it was used; a link works once. Requests are limited per address and hour, whether or not the
 * address has an account, so neither the status nor the limit tells who is registered.
 */
package com.welvitia.security.recuperacion;

import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.DemasiadasSolicitudesException;
import com.welvitia.common.exception.RecursoNoEncontradoException;
import com.welvitia.common.exception.ReglaNegocioException;
import com.welvitia.common.exception.SolicitudInvalidaException;
import com.welvitia.security.auth.BloqueoCuenta;
import com.welvitia.security.cuenta.ContrasenaCambiada;
import com.welvitia.security.cuenta.Cuenta;
import com.welvitia.security.cuenta.CuentaRepository;
import com.welvitia.security.filtro.LimitadorSolicitudes;
import com.welvitia.security.recuperacion.dto.RecuperacionDtos;
import com.welvitia.security.sesion.ContextoCliente;
import com.welvitia.security.sesion.SesionService;
import com.welvitia.security.token.TokenAleatorio;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Enlaces para restablecer o crear la contraseña. */
@Service
public class RecuperacionContrasenaService {

  private static final Logger log = LoggerFactory.getLogger(RecuperacionContrasenaService.class);

  /** Ruta del frontend que recibe el token del enlace (en el fragmento de la URL). */
  private static final String RUTA_RESTABLECER = "/restablecer-contrasena#token=";

  private final CuentaRepository cuentas;
  private final JdbcTemplate jdbc;
  private final PasswordEncoder encoder;
  private final SesionService sesiones;
  private final BloqueoCuenta bloqueo;
  private final LimitadorSolicitudes limitador;
  private final RecuperacionProperties props;
  private final ApplicationEventPublisher eventos;

  public RecuperacionContrasenaService(CuentaRepository cuentas, JdbcTemplate jdbc,
      PasswordEncoder encoder, SesionService sesiones, BloqueoCuenta bloqueo,
      LimitadorSolicitudes limitador, RecuperacionProperties props,
      ApplicationEventPublisher eventos) {
    this.cuentas = cuentas;
    this.jdbc = jdbc;
    this.encoder = encoder;
    this.sesiones = sesiones;
    this.bloqueo = bloqueo;
    this.limitador = limitador;
    this.props = props;
    this.eventos = eventos;
  }

  /** Manda el enlace si el correo es de una cuenta activa; si no, no hace nada (y no lo dice). */
  @Transactional
  public void solicitar(String email, ContextoCliente cliente) {
    limitar(Cuenta.normalizarEmail(email));
    cuentas.buscarPorEmail(email)
        .filter(c -> c.isActivo() && c.getEliminadaEn() == null)
        .ifPresent(c -> enviarEnlace(c, cliente));
  }

  /** Enlace para crear la contraseña de una cuenta que aún no tiene (entra con Google). */
  @Transactional
  public void solicitarCreacion(UUID cuentaId, ContextoCliente cliente) {
    Cuenta cuenta = cuentas.findById(cuentaId).orElseThrow(() ->
        new RecursoNoEncontradoException(CodigoError.CUENTA_NO_ENCONTRADA, "La cuenta no existe."));
    if (cuenta.getPasswordHash() != null) {
      throw new ReglaNegocioException(CodigoError.CUENTA_CON_CONTRASENA,
          "Tu cuenta ya tiene contraseña: cámbiala desde Mi cuenta.");
    }
    limitar(cuenta.getEmail() == null ? cuentaId.toString() : cuenta.getEmail());
    enviarEnlace(cuenta, cliente);
  }

  /** Si el enlace sirve (vigente y sin usar) y si es para crear la contraseña. No lo consume. */
  @Transactional(readOnly = true)
  public RecuperacionDtos.EstadoEnlaceResponse estadoEnlace(String token) {
    List<Boolean> crear = jdbc.queryForList("""
        SELECT c.password_hash IS NULL FROM recuperaciones_contrasena r
          JOIN cuentas c ON c.id = r.cuenta_id
         WHERE r.token_hash = ? AND r.usado_en IS NULL AND r.expira > now()
        """, Boolean.class, TokenAleatorio.hash(token));
    return crear.isEmpty()
        ? new RecuperacionDtos.EstadoEnlaceResponse(false, false)
        : new RecuperacionDtos.EstadoEnlaceResponse(true, crear.get(0));
  }

  /**
   * Pone la contraseña nueva con un enlace vigente, lo gasta (con los demás enlaces de la cuenta),
   * cierra todas las sesiones y quita el bloqueo por intentos fallidos.
   */
  @Transactional
  public void restablecer(String token, String contrasenaNueva) {
    List<UUID> ids = jdbc.queryForList("""
        SELECT cuenta_id FROM recuperaciones_contrasena
         WHERE token_hash = ? AND usado_en IS NULL AND expira > now()
           FOR UPDATE
        """, UUID.class, TokenAleatorio.hash(token));
    Cuenta cuenta = ids.isEmpty() ? null : cuentas.findById(ids.get(0)).orElse(null);
    if (cuenta == null) {
      throw new SolicitudInvalidaException(CodigoError.ENLACE_RECUPERACION_INVALIDO,
          "El enlace no es válido, ya se usó o venció. Pide uno nuevo.");
    }
    jdbc.update("UPDATE recuperaciones_contrasena SET usado_en = now() "
        + "WHERE cuenta_id = ? AND usado_en IS NULL", cuenta.getId());
    boolean crear = cuenta.getPasswordHash() == null;
    cuenta.setPasswordHash(encoder.encode(contrasenaNueva));
    cuenta.setDebeCambiarContrasena(false);
    sesiones.cerrarTodas(cuenta.getId());
    bloqueo.reiniciar(cuenta.getEmail());
    bloqueo.reiniciar(cuenta.getUsuario());
    if (cuenta.getEmail() != null) {
      eventos.publishEvent(new ContrasenaCambiada(cuenta.getEmail(), cuenta.getNombre(),
          crear ? ContrasenaCambiada.Motivo.CREADA : ContrasenaCambiada.Motivo.RESTABLECIDA));
    }
  }

  private void limitar(String clave) {
    long segundos = limitador.consumir("recuperacion:" + clave, props.solicitudesPorHora(),
        Duration.ofHours(1));
    if (segundos > 0) {
      throw new DemasiadasSolicitudesException(segundos);
    }
  }

  private void enviarEnlace(Cuenta cuenta, ContextoCliente cliente) {
    String token = TokenAleatorio.nuevo();
    jdbc.update("""
        INSERT INTO recuperaciones_contrasena (cuenta_id, token_hash, expira)
        VALUES (?, ?, now() + make_interval(mins => ?))
        """, cuenta.getId(), TokenAleatorio.hash(token), props.minutosValidez());
    log.info("Enlace de contraseña pedido para la cuenta {} desde {}", cuenta.getId(), cliente.ip());
    eventos.publishEvent(new RecuperacionSolicitada(cuenta.getEmail(), cuenta.getNombre(),
        props.urlFrontend() + RUTA_RESTABLECER + token, props.minutosValidez(),
        cuenta.getPasswordHash() == null));
  }
}
