/*
 * Random tokens for links sent by e-mail and for refresh tokens. Only the SHA-256 hash is stored,
 * so a leaked table does not give working links.
 */
package com.welvitia.security.token;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

/** Tokens aleatorios y su hash. */
public final class TokenAleatorio {

    private static final SecureRandom AZAR = new SecureRandom();

    private TokenAleatorio() {
    }

    /** 32 bytes aleatorios en Base64 URL sin relleno (43 caracteres). */
    public static String nuevo() {
        byte[] bytes = new byte[32];
        AZAR.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** SHA-256 del token, en hexadecimal. */
    public static String hash(String token) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(sha.digest(token.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
