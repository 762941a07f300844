/*
 * Issues and reads the signed tokens (HS256, welvitia.jwt.*): the access token that the JWT filter
 * turns back into a UsuarioAutenticado, and the short pre-authentication token that only lets an
 * account recover or delete a business in deletion. Each carries its type, so neither passes as the
 * other.
 */
package com.welvitia.security.jwt;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.crypto.SecretKey;

import org.springframework.stereotype.Service;

/** Emisión y lectura de los tokens JWT. */
@Service
public class JwtService {

    static final String TIPO = "typ";
    static final String TIPO_ACCESO = "acceso";
    static final String TIPO_PREAUTH = "preauth";
    private static final Duration VIDA_PREAUTH = Duration.ofMinutes(10);

    private final JwtProperties props;
    private final SecretKey llave;

    public JwtService(JwtProperties props) {
        this.props = props;
        this.llave = Keys.hmacShaKeyFor(props.secret().getBytes(StandardCharsets.UTF_8));
    }

    public String generarAccessToken(UUID cuentaId, UUID tenantId, UUID sesionId, List<String> roles) {
        var builder = base(cuentaId, Duration.ofMinutes(props.accessTokenMinutes()))
                .claim(TIPO, TIPO_ACCESO)
                .claim("sid", sesionId.toString())
                .claim("roles", roles);
        if (tenantId != null) {
            builder.claim("tid", tenantId.toString());
        }
        return builder.compact();
    }

    public long segundosDeVidaAccessToken() {
        return props.accessTokenMinutes() * 60;
    }

    /** Lee un access token; lanza {@link JwtException} si no es válido, venció o no es de acceso. */
    public UsuarioAutenticado leerAccessToken(String token) {
        Claims claims = leer(token, TIPO_ACCESO);
        String tid = claims.get("tid", String.class);
        @SuppressWarnings("unchecked")
        List<String> roles = claims.get("roles", List.class);
        return new UsuarioAutenticado(UUID.fromString(claims.getSubject()),
                tid == null ? null : UUID.fromString(tid),
                UUID.fromString(claims.get("sid", String.class)),
                roles == null ? List.of() : List.copyOf(roles));
    }

    /** Token de preautenticación: solo identifica la cuenta, por diez minutos. */
    public String generarPreauth(UUID cuentaId) {
        return base(cuentaId, VIDA_PREAUTH).claim(TIPO, TIPO_PREAUTH).compact();
    }

    public long segundosDeVidaPreauth() {
        return VIDA_PREAUTH.toSeconds();
    }

    /** La cuenta del token de preautenticación; lanza JwtException o IllegalArgumentException. */
    public UUID validarPreauth(String token) {
        if (token == null || token.isBlank()) {
            throw new IllegalArgumentException("Falta el token");
        }
        return UUID.fromString(leer(token, TIPO_PREAUTH).getSubject());
    }

    private io.jsonwebtoken.JwtBuilder base(UUID cuentaId, Duration vida) {
        Instant ahora = Instant.now();
        return Jwts.builder()
                .subject(cuentaId.toString())
                .issuer(props.issuer())
                .audience().add(props.audience()).and()
                .issuedAt(Date.from(ahora))
                .expiration(Date.from(ahora.plus(vida)))
                .signWith(llave);
    }

    private Claims leer(String token, String tipo) {
        Claims claims = Jwts.parser()
                .verifyWith(llave)
                .requireIssuer(props.issuer())
                .requireAudience(props.audience())
                .build()
                .parseSignedClaims(token)
                .getPayload();
        if (!tipo.equals(claims.get(TIPO, String.class))) {
            throw new JwtException("Tipo de token incorrecto");
        }
        return claims;
    }
}
