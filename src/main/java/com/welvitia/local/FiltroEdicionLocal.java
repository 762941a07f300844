/*
 * Servlet filter for the local edition that runs once per request, and only for paths under /api/.
 * ruta normalises the path and rechazo checks it against the switched-off routes. Unless the path
 * is a local or browser-error route, rechazo then checks the installation state reported by
 * ActivacionLocalService. A rejection goes to the shared HandlerExceptionResolver instead of being
 * written here, and the chain is not continued. Otherwise the request passes on unchanged.
 */
package com.welvitia.local;

import com.welvitia.common.exception.AccesoDenegadoException;
import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.RecursoNoEncontradoException;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.servlet.HandlerExceptionResolver;

/**
 * Filtro de la edición local: responde "no disponible" a las rutas de la API
 * que no existen en WelviTia Local y rechaza el resto de la API mientras el
 * equipo no esté activado.
 */
@Component
// Entre los primeros filtros de la cadena.
@Order(Ordered.HIGHEST_PRECEDENCE + 10)
@ConditionalOnProperty(name = "welvitia.edicion", havingValue = "LOCAL")
public class FiltroEdicionLocal extends OncePerRequestFilter {

    private static final String API = "/api/";
    private static final String LOCAL = "/api/v1/local/";
    /** Los errores que manda el navegador pasan aunque el equipo no esté activado. */
    private static final String ERRORES_DEL_NAVEGADOR = "/api/v1/errores-cliente";

    /** Prefijos de rutas que no están disponibles en la edición local. */
    private static final List<String> APAGADOS = List.of(
            "/api/v1/auth/google",
            "/api/v1/auth/registrar-negocio",
            "/api/v1/auth/verificar-correo",
            "/api/v1/auth/reenviar-codigo",
            "/api/v1/auth/crear-primer-negocio",
            "/api/v1/auth/recuperar-negocio",
            "/api/v1/auth/eliminar-cuenta",
            "/api/v1/auth/recuperar-contrasena",
            "/api/v1/auth/restablecer-contrasena",
            "/api/v1/auth/estado-enlace-contrasena",
            "/api/v1/auth/crear-contrasena",
            "/api/v1/auth/soporte",
            "/api/v1/admin",
            "/api/v1/invitaciones",
            "/api/v1/empleados/invitaciones",
            "/api/v1/negocio/eliminacion",
            "/api/v1/cuenta/eliminar",
            "/api/v1/cuenta/terminos",
            "/api/v1/copias-nube",
            "/api/v1/licencia-local");

    /** Rutas exactas que solo se apagan para POST. */
    private static final Set<String> APAGADOS_POST = Set.of("/api/v1/empleados");

    private final ActivacionLocalService activacion;
    private final HandlerExceptionResolver resolver;

    public FiltroEdicionLocal(ActivacionLocalService activacion,
                              @Qualifier("handlerExceptionResolver") HandlerExceptionResolver resolver) {
        this.activacion = activacion;
        this.resolver = resolver;
    }

    @Override
    protected boolean shouldNotFilter(@NonNull HttpServletRequest request) {
        // Anything outside /api/ skips both checks, so it is served even while the device is not
        // activated.
        return !ruta(request).startsWith(API);
    }

    @Override
    protected void doFilterInternal(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response,
                                    @NonNull FilterChain chain) throws ServletException, IOException {
        String ruta = ruta(request);
        RuntimeException rechazo = rechazo(request.getMethod(), ruta);
        if (rechazo != null) {
            // Por el manejador de siempre: la respuesta sale como el resto de errores.
            resolver.resolveException(request, response, null, rechazo);
            // Returning without chain.doFilter keeps the request from reaching any controller.
            return;
        }
        chain.doFilter(request, response);
    }

    /** Lo que se queda afuera, y con qué cara; nulo si se deja pasar. */
    private RuntimeException rechazo(String metodo, String ruta) {
        // Switched-off routes are tested before activation, so they answer not-found even on a
        // device that is not activated. Example: POST /api/v1/empleados/7/invitacion-importada
        // fails the first two tests and matches the third.
        if (APAGADOS.stream().anyMatch(ruta::startsWith)
                || ("POST".equals(metodo) && APAGADOS_POST.contains(ruta))
                // Las invitaciones importadas de un empleado tampoco existen en local.
                || (ruta.startsWith("/api/v1/empleados/") && ruta.endsWith("/invitacion-importada"))) {
            return new RecursoNoEncontradoException(CodigoError.NO_DISPONIBLE_EN_LOCAL,
                    "Esto no está disponible en WelviTia Local.");
        }
        // Paths under /api/v1/local/ and the exact browser-error path skip the activation check.
        // The !startsWith(API) test only matters if rechazo is reached without shouldNotFilter,
        // which already excludes such paths.
        if (!ruta.startsWith(API) || ruta.startsWith(LOCAL) || ruta.equals(ERRORES_DEL_NAVEGADOR)) {
            return null;
        }
        // The switch expression has no default, so it must name every state estadoInstalacion can
        // return. Only ACTIVADO lets the request through.
        return switch (activacion.estadoInstalacion()) {
            case ACTIVADO -> null;
            case SIN_ACTIVAR -> new AccesoDenegadoException(CodigoError.EQUIPO_SIN_ACTIVAR,
                    "WelviTia Local todavía no está activado en este equipo.");
            case OTRO_EQUIPO -> new AccesoDenegadoException(CodigoError.EQUIPO_CAMBIO,
                    "Este equipo cambió (por ejemplo, se reinstaló Windows)."
                            + " Ingresa la llave nueva que te dé el soporte de WelviTia.");
            case REVISION_VENCIDA -> new AccesoDenegadoException(CodigoError.REVISION_VENCIDA,
                    "La llave de revisión venció. Ingresa una llave nueva de WelviTia.");
        };
    }

    /** La ruta relativa a la aplicación, sin la barra final que se cuela. */
    private static String ruta(HttpServletRequest request) {
        String uri = request.getRequestURI();
        String contexto = request.getContextPath();
        // Strips the context path and then one trailing slash. With context "/app",
        // "/app/api/v1/admin/" becomes "/api/v1/admin". A lone "/" is kept by the length check.
        String ruta = (contexto != null && !contexto.isEmpty()) ? uri.substring(contexto.length()) : uri;
        return (ruta.length() > 1 && ruta.endsWith("/")) ? ruta.substring(0, ruta.length() - 1) : ruta;
    }
}
