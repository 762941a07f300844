/*
 * Binds the welvitia.jwt settings for signing, issuer, audience and access-token lifetime in
 * minutes.
 */
package com.welvitia.security.jwt;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "welvitia.jwt")
public record JwtProperties(
    String secret,
    String issuer,
    String audience,
    long accessTokenMinutes
) {}
