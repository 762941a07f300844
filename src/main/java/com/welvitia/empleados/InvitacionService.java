/*
 * Redeems invitation tokens inside one transaction, so the account, the access, the invitation's
 * used mark and the activity entry commit or roll back together. Both public methods first resolve
 * the token through vigente, which hashes it and collapses an unknown, expired or used token into
 * one generic error. info only reads. aceptar reuses or creates the account for the invited email,
 * then picks one of several access branches. It marks the invitation used, drops other pending
 * invitations to that email in the tenant, and logs the activity. When an imported access must
 * change owner, it publishes AccesoImportadoAceptado for other listeners.
 */
package com.welvitia.empleados;

import com.welvitia.actividad.AccionActividad;
import com.welvitia.actividad.RegistroActividad;
import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.SolicitudInvalidaException;
import com.welvitia.empleados.dto.InvitacionDtos;
import com.welvitia.security.acceso.Acceso;
import com.welvitia.security.acceso.AccesoRepository;
import com.welvitia.security.cuenta.Cuenta;
import com.welvitia.security.cuenta.CuentaRepository;
import com.welvitia.security.rol.Rol;
import com.welvitia.security.rol.RolRepository;
import com.welvitia.security.token.TokenAleatorio;
import com.welvitia.tenant.TenantRepository;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Canje del enlace de invitación: la invitación ya trae el nombre, apellido y teléfono cargados al invitar, así que
 * aceptar solo define la contraseña y crea la cuenta y el acceso al negocio.
 */
@Service
@Transactional
public class InvitacionService {

    /** Mismo mensaje para token inexistente, vencido o ya usado: no se revela cuál fue. */
    private static final String MSG_INVALIDA =
            "La invitación no es válida o ya venció. Pídele a tu jefe que te envíe una nueva.";

    private final InvitacionRepository invitacionRepo;
    private final CuentaRepository cuentaRepo;
    private final AccesoRepository accesoRepo;
    private final RolRepository rolRepo;
    private final TenantRepository tenantRepo;
    private final PasswordEncoder passwordEncoder;
    private final RegistroActividad actividad;
    private final ApplicationEventPublisher eventos;

    public InvitacionService(InvitacionRepository invitacionRepo, CuentaRepository cuentaRepo,
                             AccesoRepository accesoRepo, RolRepository rolRepo, TenantRepository tenantRepo,
                             PasswordEncoder passwordEncoder, RegistroActividad actividad, ApplicationEventPublisher eventos) {
        this.eventos = eventos;
        this.invitacionRepo = invitacionRepo;
        this.cuentaRepo = cuentaRepo;
        this.accesoRepo = accesoRepo;
        this.rolRepo = rolRepo;
        this.tenantRepo = tenantRepo;
        this.passwordEncoder = passwordEncoder;
        this.actividad = actividad;
    }

    /** Lo que arma la pantalla de aceptación: para quién es la invitación y si falta la contraseña. */
    @Transactional(readOnly = true)
    public InvitacionDtos.InvitacionInfo info(String token) {
        // Fails before reading the tenant or account, so an invalid token never exposes the
        // business name or email.
        Invitacion invitacion = vigente(token);
        // A tenant that no longer exists falls back to a fixed label instead of failing.
        String negocio = tenantRepo.findById(invitacion.getTenantId()).map(t -> t.getNombre()).orElse("tu negocio");
        Cuenta cuenta = cuentaRepo.buscarPorEmail(invitacion.getEmail()).orElse(null);
        return new InvitacionDtos.InvitacionInfo(negocio, invitacion.getEmail(), invitacion.getNombre(),
                requiereContrasena(cuenta));
    }

