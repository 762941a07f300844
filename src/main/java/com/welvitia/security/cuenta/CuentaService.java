/*
 * The signed-in user's own account: changing the password (checked against the current one, which
 * closes the user's other sessions and mails a notice) and the three operator preferences, which
 * live on the account so every device adopts them.
 */
package com.welvitia.security.cuenta;

import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.RecursoNoEncontradoException;
import com.welvitia.common.exception.ReglaNegocioException;
import com.welvitia.security.auth.BloqueoCuenta;
import com.welvitia.security.cuenta.dto.CuentaDtos;
import com.welvitia.security.sesion.SesionService;

import java.util.UUID;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Contraseña y preferencias de mi cuenta. */
@Service
public class CuentaService {

    /**
     * Handles the signed-in user's password and operator preferences, and each call first loads
     * the account by id, failing with CUENTA_NO_ENCONTRADA if it is absent. A password change
     * needs a stored hash that matches the current password. It then stores the new hash, closes
     * the caller's other sessions, clears the failed sign-in counters and publishes
     * ContrasenaCambiada for the notice email. Preferences are read or partly updated on the
     * account and returned as the same three-flag response.
     */
    private final CuentaRepository cuentas;
    private final PasswordEncoder encoder;
    private final SesionService sesiones;
    private final BloqueoCuenta bloqueo;
    private final ApplicationEventPublisher eventos;

    public CuentaService(CuentaRepository cuentas, PasswordEncoder encoder, SesionService sesiones,
                         BloqueoCuenta bloqueo, ApplicationEventPublisher eventos) {
        this.cuentas = cuentas;
        this.encoder = encoder;
        this.sesiones = sesiones;
        this.bloqueo = bloqueo;
        this.eventos = eventos;
    }

    /** Cambia la contraseña si la actual coincide y cierra las demás sesiones de la cuenta. */
    @Transactional
    public void cambiarContrasena(UUID cuentaId, UUID sesionId, CuentaDtos.CambiarContrasenaRequest req) {
        Cuenta cuenta = cuenta(cuentaId);
        // With no stored hash there is no current password to verify, so the change is refused and
        // the user is pointed to the emailed link.
        if (cuenta.getPasswordHash() == null) {
            throw new ReglaNegocioException(CodigoError.CUENTA_SIN_CONTRASENA,
                    "Tu cuenta entra con Google y aún no tiene contraseña: créala con el enlace por correo.");
        }
        if (!encoder.matches(req.contrasenaActual(), cuenta.getPasswordHash())) {
            throw new ReglaNegocioException(CodigoError.CONTRASENA_ACTUAL_INCORRECTA,
                    "La contraseña actual no es correcta.");
        }
        // Clearing debeCambiarContrasena means a forced change is satisfied by this one.
        cuenta.setPasswordHash(encoder.encode(req.contrasenaNueva()));
        cuenta.setDebeCambiarContrasena(false);
        // Only sessions other than sesionId are closed, so the device making the change stays
        // signed in.
        sesiones.cerrarOtras(cuentaId, sesionId);
        // BloqueoCuenta counts failures per identifier typed at login, e-mail or user name, so
        // both counters are cleared; reiniciar skips a null one, such as an account without a user
        // name.
        bloqueo.reiniciar(cuenta.getEmail());
        bloqueo.reiniciar(cuenta.getUsuario());
        // CorreosCuenta sends this notice only after the transaction commits, so a rolled-back
        // change mails nothing; without an e-mail there is no one to notify.
        if (cuenta.getEmail() != null) {
            eventos.publishEvent(new ContrasenaCambiada(cuenta.getEmail(), cuenta.getNombre(),
                    ContrasenaCambiada.Motivo.CAMBIADA));
        }
    }

    @Transactional(readOnly = true)
    public CuentaDtos.PreferenciasResponse preferencias(UUID cuentaId) {
        return respuesta(cuenta(cuentaId));
    }

    /** Guarda solo las preferencias que llegan; las demás quedan como estaban. */
    @Transactional
    public CuentaDtos.PreferenciasResponse guardarPreferencias(UUID cuentaId, CuentaDtos.PreferenciasRequest req) {
        Cuenta cuenta = cuenta(cuentaId);
        // A null field means leave as is: a request with only enterSiguienteCampo=true changes
        // that flag and returns the other two unchanged.
        if (req.enterSiguienteCampo() != null) {
            cuenta.setEnterSiguienteCampo(req.enterSiguienteCampo());
        }
        if (req.nombreUnCampo() != null) {
            cuenta.setNombreUnCampo(req.nombreUnCampo());
        }
        if (req.enterCrearImprimir() != null) {
            cuenta.setEnterCrearImprimir(req.enterCrearImprimir());
        }
        return respuesta(cuenta);
    }

    private Cuenta cuenta(UUID cuentaId) {
        return cuentas.findById(cuentaId).orElseThrow(() ->
                new RecursoNoEncontradoException(CodigoError.CUENTA_NO_ENCONTRADA, "La cuenta no existe."));
    }

    private static CuentaDtos.PreferenciasResponse respuesta(Cuenta c) {
        return new CuentaDtos.PreferenciasResponse(c.isEnterSiguienteCampo(), c.isNombreUnCampo(),
                c.isEnterCrearImprimir());
    }
}
