/*
 * Manages local-edition members who sign in with a username instead of an email. crear builds an
 * active, verified Cuenta with a hashed password and then an Acceso tying it to the current tenant
 * with a single role; the account is saved before the access that points to it. cambiarContrasena
 * and cambiarUsuario first go through otroMiembro, which rejects the tenant owner, the caller
 * themself and, unless the caller is the owner, any administrator. Every change is written to the
 * activity log as a readable sentence, and BloqueoCuenta counters are reset under the identifier
 * they were counted with.
 */
package com.welvitia.empleados;

import com.welvitia.actividad.AccionActividad;
import com.welvitia.actividad.RegistroActividad;
import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.ConflictoException;
import com.welvitia.common.exception.RecursoNoEncontradoException;
import com.welvitia.common.exception.ReglaNegocioException;
import com.welvitia.common.tenant.TenantContext;
import com.welvitia.empleados.dto.EmpleadoDtos;
import com.welvitia.local.dto.LocalDtos;
import com.welvitia.security.acceso.Acceso;
import com.welvitia.security.acceso.AccesoRepository;
import com.welvitia.security.auth.BloqueoCuenta;
import com.welvitia.security.cuenta.Cuenta;
import com.welvitia.security.cuenta.CuentaRepository;
import com.welvitia.security.rol.Rol;
import com.welvitia.security.rol.RolRepository;
import com.welvitia.security.sesion.SesionService;
import com.welvitia.tenant.TenantRepository;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Empleados con usuario y contraseña — SOLO en la versión local.
 */
@Service
@Transactional
@ConditionalOnProperty(name = "welvitia.edicion", havingValue = "LOCAL")
public class EmpleadoLocalService {

    private final AccesoRepository accesos;
    private final CuentaRepository cuentas;
    private final RolRepository roles;
    private final TenantRepository tenants;
    private final PasswordEncoder encoder;
    private final SesionService sesiones;

    private final BloqueoCuenta bloqueo;
    private final RegistroActividad actividad;

    public EmpleadoLocalService(AccesoRepository accesos, CuentaRepository cuentas,
                                RolRepository roles, TenantRepository tenants, PasswordEncoder encoder,
                                SesionService sesiones, BloqueoCuenta bloqueo,
                                RegistroActividad actividad) {
        this.accesos = accesos;
        this.cuentas = cuentas;
        this.roles = roles;
        this.tenants = tenants;
        this.encoder = encoder;
        this.sesiones = sesiones;
        this.bloqueo = bloqueo;
        this.actividad = actividad;
    }

    public EmpleadoDtos.EmpleadoResponse crear(LocalDtos.CrearEmpleadoLocalRequest req) {
        UUID tenant = TenantContext.getTenantId();
        // An unknown role name is a validation error raised before anything is written.
        Rol rol = roles.findByNombre(req.rol())
                .orElseThrow(() -> new ReglaNegocioException(CodigoError.VALIDACION, "Rol no válido."));
        // The username is checked before anything is created, so a clash leaves no half-built
        // account.
        if (!cuentas.identificadorLibre(req.usuario())) {
            throw new ConflictoException(CodigoError.USUARIO_EN_USO, "Ese usuario ya está en uso. Elige otro.");
        }

        Cuenta cuenta = new Cuenta();
        // The id is generated here so the access below can reference it right away.
        cuenta.setId(UUID.randomUUID());
        cuenta.setUsuario(req.usuario());
        cuenta.setPasswordHash(encoder.encode(req.contrasena()));
        cuenta.setNombre(req.nombre().trim());
        cuenta.setApellido(req.apellido().trim());
        // Phone and document go through EmpleadoService.normalizar, while first and last name are
        // only trimmed.
        cuenta.setTelefono(EmpleadoService.normalizar(req.telefono()));
        cuenta.setNumeroDocumento(EmpleadoService.normalizar(req.numeroDocumento()));
        cuenta.setActivo(true);
        // No verification step exists in this flow, so the account starts active and verified.
        cuenta.setVerificada(true);
        // La contraseña inicial la pone el administrador: el empleado la cambia al entrar por primera vez.
        cuenta.setDebeCambiarContrasena(true);
        cuentas.save(cuenta);

        Acceso acceso = new Acceso();
        acceso.setId(UUID.randomUUID());
        acceso.setCuentaId(cuenta.getId());
        acceso.setTenantId(tenant);
        // A mutable HashSet wrapping the role, since Set.of alone returns an immutable set that
        // later role edits could not modify.
        acceso.setRoles(new HashSet<>(Set.of(rol)));
        acceso.setActivo(true);
        accesos.save(acceso);

        // The sentence joins the trimmed full name, the role's label from
        // EmpleadoService.etiquetaRol and the new username.
        actividad.registrar(AccionActividad.EMPLEADO_CREADO, acceso.getId(),
                nombre(cuenta) + " entró al equipo como " + EmpleadoService.etiquetaRol(req.rol())
                        + " con el usuario " + cuenta.getUsuario() + ".");
        // The owner account id passed here is null if the tenant row does not exist.
        return EmpleadoService.toResponse(acceso, cuenta, dueno(tenant));
    }

