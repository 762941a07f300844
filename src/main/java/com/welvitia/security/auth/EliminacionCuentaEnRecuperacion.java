/*
 * Deletes an account from the recovery flow. The preauth token is first resolved to an active
 * Cuenta. Deletion goes ahead only if, among the account's accesses in elimination, one belongs to
 * the requested tenant and carries the ADMINISTRADOR role. All of it runs in one transaction.
 */
package com.welvitia.security.auth;

import com.welvitia.common.exception.AccesoDenegadoException;
import com.welvitia.common.exception.CodigoError;
import com.welvitia.security.acceso.AccesoRepository;
import com.welvitia.security.auth.dto.AuthDtos;
import com.welvitia.security.cuenta.Cuenta;
import com.welvitia.security.cuenta.EliminacionCuentaService;
import com.welvitia.security.rol.Rol;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
class EliminacionCuentaEnRecuperacion {

  private final Preautenticacion preautenticacion;
  private final AccesoRepository accesos;
  private final EliminacionCuentaService eliminacion;

  EliminacionCuentaEnRecuperacion(
      Preautenticacion preautenticacion,
      AccesoRepository accesos,
      EliminacionCuentaService eliminacion) {
    this.preautenticacion = preautenticacion;
    this.accesos = accesos;
    this.eliminacion =  eliminacion;
  }

  @Transactional
  void eliminar(AuthDtos.EliminarCuentaPreauthRequest req) {
    // An invalid token fails with the given expiry message, while a missing or inactive account
    // fails with the generic credentials message.
    Cuenta cuenta = preautenticacion.cuentaActiva(
        req.preauthToken(), "El tiempo para hacerlo expiró. Inicia sesión de nuevo.");

    // Solo se elimina si el negocio indicado está en eliminación y la cuenta lo administra.
    boolean recuperable = accesos.findEnEliminacion(cuenta.getId()).stream()
        .filter(a -> a.getTenantId().equals(req.tenantId()))
        .anyMatch(a -> a.getRoles().stream()
            .map(Rol::getNombre)
            .anyMatch(nombre -> "ADMINISTRADOR".equals(nombre)));
    // Also false when req.tenantId() is null, since equals(null) never matches.
    if (!recuperable) {
      throw new AccesoDenegadoException(
          CodigoError.SIN_ACCESO_NEGOCIO, "Ese negocio no está en eliminación.");
    }

    // The tenant only gates the call, and deletion is keyed by the account id.
    eliminacion.eliminar(cuenta.getId(), req.confirmacion(), req.googleIdToken());
  }
}