    /**
     * Canjea la invitación: crea la cuenta (o reutiliza la que ya había con ese email) y deja el acceso al negocio.
     */
    public void aceptar(String token, String contrasena) {
        Invitacion invitacion = vigente(token);
        Cuenta cuenta = cuentaRepo.buscarPorEmail(invitacion.getEmail()).orElse(null);
        // Computed before any account is created. For a new account it is true, so the blank check
        // below always protects the encode call further down.
        boolean requiere = requiereContrasena(cuenta);
        // An existing account with a Google link and no password gives requiere false, so a blank
        // password is accepted and the account keeps signing in through Google.
        if (requiere && (contrasena == null || contrasena.isBlank())) {
            throw new SolicitudInvalidaException(CodigoError.VALIDACION, "Debes definir una contraseña para aceptar.");
        }
        // Si la invitación apunta a un acceso importado del mismo negocio, ese acceso se pasa a la cuenta real.
        Acceso importado = accesoImportado(invitacion);

        if (cuenta == null) {
            cuenta = new Cuenta();
            cuenta.setId(UUID.randomUUID());
            cuenta.setEmail(invitacion.getEmail());
            cuenta.setNombre(invitacion.getNombre());
            cuenta.setApellido(invitacion.getApellido());
            cuenta.setTelefono(invitacion.getTelefono());
            cuenta.setNumeroDocumento(invitacion.getNumeroDocumento());
            cuenta.setActivo(true);
            // The initial preference flags are copied from the imported access's owner, if there
            // is one.
            cuenta.setVerificada(true); // el link se mandó al correo
            cuenta.setPasswordHash(passwordEncoder.encode(contrasena));
            preferenciasImportadas(importado, cuenta);
            cuenta = cuentaRepo.save(cuenta);
        } else if (requiere) {
            // Cuenta previa sin clave ni Google: se le define la contraseña enviada.
            cuenta.setPasswordHash(passwordEncoder.encode(contrasena));
        }

        // previo is this account's own access in the invitation's tenant, including one that is
        // soft-deleted.
        Acceso previo = accesoRepo.findByCuentaIdAndTenantId(cuenta.getId(), invitacion.getTenantId()).orElse(null);
        // The branches run in this order. First, an imported access owned by another account is
        // merged. Next, one already owned by this account is revived. With no import, a new access
        // is created if the account has none, or a soft-deleted access is reactivated. An active
        // previo is left as it is, with its roles unchanged.
        if (importado != null && !importado.getCuentaId().equals(cuenta.getId())) {
            unirAccesoImportado(invitacion, importado, previo, cuenta);
        } else if (importado != null) {
            importado.setActivo(true);
            importado.setEliminadoEn(null);
        } else if (previo == null) {
            // An unknown role name throws the same generic error, rolling back the whole
            // transaction, including an account saved just above.
            Rol rol = rolRepo.findByNombre(invitacion.getRol()).orElseThrow(this::invalida);
            Acceso acceso = new Acceso();
            acceso.setId(UUID.randomUUID());
            acceso.setCuentaId(cuenta.getId());
            acceso.setTenantId(invitacion.getTenantId());
            acceso.setActivo(true);
            acceso.setRoles(new HashSet<>(Set.of(rol)));
            accesoRepo.save(acceso);
        } else if (previo.getEliminadoEn() != null) {
            // Acceso dado de baja: se reactiva con el rol de la invitación y sin permisos sueltos.
            Rol rol = rolRepo.findByNombre(invitacion.getRol()).orElseThrow(this::invalida);
            previo.setEliminadoEn(null);
            previo.setActivo(true);
            previo.setRoles(new HashSet<>(Set.of(rol)));
            previo.getPermisos().clear();
        }

        invitacion.marcarUsada();
        // Las invitaciones pendientes del mismo email para otros negocios siguen valiendo.
        invitacionRepo.eliminarPendientes(invitacion.getTenantId(), invitacion.getEmail());

        // La actividad la firma la persona que entra, con el rol con el que entró.
        actividad.registrarEn(invitacion.getTenantId(), cuenta.getId(), AccionActividad.INVITACION_ACEPTADA,
                invitacion.getId(),
                cuenta.getNombre() + " " + cuenta.getApellido() + " (" + cuenta.getEmail()
                        + ") aceptó la invitación y entró al equipo como "
                        + EmpleadoService.etiquetaRol(invitacion.getRol()) + ".");
    }

    /**
     * Returns null when there is no accesoId, or when that access is missing or belongs to another
     * tenant. An access from another tenant is never modified.
     */
    private Acceso accesoImportado(Invitacion invitacion) {
        if (invitacion.getAccesoId() == null) return null;
        return accesoRepo.findById(invitacion.getAccesoId())
                .filter(a -> a.getTenantId().equals(invitacion.getTenantId()))
                .orElse(null);
    }

    /**
     * Runs only for newly created accounts. It copies three preference flags from the account that
     * owned the imported access.
     */
    private void preferenciasImportadas(Acceso importado, Cuenta nueva) {
        if (importado == null) return;
        cuentaRepo.findById(importado.getCuentaId()).ifPresent(origen -> {
            nueva.setEnterSiguienteCampo(origen.isEnterSiguienteCampo());
            nueva.setNombreUnCampo(origen.isNombreUnCampo());
            nueva.setEnterCrearImprimir(origen.isEnterCrearImprimir());
        });
    }

    /**
     * If the account has no access in the tenant, the imported access itself is moved to it.
     * Otherwise the account's existing access is kept, and reactivated with the invitation role if
     * it was soft-deleted. The imported access is then left untouched, and the event tells
     * listeners which access remains.
     */
    private void unirAccesoImportado(Invitacion invitacion, Acceso importado, Acceso previo, Cuenta cuenta) {
        // Read before any reassignment, so the event can name the account the imported access
        // belonged to.
        UUID cuentaAnterior = importado.getCuentaId();
        final Acceso queda;
        if (previo == null) {
            importado.setCuentaId(cuenta.getId());
            importado.setActivo(true);
            importado.setEliminadoEn(null);
            queda = importado;
        } else {
            if (previo.getEliminadoEn() != null) {
                Rol rol = rolRepo.findByNombre(invitacion.getRol()).orElseThrow(this::invalida);
                previo.setEliminadoEn(null);
                previo.setActivo(true);
                previo.setRoles(new HashSet<>(Set.of(rol)));
                previo.getPermisos().clear();
            }
            queda = previo;
        }

        // Se guarda el acceso que queda antes de avisar del cambio de cuenta.
        accesoRepo.saveAndFlush(queda);
        eventos.publishEvent(new AccesoImportadoAceptado(invitacion.getTenantId(), importado.getId(), queda.getId(),
                cuentaAnterior, cuenta.getId()));
    }

    private Invitacion vigente(String token) {
        // The filter turns an expired or used invitation into the same exception as a missing one.
        return invitacionRepo.findByTokenHash(TokenAleatorio.hash(token))
                .filter(Invitacion::vigente)
                .orElseThrow(this::invalida);
    }

    /** Falta contraseña si no hay cuenta o si la cuenta no tiene clave ni vínculo con Google. */
    private boolean requiereContrasena(Cuenta cuenta) {
        // For example, a null passwordHash with a googleSub set gives false, and a null account
        // gives true.
        return cuenta == null || (cuenta.getPasswordHash() == null && cuenta.getGoogleSub() == null);
    }

    /**
     * Returns the exception instead of throwing it, so it can serve as the orElseThrow supplier.
     */
    private SolicitudInvalidaException invalida() {
        return new SolicitudInvalidaException(CodigoError.INVITACION_INVALIDA, MSG_INVALIDA);
    }
}
