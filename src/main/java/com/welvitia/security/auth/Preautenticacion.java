/*
 * Turns a preauth token into an active Cuenta. JwtService extracts the account id, and any token
 * failure becomes a 401 carrying the caller's message. An absent or inactive account becomes a 401
 * with the bad-credentials phrase.
 */
package com.welvitia.security.auth;

import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.NoAutenticadoException;
import com.welvitia.security.cuenta.Cuenta;
import com.welvitia.security.cuenta.CuentaRepository;
import com.welvitia.security.jwt.JwtService;

import io.jsonwebtoken.JwtException;

import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * La verificación de la prueba de haber pasado el login por contraseña: valida el
 * token de preautenticación y carga la cuenta activa que señala.
 */
@Component
class Preautenticacion {

  private final JwtService jwtService;
  private final CuentaRepository cuentaRepo;

  Preautenticacion(JwtService jwtService, CuentaRepository cuentaRepo) {
    this.jwtService = jwtService;
    this.cuentaRepo = cuentaRepo;
  }

  /**
   * @param mensajeVencido el mensaje que se devuelve si el token no es válido
   */
  Cuenta cuentaActiva(String preauthToken, String mensajeVencido) {
    UUID cuentaId;
    try {
      cuentaId = jwtService.validarPreauth(preauthToken);
    } catch (JwtException | IllegalArgumentException ex) {
      throw new NoAutenticadoException(CodigoError.SESION_INVALIDA, mensajeVencido);
    }
    // The filter turns an inactive account into empty, so inactive and nonexistent accounts get
    // the same error.
    return cuentaRepo.findById(cuentaId)
        .filter(Cuenta::isActivo)
        .orElseThrow(Preautenticacion::cuentaNoValida);
  }

  /**
   * El 401 de cuenta inexistente o inactiva, con la frase de credenciales malas.
   */
  static NoAutenticadoException cuentaNoValida() {
    // Same phrase as a wrong password, so the reply does not tell an absent account apart from bad
    // credentials.
    return new NoAutenticadoException(
        CodigoError.SESION_INVALIDA, "Correo o contraseña incorrectos.");
  }
}
