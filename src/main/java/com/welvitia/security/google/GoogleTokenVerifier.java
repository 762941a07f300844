/*
 * Checks a Google ID token: RS256 signature against the keys published at welvitia.google.certs-url
 * (fetched and kept for an hour, fetched again when a token names an unknown key), issuer
 * accounts.google.com, audience welvitia.google.client-id, and expiry. Any failure is a
 * NoAutenticadoException.
 */
package com.welvitia.security.google;

import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.NoAutenticadoException;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.LocatorAdapter;
import io.jsonwebtoken.security.Jwk;
import io.jsonwebtoken.security.Jwks;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.Key;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/** Verificación de los id token de Google. */
@Component
public class GoogleTokenVerifier {

    /**
     * Google issues the issuer claim both with and without the scheme, so both spellings are
     * accepted; the issuer is checked after parsing in leer rather than through the parser.
     */
    private static final Set<String> EMISORES = Set.of("accounts.google.com", "https://accounts.google.com");
    /**
     * Once the keys are older than this, the next key lookup fetches them again even when the
     * token's key is known.
     */
    private static final Duration VIDA_LLAVES = Duration.ofHours(1);
    /**
     * An unknown key id triggers a new fetch only when the last load is older than this, so a run
     * of tokens with unknown ids cannot cause one HTTP request each.
     */
    private static final Duration ESPERA_RECARGA = Duration.ofMinutes(1);

    /** Quién es, según un token válido. */
    public record Identidad(String sub, String email, boolean emailVerificado, String nombre, String apellido) {
    }

    /** Prueba de identidad para confirmar una acción: quién y cuándo se emitió el token. */
    public record Reautenticacion(String sub, String email, Instant emitido) {
    }

    private final String clientId;
    private final URI certsUrl;
    /**
     * The 5-second connect timeout here and the 5-second request timeout in cargar bound how long
     * a verification can wait on the key endpoint.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    /**
     * Both fields start empty and at EPOCH, so the first lookup always loads; they are read
     * without a lock in llave and replaced only inside the synchronized cargar.
     */
    private volatile Map<String, Key> llaves = Map.of();
    private volatile Instant cargadas = Instant.EPOCH;

    /**
     * An empty client id is the default, and leer then rejects every token.
     */
    public GoogleTokenVerifier(@Value("${welvitia.google.client-id:}") String clientId,
                               @Value("${welvitia.google.certs-url:https://www.googleapis.com/oauth2/v3/certs}")
                               String certsUrl) {
        this.clientId = clientId;
        this.certsUrl = URI.create(certsUrl);
    }

    public Identidad verificar(String idToken) {
        Claims c = leer(idToken);
        return new Identidad(c.getSubject(), c.get("email", String.class),
                Boolean.TRUE.equals(c.get("email_verified", Boolean.class)),
                c.get("given_name", String.class), c.get("family_name", String.class));
    }

    public Reautenticacion reautenticar(String idToken) {
        Claims c = leer(idToken);
        return new Reautenticacion(c.getSubject(), c.get("email", String.class),
                c.getIssuedAt() == null ? null : c.getIssuedAt().toInstant());
    }

    private Claims leer(String idToken) {
        // A blank client id, a null token or a blank token is rejected before any parsing or key
        // fetch.
        if (clientId.isBlank() || idToken == null || idToken.isBlank()) {
            throw invalido();
        }
        try {
            // The parser calls the locator with the token header to pick the key, checks that the
            // audience contains clientId, and rejects expired tokens by default.
            Claims claims = Jwts.parser()
                    .keyLocator(new LocatorAdapter<Key>() {
                        @Override
                        protected Key locate(JwsHeader header) {
                            return llave(header.getKeyId());
                        }
                    })
                    .requireAudience(clientId)
                    .build()
                    .parseSignedClaims(idToken)
                    .getPayload();
            // A token without a subject is rejected because both records use the subject as the
            // account identity.
            if (!EMISORES.contains(claims.getIssuer()) || claims.getSubject() == null) {
                throw invalido();
            }
            return claims;
        } catch (JwtException | IllegalArgumentException ex) {
            throw invalido();
        }
    }

    private Key llave(String kid) {
        Key llave = kid == null ? null : llaves.get(kid);
        Instant ahora = Instant.now();
        boolean vencidas = cargadas.plus(VIDA_LLAVES).isBefore(ahora);
        // && binds before ||, so a reload happens when the keys are expired, or when the key is
        // unknown and the last load is over a minute old; loaded at 10:00:00, an unknown id at
        // 10:00:30 is rejected without a fetch, at 10:01:30 it fetches.
        if (llave == null && cargadas.plus(ESPERA_RECARGA).isBefore(ahora) || vencidas) {
            cargar();
            llave = kid == null ? null : llaves.get(kid);
        }
        if (llave == null) {
            // leer catches this and turns it into NoAutenticadoException.
            throw new JwtException("Llave de Google desconocida: " + kid);
        }
        return llave;
    }

    private synchronized void cargar() {
        try {
            HttpResponse<String> r = http.send(HttpRequest.newBuilder(certsUrl).timeout(Duration.ofSeconds(5)).build(),
                    HttpResponse.BodyHandlers.ofString());
            // On a non-200 response or an I/O failure, the old keys and load time stay as they
            // were.
            if (r.statusCode() != 200) {
                throw new JwtException("Las llaves de Google respondieron " + r.statusCode());
            }
            Map<String, Key> nuevas = new HashMap<>();
            // Keys are indexed by their kid; if two keys share an id, the later one wins.
            for (Jwk<?> jwk : Jwks.setParser().build().parse(r.body()).getKeys()) {
                nuevas.put(jwk.getId(), jwk.toKey());
            }
            // The whole map is swapped before the load time changes, so readers never see a
            // half-filled map.
            llaves = nuevas;
            cargadas = Instant.now();
        } catch (IOException e) {
            throw new JwtException("No se pudieron leer las llaves de Google", e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the exception is thrown, so callers still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new JwtException("No se pudieron leer las llaves de Google", e);
        }
    }

    /**
     * Every failure gives the same code and message, so the caller cannot tell why a token was
     * refused.
     */
    private static NoAutenticadoException invalido() {
        return new NoAutenticadoException(CodigoError.SESION_INVALIDA,
                "No se pudo verificar tu cuenta de Google. Inténtalo de nuevo.");
    }
}
