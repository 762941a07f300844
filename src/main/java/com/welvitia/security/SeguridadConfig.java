/*
 * The security setup: stateless, JWT in the Authorization header, method security for the
 * @PreAuthorize rules (and the @permisos bean), BCrypt for passwords, and problem JSON for 401 and
 * 403. The public entry points are listed here; everything else under /api needs a session.
 */
package com.welvitia.security;

import com.welvitia.security.filtro.RateLimitProperties;
import com.welvitia.security.jwt.FiltroJwt;
import com.welvitia.security.jwt.JwtProperties;
import com.welvitia.security.jwt.JwtService;
import com.welvitia.security.recuperacion.RecuperacionProperties;
import com.welvitia.security.sesion.SesionProperties;
import com.welvitia.security.verificacion.VerificacionProperties;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.web.servlet.HandlerExceptionResolver;

/** Configuración de seguridad. */
@Configuration
@EnableMethodSecurity
@EnableConfigurationProperties({JwtProperties.class, SesionProperties.class, RateLimitProperties.class,
        RecuperacionProperties.class, VerificacionProperties.class})
public class SeguridadConfig {

    /** Rutas que no exigen sesión. */
    private static final String[] PUBLICAS = {
        "/api/v1/auth/login", "/api/v1/auth/refresh", "/api/v1/auth/logout",
        "/api/v1/auth/google", "/api/v1/auth/registrar-negocio", "/api/v1/auth/verificar-correo",
        "/api/v1/auth/reenviar-codigo", "/api/v1/auth/crear-primer-negocio",
        "/api/v1/auth/recuperar-negocio", "/api/v1/auth/eliminar-cuenta",
        "/api/v1/auth/recuperar-contrasena", "/api/v1/auth/estado-enlace-contrasena",
        "/api/v1/auth/restablecer-contrasena",
        "/api/v1/publico/**", "/robots.txt",
        "/api/v1/invitaciones/**",
        "/api/v1/licencia-local/**", "/api/v1/copias-nube/**",
        "/api/v1/local/**",
        "/error"
    };

    // Builds the single filter chain; FiltroJwt is created here with new, not as a bean, so it
    // runs only inside this chain, before UsernamePasswordAuthenticationFilter, reading
    // credentials with JwtService and JdbcTemplate.
    @Bean
    SecurityFilterChain cadenaSeguridad(HttpSecurity http, JwtService jwtService, JdbcTemplate jdbc,
            HandlerExceptionResolver handlerExceptionResolver) throws Exception {
        // Matchers are tried in order and the first match wins: OPTIONS preflights on any path
        // pass, then PUBLICAS, then the rest of /api needs authentication, and paths outside /api
        // are open. The empty cors block applies Spring's default CORS handling. Both the 401 and
        // 403 handlers pass the exception to the HandlerExceptionResolver, so they come out
        // through the same error handling as controller exceptions.
        return http
                .csrf(csrf -> csrf.disable())
                .cors(cors -> { })
                .httpBasic(basic -> basic.disable())
                .formLogin(form -> form.disable())
                .logout(logout -> logout.disable())
                .sessionManagement(s -> s.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .authorizeHttpRequests(auth -> auth
                        .requestMatchers(HttpMethod.OPTIONS, "/**").permitAll()
                        .requestMatchers(PUBLICAS).permitAll()
                        .requestMatchers("/api/**").authenticated()
                        .anyRequest().permitAll())
                .exceptionHandling(e -> e
                        .authenticationEntryPoint((req, res, ex) ->
                                handlerExceptionResolver.resolveException(req, res, null, ex))
                        .accessDeniedHandler((req, res, ex) ->
                                handlerExceptionResolver.resolveException(req, res, null, ex)))
                .addFilterBefore(new FiltroJwt(jwtService, jdbc), UsernamePasswordAuthenticationFilter.class)
                .build();
    }

    @Bean
    PasswordEncoder passwordEncoder() {
        // BCrypt with Spring's default strength; the encoder is shared by every bean that injects
        // PasswordEncoder.
        return new BCryptPasswordEncoder();
    }
}
