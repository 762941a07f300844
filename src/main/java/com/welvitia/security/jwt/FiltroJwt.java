/*
 * Reads "Authorization: Bearer" on every request, also on public paths, and turns a valid access
 * token of a live session into the UsuarioAutenticado principal (authorities ROLE_<rol>) and the
 * TenantContext. An invalid token or one of a revoked or expired session leaves the request
 * anonymous, so protected paths answer 401. TenantContext is cleared when the request ends.
 */
package com.welvitia.security.jwt;

import com.welvitia.common.tenant.TenantContext;

import io.jsonwebtoken.JwtException;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.http.HttpHeaders;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/** Filtro de autenticación por JWT. */
public class FiltroJwt extends OncePerRequestFilter {

    private static final String PREFIJO = "Bearer ";

    private final JwtService jwtService;
    private final JdbcTemplate jdbc;

    public FiltroJwt(JwtService jwtService, JdbcTemplate jdbc) {
        this.jwtService = jwtService;
        this.jdbc = jdbc;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
            FilterChain chain) throws ServletException, IOException {
        try {
            UsuarioAutenticado usuario = usuario(request.getHeader(HttpHeaders.AUTHORIZATION));
            if (usuario != null) {
                var autoridades = usuario.roles().stream()
                        .map(rol -> new SimpleGrantedAuthority("ROLE_" + rol)).toList();
                SecurityContextHolder.getContext().setAuthentication(
                        new UsernamePasswordAuthenticationToken(usuario, null, autoridades));
                TenantContext.set(usuario.tenantId() != null ? usuario.tenantId() : TenantContext.SIN_TENANT,
                        usuario.cuentaId());
            }
            chain.doFilter(request, response);
        } finally {
            TenantContext.clear();
        }
    }

    private UsuarioAutenticado usuario(String cabecera) {
        if (cabecera == null || !cabecera.startsWith(PREFIJO)) {
            return null;
        }
        try {
            UsuarioAutenticado usuario = jwtService.leerAccessToken(cabecera.substring(PREFIJO.length()).trim());
            return sesionVigente(usuario) ? usuario : null;
        } catch (JwtException | IllegalArgumentException ex) {
            return null;
        }
    }

    /** La sesión del token sigue abierta y su cuenta activa; anota su último uso. */
    private boolean sesionVigente(UsuarioAutenticado usuario) {
        return jdbc.update("""
                UPDATE sesiones s SET ultimo_uso = now()
                 WHERE s.id = ? AND s.cuenta_id = ? AND NOT s.revocada AND s.expira > now()
                   AND EXISTS (SELECT 1 FROM cuentas c WHERE c.id = s.cuenta_id AND c.activo)
                """, usuario.sesionId(), usuario.cuentaId()) == 1;
    }
}
