/*
 * Confirms that the caller owns an account before a sensitive action. The proof it asks for
 * depends on whether the account stores a password digest. confirmar loads the account and then
 * either matches the password through the PasswordEncoder or passes the Google id token to
 * confirmarGoogle. confirmarGoogle checks the token's issue time and that the token belongs to the
 * same Google identity. Every rejected proof becomes a ReglaNegocioException with
 * CONFIRMACION_INCORRECTA, and only a missing account raises NoAutenticadoException.
 */
package com.welvitia.security.cuenta;

import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.NoAutenticadoException;
import com.welvitia.common.exception.ReglaNegocioException;
import com.welvitia.security.google.GoogleTokenVerifier;

import java.time.Duration;
import java.time.Instant;
import java.util.UUID;

import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;

/**
 * Verifica que quien opera es la dueña de la cuenta antes de una acción delicada.
 *
 * <p>Acepta dos pruebas según la cuenta:
 * <ul>
 *   <li>Cuenta con contraseña: la contraseña, comparada con el digesto de la cuenta.</li>
 *   <li>Cuenta sin contraseña: un id token de Google reciente de la misma cuenta de Google.</li>
 * </ul>
 */
@Component
public class ConfirmacionIdentidad {

    /** Antigüedad máxima del id token de Google al confirmar. */
    static final Duration VIGENCIA_GOOGLE = Duration.ofMinutes(5);

    /** Lo que el reloj del emisor puede adelantarse al nuestro. */
    private static final Duration DESFASE = Duration.ofMinutes(1);

    private final CuentaRepository cuentas;
    private final PasswordEncoder passwordEncoder;
    private final GoogleTokenVerifier google;

    public ConfirmacionIdentidad(CuentaRepository cuentas, PasswordEncoder passwordEncoder,
            GoogleTokenVerifier google) {
        this.cuentas = cuentas;
        this.passwordEncoder = passwordEncoder;
        this.google = google;
    }

    /**
     * Confirma la identidad de {@code cuentaId}. Con contraseña la toca
     * {@code confirmacion}; sin ella, el {@code googleIdToken}. Devuelve la
     * cuenta para que el llamador no la busque dos veces.
     *
     * @throws NoAutenticadoException si ya no hay sesión
     * @throws ReglaNegocioException  si la prueba está mal
     */
    public Cuenta confirmar(UUID cuentaId, String confirmacion, String googleIdToken) {
        // An account id that no longer resolves is reported as a lost session, not as a wrong
        // proof.
        Cuenta cuenta = cuentas.findById(cuentaId).orElseThrow(() -> new NoAutenticadoException(
                CodigoError.SESION_INVALIDA, "Tu sesión ya no es válida."));

        // Only the presence of a digest picks the method: an account with a password never falls
        // through to Google, even if a token is also sent.
        if (cuenta.getPasswordHash() != null) {
            // Nulo se trata como cadena vacía.
            String texto = confirmacion == null ? "" : confirmacion;
            if (!passwordEncoder.matches(texto, cuenta.getPasswordHash())) {
                throw incorrecta("La contraseña no es correcta.");
            }
            return cuenta;
        }

        // A blank token is rejected here, before the verifier is ever called.
        if (googleIdToken == null || googleIdToken.isBlank()) {
            throw incorrecta("Confirma con tu cuenta de Google. Si no ves el botón, actualiza la app.");
        }
        confirmarGoogle(cuenta, googleIdToken);
        return cuenta;
    }

    private void confirmarGoogle(Cuenta cuenta, String idToken) {
        GoogleTokenVerifier.Reautenticacion prueba;
        try {
            prueba = google.reautenticar(idToken);
        } catch (NoAutenticadoException invalida) {
            throw incorrecta("No se pudo verificar tu cuenta de Google. Inténtalo de nuevo.");
        }
        Instant ahora = Instant.now();
        Instant cuando = prueba.emitido();
        // The token must have been issued at most five minutes ago and at most one minute ahead of
        // our clock. At 12:00:00, issue times of 11:55:00 and 12:01:00 pass, while 11:54:59 and
        // 12:01:01 fail. A missing issue time also fails.
        if (cuando == null || cuando.isBefore(ahora.minus(VIGENCIA_GOOGLE))
                || cuando.isAfter(ahora.plus(DESFASE))) {
            throw incorrecta("La confirmación con Google venció. Vuelve a confirmar.");
        }
        if (!esSuCuentaDeGoogle(cuenta, prueba)) {
            throw incorrecta("Esa no es la cuenta de Google de este usuario.");
        }
    }

    /** Por la cuenta de Google amarrada si la hay; si no, por el correo. */
    private static boolean esSuCuentaDeGoogle(Cuenta cuenta, GoogleTokenVerifier.Reautenticacion google) {
        // Once a sub is bound, the email is never consulted, so a different sub fails even when
        // the emails match.
        if (cuenta.getGoogleSub() != null) {
            return cuenta.getGoogleSub().equals(google.sub());
        }
        return cuenta.getEmail() != null && google.email() != null
                && cuenta.getEmail().equals(Cuenta.normalizarEmail(google.email()));
    }

    private static ReglaNegocioException incorrecta(String mensaje) {
        return new ReglaNegocioException(CodigoError.CONFIRMACION_INCORRECTA, mensaje);
    }

    /**
     * Compara un nombre ignorando sólo los espacios sobrantes en los extremos;
     * mayúsculas y acentos cuentan.
     */
    public static boolean mismoNombre(String escrito, String nombre) {
        // Only the ends are trimmed: "José " matches "José", but "jose" does not.
        return escrito != null && nombre != null && escrito.trim().equals(nombre.trim());
    }
}
