/*
 * Answers what the authenticated user may do in the tenant carried by the user principal. mios
 * resolves the user, handles SOPORTE early, loads the current access through findVigente and lists
 * permission names. miAccesoId reuses mios. miAccesoIdSiHay repeats the lookup but returns empty
 * instead of throwing.
 */
package com.welvitia.security.acceso;

import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.RecursoNoEncontradoException;
import com.welvitia.security.jwt.UsuarioAutenticado;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class PermisoService {

    private final AccesoRepository accesoRepo;

    public PermisoService(AccesoRepository accesoRepo) {
        this.accesoRepo = accesoRepo;
    }

    /** Mis permisos en el negocio activo. El administrador los tiene todos. */
    public MisPermisosResponse mios() {
        // A missing user and a user without a tenantId end in the same not-found error.
        UsuarioAutenticado u = VerificadorPermisos.usuarioActual()
                .filter(usuario -> usuario.tenantId() != null)
                .orElseThrow(PermisoService::sinAcceso);
        // Checked before the repository, so SOPORTE never needs an access row; the result has a
        // null id, admin false and no permissions.
        if (u.roles().contains("SOPORTE")) {
            return new MisPermisosResponse(null, false, List.of());
        }

        // findVigente also requires an active tenant with no deletion request, so a deactivated
        // tenant also ends in sinAcceso.
        Acceso acceso = accesoRepo.findVigente(u.cuentaId(), u.tenantId()).orElseThrow(PermisoService::sinAcceso);

        // Admin status comes from the token's roles, not from the access row.
        boolean admin = u.roles().contains("ADMINISTRADOR");
        // El administrador tiene todos los permisos.
        List<String> permisos = (admin
                        ? Arrays.stream(Permiso.values())
                        : acceso.getPermisos().stream())
                .map(Enum::name)
                .sorted()
                .toList();

        return new MisPermisosResponse(acceso.getId(), admin, permisos);
    }

    /** Mi acceso vigente en el negocio activo. */
    public UUID miAccesoId() {
        // Throws in the same cases as mios, and returns null for SOPORTE.
        return mios().accesoId();
    }

    /**
     * Como miAccesoId, pero vacío en lugar de lanzar: sin negocio activo, con rol SOPORTE o sin
     * acceso vigente.
     */
    public Optional<UUID> miAccesoIdSiHay() {
        Optional<UsuarioAutenticado> u = VerificadorPermisos.usuarioActual()
                .filter(usuario -> usuario.tenantId() != null && !usuario.roles().contains("SOPORTE"));
        if (u.isEmpty()) {
            return Optional.empty();
        }
        // Also empty when there is no current access or the tenant is inactive or pending
        // deletion.
        return accesoRepo.findVigente(u.get().cuentaId(), u.get().tenantId()).map(Acceso::getId);
    }

    private static RecursoNoEncontradoException sinAcceso() {
        return new RecursoNoEncontradoException(CodigoError.EMPLEADO_NO_ENCONTRADO, "No tienes acceso a este negocio.");
    }

    /** accesoId es null para SOPORTE. */
    public record MisPermisosResponse(UUID accesoId, boolean admin, List<String> permisos) {}
}
