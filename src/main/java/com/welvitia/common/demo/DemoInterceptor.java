/*
 * Rejects sensitive writes made from within the demo tenant before they reach a controller.
 * preHandle lets reads and non-demo tenants through, then compares the request URI against a fixed
 * table of path prefixes. On the first match it throws AccesoDenegadoException with that entry's
 * action text, and any URI with no matching prefix continues unchanged.
 */
package com.welvitia.common.demo;

import com.welvitia.common.exception.AccesoDenegadoException;
import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.tenant.TenantContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.util.UrlPathHelper;

/**
 * Protege el negocio demo: las escrituras (todo método que no sea GET/HEAD/OPTIONS) hechas desde el
 * tenant demo se rechazan si su ruta empieza por una de las rutas bloqueadas, con un mensaje que dice
 * qué no se puede hacer en la demo. El resto de peticiones pasa sin cambios.
 */
@Component
public class DemoInterceptor implements HandlerInterceptor {

    /**
     * Method names are compared exactly as the request reports them, so only these three uppercase
     * verbs count as reads.
     */
    private static final Set<String> LECTURA = Set.of("GET", "HEAD", "OPTIONS");

    /** Escrituras delicadas que el demo SÍ rechaza (ruta → qué no se puede hacer en la demo). */
    private static final Map<String, String> BLOQUEADAS = new LinkedHashMap<>();

    static {
        // LinkedHashMap keeps insertion order, so the first matching prefix decides the message;
        // this only matters if a prefix is added that is itself a prefix of another.
        BLOQUEADAS.put("/api/v1/cuenta/contrasena", "cambiar la contraseña");
        BLOQUEADAS.put("/api/v1/cuenta/eliminar", "eliminar la cuenta");
        BLOQUEADAS.put("/api/v1/auth/sesiones", "cerrar las sesiones");
        BLOQUEADAS.put("/api/v1/auth/negocios", "crear otro negocio");
        BLOQUEADAS.put("/api/v1/auth/crear-contrasena", "cambiar la contraseña");
        BLOQUEADAS.put("/api/v1/negocio/eliminacion", "eliminar el negocio");
        BLOQUEADAS.put("/api/v1/negocio/exportacion", "exportar la información");
        BLOQUEADAS.put("/api/v1/negocio/importacion", "importar datos");
        BLOQUEADAS.put("/api/v1/empleados", "cambiar el equipo ni enviar invitaciones");
    }

    private final NegocioDemo demo;

    public DemoInterceptor(NegocioDemo demo) {
        this.demo = demo;
    }

    @Override
    public boolean preHandle(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response, @NonNull Object handler) {
        // Las lecturas pasan siempre; las escrituras solo se revisan en el tenant demo.
        if (LECTURA.contains(request.getMethod()) || !demo.esDemo(TenantContext.getTenantId())) {
            return true;
        }
        // Matching is by plain string prefix, so /api/v1/empleados also covers any subpath such as
        // /api/v1/empleados/7.
        String ruta = UrlPathHelper.defaultInstance.getRequestUri(request);
        for (Map.Entry<String, String> bloqueada : BLOQUEADAS.entrySet()) {
            if (ruta.startsWith(bloqueada.getKey())) {
                // The request is aborted by throwing rather than returning false; for
                // /api/v1/negocio/exportacion the message becomes "En la demo no se puede exportar
                // la información."
                throw new AccesoDenegadoException(CodigoError.DEMO_NO_PERMITIDO,
                        "En la demo no se puede " + bloqueada.getValue() + ".");
            }
        }
        return true; // el resto se permite
    }
}
