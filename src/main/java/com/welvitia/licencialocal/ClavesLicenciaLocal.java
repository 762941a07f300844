/*
 * Turns the Base64 key strings from configuration into Ed25519 key objects. publica() is lenient
 * and returns empty when the public key is missing or unreadable. obtener() is strict: it parses
 * both keys and proves they belong together by signing and verifying a probe. Both methods parse
 * the keys again on every call.
 */
package com.welvitia.licencialocal;

import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.ReglaNegocioException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Par de claves Ed25519 con el que este servidor firma y verifica llaves de
 * licencia local. Las claves se configuran en `welvitia.licencia-local.*`
 * (privada en PKCS#8 y pública en X.509, ambas en Base64).
 */
@Component
public class ClavesLicenciaLocal {

    private final String privada;
    private final String publica;

    /**
     * The trailing colon in each placeholder makes a missing property default to empty instead of
     * failing startup.
     */
    public ClavesLicenciaLocal(@Value("${welvitia.licencia-local.clave-privada:}") String privada,
                               @Value("${welvitia.licencia-local.clave-publica:}") String publica) {
        this.privada = privada;
        this.publica = publica;
    }

    /** Clave pública configurada, o vacío si falta o no es válida. */
    public Optional<PublicKey> publica() {
        if (publica == null || publica.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(
                            Base64.getDecoder().decode(publica))));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Mal configurada: se trata igual que ausente.
            return Optional.empty();
        }
    }

    /**
     * Fails with SOLICITUD_INVALIDA if either key is not valid Base64, is not an Ed25519 key, or
     * does not belong with the other.
     */
    public KeyPair obtener() {
        try {
            KeyFactory factory = KeyFactory.getInstance("Ed25519");
            PrivateKey secret = factory.generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privada)));
            PublicKey publicKey = factory.generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(publica)));
            // Comprueba que la privada y la pública forman un par.
            byte[] prueba = "WelviTia".getBytes(StandardCharsets.UTF_8);
            // A signature made with the private key verifies under the public key only when both
            // come from the same pair, so mismatched settings are caught here rather than later,
            // when issued licences fail to verify.
            Signature firma = Signature.getInstance("Ed25519");
            firma.initSign(secret);
            firma.update(prueba);
            byte[] firmado = firma.sign();
            firma.initVerify(publicKey);
            firma.update(prueba);
            if (!firma.verify(firmado)) {
                throw new GeneralSecurityException();
            }
            return new KeyPair(publicKey, secret);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Base64 errors are IllegalArgumentException, so parse and pairing failures both end
            // in this one message, with the cause dropped.
            throw new ReglaNegocioException(
                    CodigoError.SOLICITUD_INVALIDA,
                    "La firma de licencias locales no está configurada. Contacta al administrador del servidor.");
        }
    }
}
