/*
 * Decides whether the current authenticated user holds a module permission. The principal is read
 * from Spring Security's context, and a user with a null tenantId is refused. ADMINISTRADOR grants
 * every permission without a query, while EMPLEADO is checked in AccesoRepository by account and
 * tenant. The String overload feeds SpEL, exigir turns a false answer into an exception, and the
 * class-level read-only transaction covers the repository lookup.
 */
package com.welvitia.security.acceso;

import com.welvitia.common.exception.AccesoDenegadoException;
import com.welvitia.common.exception.CodigoError;
import com.welvitia.security.jwt.UsuarioAutenticado;

import java.util.Locale;
import java.util.Optional;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * El enforcement de permisos por módulo. Un {@code ADMINISTRADOR}
 * tiene todos; para un {@code EMPLEADO} se consulta el {@link Acceso} en el tenant del
 * token. Un usuario <em>de plataforma</em> ({@code tenantId == null}, sin
 * acceso) no tiene ningún permiso de negocio.
 *
 * <p>Bean {@code "permisos"}: los controladores le delegan la decisión para que
 * las reglas vivan en un solo lugar.
 */
@Component("permisos")
@Transactional(readOnly = true)
public class VerificadorPermisos {

  private final AccesoRepository accesoRepo;

  public VerificadorPermisos(AccesoRepository accesoRepo) {
    this.accesoRepo = accesoRepo;
  }

  /** Variante para {@code @PreAuthorize("@permisos.tiene('VENTAS')")} desde SpEL. */
  public boolean tiene(String permiso) {
    // A name that matches no Permiso constant makes valueOf throw IllegalArgumentException instead
    // of returning false.
    return tiene(Permiso.valueOf(permiso));
  }

  public boolean tiene(Permiso permiso) {
    Optional<UsuarioAutenticado> usuario = usuarioActual();
    if (usuario.isEmpty() || usuario.get().tenantId() == null) {
      return false; // sin identidad, o de plataforma sin negocio activo
    }
    UsuarioAutenticado u = usuario.get();
    // Checked before the repository, so an administrator never triggers a query.
    if (u.roles().contains("ADMINISTRADOR")) {
      return true; // todo permiso en su tenant
    }
    // A user with neither role gets false, and the && queries the repository only for EMPLEADO.
    return u.roles().contains("EMPLEADO")
        && accesoRepo.tienePermiso(u.cuentaId(), u.tenantId(), permiso);
  }

  /** Lanza {@link AccesoDenegadoException} si no tiene el permiso. */
  public void exigir(Permiso permiso) {
    if (!tiene(permiso)) {
      // Locale.ROOT keeps the lowercased label independent of the server's default locale.
      throw new AccesoDenegadoException(
          CodigoError.SIN_PERMISO,
          "No tienes permiso para " + permiso.etiqueta().toLowerCase(Locale.ROOT) + ".");
    }
  }

  /** ¿El usuario actual es ADMINISTRADOR en su negocio activo? */
  public boolean esAdmin() {
    // Unlike tiene, this does not reject a null tenantId and checks only the role.
    return usuarioActual()
        .map(u -> u.roles().contains("ADMINISTRADOR"))
        .orElse(false);
  }

  /** @return el usuario del {@code SecurityContext}, o vacío si es anónimo. */
  static Optional<UsuarioAutenticado> usuarioActual() {
    Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    // A principal of any other type, such as the one of an anonymous token, yields empty.
    if (auth != null && auth.getPrincipal() instanceof UsuarioAutenticado usuario) {
      return Optional.of(usuario);
    }
    return Optional.empty();
  }
}
