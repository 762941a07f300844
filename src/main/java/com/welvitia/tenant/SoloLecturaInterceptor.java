/*
 * Runs before each API handler and decides whether a write may go ahead. It returns true to
 * continue or throws AccesoDenegadoException to stop the request. The checks run in a fixed order
 * that decides which rule wins: requests with no tenant and read methods, then the error-report
 * path, then the support role, then the always-open prefixes, then license transfer, and last the
 * tenant's own expiry. Only the last step reads the database.
 */
package com.welvitia.tenant;

import com.welvitia.common.edicion.ExtrasHabilitados;
import com.welvitia.common.exception.AccesoDenegadoException;
import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.tenant.TenantContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.lang.NonNull;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Bloquea los cambios de un negocio que está en solo lectura: sin plan activo, con la licencia
 * trasladada a otro equipo o visitado por el soporte.
 *
 * <p>Las peticiones de lectura (GET/HEAD/OPTIONS) pasan siempre, igual que las que no son de un
 * negocio. El reporte de errores del navegador pasa siempre. El soporte solo puede salir del modo
 * soporte. Con la licencia vencida o trasladada siguen pasando las rutas de
 * {@link #PERMITIDO_SI_VENCIO}.
 */
@Component
public class SoloLecturaInterceptor implements HandlerInterceptor {

    private static final Set<String> LECTURA = Set.of("GET", "HEAD", "OPTIONS");
    private static final String ROL_SOPORTE = "ROLE_SOPORTE";
    /**
     * This is a prefix, and its trailing slash limits it to paths below /soporte/.
     */
    private static final String SALIR_DE_SOPORTE = "/api/v1/auth/soporte/";
    /**
     * Ruta exacta a la que el navegador reporta sus errores; pasa siempre, también en modo soporte.
     */
    private static final String ERRORES_DEL_NAVEGADOR = "/api/v1/errores-cliente";
    /**
     * Cambios que siguen pasando con la licencia vencida o trasladada.
     */
    private static final List<String> PERMITIDO_SI_VENCIO = List.of(
            "/api/v1/auth/",
            "/api/v1/cuenta/",
            "/api/v1/negocio/soporte-visto",
            "/api/v1/negocio/exportacion",
            "/api/v1/negocio/eliminacion",
            "/api/v1/notificaciones");

    private final TenantRepository tenants;
    /** Licencia: dice si se trasladó a otro equipo. */
    private final ExtrasHabilitados licencia;

    public SoloLecturaInterceptor(TenantRepository tenants, ExtrasHabilitados licencia) {
        this.tenants = tenants;
        this.licencia = licencia;
    }

    @Override
    public boolean preHandle(@NonNull HttpServletRequest request,
                             @NonNull HttpServletResponse response,
                             @NonNull Object handler) {
        UUID tenantId = TenantContext.getTenantId();
        // Reads and requests with no tenant return before anything else is checked, so they never
        // trigger a database lookup here.
        if (TenantContext.SIN_TENANT.equals(tenantId) || LECTURA.contains(request.getMethod())) {
            return true;
        }
        String ruta = request.getRequestURI();
        // El reporte de errores del navegador pasa siempre, también desde la pantalla del soporte.
        if (ruta.equals(ERRORES_DEL_NAVEGADOR)) {
            return true;
        }
        // El soporte en modo soporte SOLO lee. Salir del modo queda siempre permitido.
        if (esSoporte()) {
            if (ruta.startsWith(SALIR_DE_SOPORTE)) {
                return true;
            }
            throw new AccesoDenegadoException(CodigoError.MODO_SOPORTE,
                    "Estás en modo soporte (solo lectura): no se puede cambiar nada.");
        }
        // Estas rutas siguen abiertas aunque el negocio esté en solo lectura.
        if (PERMITIDO_SI_VENCIO.stream().anyMatch(ruta::startsWith)) {
            return true;
        }
        // Licencia trasladada → este equipo queda en solo lectura: ver y exportar, nada que cambie.
        if (licencia.trasladada()) {
            throw new AccesoDenegadoException(CodigoError.LICENCIA_EN_OTRO_EQUIPO,
                    "Esta licencia se pasó a otro equipo: aquí solo puedes ver y exportar tu información.");
        }
        // If the tenant id finds no row, the result is false and the request is let through.
        boolean soloLectura = tenants.findById(tenantId)
                .map(t -> t.soloLectura(Instant.now()))
                .orElse(false);
        if (soloLectura) {
            throw new AccesoDenegadoException(CodigoError.LICENCIA_VENCIDA,
                    "Tu negocio no tiene un plan activo: puedes ver todo, pero no hacer cambios "
                            + "hasta adquirir un plan.");
        }
        return true;
    }

    private static boolean esSoporte() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        return auth != null && auth.getAuthorities().stream()
                .anyMatch(a -> ROL_SOPORTE.equals(a.getAuthority()));
    }
}