    public void cambiarContrasena(UUID accesoId, String contrasena) {
        Acceso acceso = otroMiembro(accesoId,
                "La contraseña del dueño solo la cambia él (en Mi cuenta o con la llave).",
                "Tu propia contraseña se cambia en Mi cuenta.",
                "Solo el dueño le cambia la contraseña a otro administrador.");
        // orElseThrow without a supplier throws NoSuchElementException if the access points to a
        // missing account.
        Cuenta cuenta = cuentas.findById(acceso.getCuentaId()).orElseThrow();
        cuenta.setPasswordHash(encoder.encode(contrasena));
        cuenta.setDebeCambiarContrasena(true);
        // Que entre con la nueva, y una cuenta bloqueada por tanteos queda desbloqueada.
        sesiones.cerrarTodas(cuenta.getId());
        // Lockout counters are keyed by the sign-in identifier: the username when there is one,
        // otherwise the email.
        bloqueo.reiniciar(cuenta.getUsuario() != null ? cuenta.getUsuario() : cuenta.getEmail());
        actividad.registrar(AccionActividad.EMPLEADO_CONTRASENA_CAMBIADA, acceso.getId(),
                "El administrador le puso una contraseña nueva a " + nombre(cuenta)
                        + ": la cambiará al entrar.");
    }

    public EmpleadoDtos.EmpleadoResponse cambiarUsuario(UUID accesoId, String usuario) {
        Acceso acceso = otroMiembro(accesoId,
                "El dueño entra con su correo: no tiene usuario.",
                "No puedes cambiar tu propio usuario.",
                "Solo el dueño le cambia el usuario a otro administrador.");
        Cuenta cuenta = cuentas.findById(acceso.getCuentaId()).orElseThrow();
        String anterior = cuenta.getUsuario();
        // The new value goes through the email normalizer, so only a change that survives
        // normalization counts as a change.
        String nuevo = Cuenta.normalizarEmail(usuario);
        if (anterior == null) {
            // Quien entra con su correo no tiene usuario que cambiar.
            throw new ReglaNegocioException(CodigoError.VALIDACION, "Este miembro entra con su correo: no tiene usuario.");
        }
        // If the normalized value equals the current username, nothing is changed, logged or
        // reset, and the current member is returned.
        if (!nuevo.equals(anterior)) {
            // Uniqueness is checked only on a real change; otherwise the member's own username
            // would count as taken.
            if (!cuentas.identificadorLibre(nuevo)) {
                throw new ConflictoException(CodigoError.USUARIO_EN_USO, "Ese usuario ya está en uso. Elige otro.");
            }
            cuenta.setUsuario(nuevo);
            // Los intentos fallidos se contaban con el usuario anterior: se reinician.
            bloqueo.reiniciar(anterior);
            actividad.registrar(AccionActividad.EMPLEADO_EDITADO, acceso.getId(),
                    nombre(cuenta) + ": usuario " + anterior + " → " + nuevo + ".");
        }
        // Returns the member whether or not the username changed.
        return EmpleadoService.toResponse(acceso, cuenta, dueno(TenantContext.getTenantId()));
    }

    /**
     * El acceso de otro miembro del tenant sobre el que se puede cambiar la identidad de entrada
     * (contraseña o usuario): no el dueño, no uno mismo, y a otro administrador solo lo cambia el dueño.
     */
    private Acceso otroMiembro(UUID accesoId, String mensajeDueno, String mensajeUnoMismo, String mensajeAdmin) {
        UUID tenant = TenantContext.getTenantId();
        // An access of another tenant is reported as not found, the same as a missing one.
        Acceso acceso = accesos.findDeTenant(accesoId, tenant)
                .orElseThrow(() -> new RecursoNoEncontradoException(
                        CodigoError.EMPLEADO_NO_ENCONTRADO, "Empleado no encontrado."));
        UUID duenoId = dueno(tenant);
        // The owner check runs first, so the owner gets DUENO_PROTEGIDO even when acting on their
        // own access.
        if (acceso.getCuentaId().equals(duenoId)) {
            throw new ReglaNegocioException(CodigoError.DUENO_PROTEGIDO, mensajeDueno);
        }
        // Acting on oneself means the caller's account id equals this access's account id.
        if (acceso.getCuentaId().equals(TenantContext.getUsuarioId())) {
            throw new ReglaNegocioException(CodigoError.VALIDACION, mensajeUnoMismo);
        }
        // Administrator is detected only by a role named exactly "ADMINISTRADOR" among the
        // access's roles.
        boolean esAdministrador = acceso.getRoles().stream().anyMatch(r -> "ADMINISTRADOR".equals(r.getNombre()));
        // A non-owner administrator targeting another administrator gets SOLO_EL_DUENO, while the
        // owner passes. If the tenant row is missing, duenoId is null and no caller counts as
        // owner.
        if (esAdministrador && !TenantContext.getUsuarioId().equals(duenoId)) {
            throw new ReglaNegocioException(CodigoError.SOLO_EL_DUENO, mensajeAdmin);
        }
        return acceso;
    }

    /** La cuenta dueña del tenant, o null si el tenant no existe. */
    private UUID dueno(UUID tenant) {
        return tenants.findById(tenant).map(t -> t.getDuenoCuentaId()).orElse(null);
    }

    private static String nombre(Cuenta c) {
        // Trimmed so an empty last name leaves no trailing space, e.g. "X" and "" give "X".
        return (c.getNombre() + " " + c.getApellido()).trim();
    }
}
