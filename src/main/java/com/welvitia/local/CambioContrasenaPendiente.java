package com.welvitia.local;

import com.welvitia.common.exception.AccesoDenegadoException;
import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.tenant.TenantContext;
import com.welvitia.security.cuenta.Cuenta;
import com.welvitia.security.cuenta.CuentaRepository;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.UUID;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.lang.NonNull;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Mientras la cuenta en sesión tenga pendiente cambiar la contraseña que le dio
 * el administrador, este interceptor solo deja pasar lo necesario para cambiarla
 * (`/auth/`, `/cuenta/contrasena`), lo propio de la instalación local y algunas
 * lecturas; todo lo demás responde con {@code DEBE_CAMBIAR_CONTRASENA}. Solo
 * existe en la edición local.
 *
 * <p>Es un {@link HandlerInterceptor}: toma la cuenta autenticada del
 * {@link TenantContext}. Sin cuenta autenticada no hace nada.
 */
@Configuration
@ConditionalOnProperty(name = "welvitia.edicion", havingValue = "LOCAL")
public class CambioContrasenaPendiente implements HandlerInterceptor, WebMvcConfigurer {

    /** Rutas que SÍ deja pasar con el cambio pendiente. */
    private static final List<String> PERMITIDO = List.of(
            "/api/v1/auth/",
            "/api/v1/cuenta/contrasena",
            "/api/v1/local/",
            "/api/v1/errores-cliente");

    /** Lecturas que se permiten con el cambio pendiente, solo con `GET`. */
    private static final List<String> LECTURAS_PERMITIDAS = List.of(
            "/api/v1/negocio/estado", "/api/v1/permisos/mios", "/api/v1/cuenta/preferencias");

    private final CuentaRepository cuentas;

    public CambioContrasenaPendiente(CuentaRepository cuentas) {
        this.cuentas = cuentas;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // This same bean is registered as the interceptor, and paths outside /api are never
        // checked.
        registry.addInterceptor(this).addPathPatterns("/api/**");
    }

    @Override
    public boolean preHandle(@NonNull HttpServletRequest request,
                             @NonNull HttpServletResponse response,
                             @NonNull Object handler) {
        UUID cuentaId = TenantContext.getUsuarioId();
        // getRequestURI includes any context path and no query string, so the prefixes and exact
        // paths are matched against that raw form.
        String ruta = request.getRequestURI();
        if (cuentaId == null
                || PERMITIDO.stream().anyMatch(ruta::startsWith)
                || ("GET".equals(request.getMethod()) && LECTURAS_PERMITIDAS.contains(ruta))) {
            return true;
        }
        boolean pendiente = cuentas.findById(cuentaId)
                .map(Cuenta::isDebeCambiarContrasena)
                .orElse(false);
        if (pendiente) {
            throw new AccesoDenegadoException(CodigoError.DEBE_CAMBIAR_CONTRASENA,
                    "Antes de seguir, cambia la contraseña que te dio el administrador.");
        }
        return true;
    }
}
