/*
 * Manages the team of the business taken from TenantContext. It lists members and pending
 * invitations, invites new people or people brought in by an import, resends and cancels
 * invitations, and edits, deactivates, reactivates and removes members. Every public method first
 * reads the tenant id and looks up each access, invitation and business through it. Invitations
 * store only a hash of a random token; the plain token leaves once, inside the link of an
 * EmpleadoInvitado event. Edits keep a snapshot taken before any change and compare it with the
 * new state to write history and to notify the member. Owner protection and
 * last-active-administrator guards run before any state is changed.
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
import com.welvitia.empleados.dto.InvitacionDtos;
import com.welvitia.notificaciones.Notificador;
import com.welvitia.notificaciones.dto.NotificacionDtos;
import com.welvitia.security.acceso.Acceso;
import com.welvitia.security.acceso.AccesoRepository;
import com.welvitia.security.acceso.Permiso;
import com.welvitia.security.cuenta.Cuenta;
import com.welvitia.security.cuenta.CuentaRepository;
import com.welvitia.security.recuperacion.RecuperacionProperties;
import com.welvitia.security.rol.Rol;
import com.welvitia.security.rol.RolRepository;
import com.welvitia.security.sesion.SesionService;
import com.welvitia.security.token.TokenAleatorio;
import com.welvitia.tenant.TenantRepository;
import com.welvitia.tenant.domain.Tenant;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Gestión de empleados de un tenant. Todo se resuelve dentro del tenant actual.
 *
 * <p>Reglas vigentes:
 * <ul>
 *   <li>Las invitaciones expiran; reenviarlas genera un token nuevo y vuelve a contar el plazo.</li>
 *   <li>El dueño del negocio está protegido: siempre es ADMINISTRADOR y nadie salvo él mismo puede
 *       editar sus datos; no se puede desactivar ni quitar.</li>
 *   <li>Nadie puede dejar el negocio sin al menos un administrador activo.</li>
 *   <li>La invitación de una persona traída al importar (sin cuenta) lleva su acceso
 *       ({@code accesoId}) para unirle su historial importado.</li>
 *   <li>Las acciones quedan en el historial de actividad del negocio.</li>
 *   <li>Si un miembro cambia de rol (admin⇄empleado) se cierran sus sesiones en este negocio.
 *       Si se editan solo los permisos de un empleado se conserva su sesión y se le avisa.</li>
 * </ul>
 */
@Service
@Transactional
public class EmpleadoService {

  /** Ruta del frontend que recibe el token de la invitación (en el fragmento de la URL). */
  private static final String RUTA_ACEPTAR = "/aceptar-invitacion#token=";

  private final AccesoRepository accesoRepo;
  private final CuentaRepository cuentaRepo;
  private final RolRepository rolRepo;
  private final TenantRepository tenantRepo;
  private final InvitacionRepository invitacionRepo;
  /**
   * Supplies horasInvitacion, which sets each invitation's expiry and is also passed into the
   * invitation email event.
   */
  private final EmpleadoProperties props;
  /**
   * Only urlFrontend is read from it, as the base of invitation links and of the permission-change
   * event.
   */
  private final RecuperacionProperties recuperacionProps;
  /**
   * Carries the EmpleadoInvitado, AccesoDesactivado and PermisosCambiados events; no email is
   * built or sent in this class.
   */
  private final ApplicationEventPublisher eventos;
  private final RegistroActividad actividad;
  private final Notificador notificador;
  private final SesionService sesiones;

  public EmpleadoService(
      AccesoRepository accesoRepo,
      CuentaRepository cuentaRepo,
      RolRepository rolRepo,
      TenantRepository tenantRepo,
      InvitacionRepository invitacionRepo,
      EmpleadoProperties props,
      RecuperacionProperties recuperacionProps,
      ApplicationEventPublisher eventos,
      RegistroActividad actividad,
      Notificador notificador,
      SesionService sesiones) {
    this.accesoRepo = accesoRepo;
    this.cuentaRepo = cuentaRepo;
    this.rolRepo = rolRepo;
    this.tenantRepo = tenantRepo;
    this.invitacionRepo = invitacionRepo;
    this.props = props;
    this.recuperacionProps = recuperacionProps;
    this.eventos = eventos;
    this.actividad = actividad;
    this.notificador = notificador;
    this.sesiones = sesiones;
  }

  /**
   * Builds the team table. It loads every access of the tenant, fetches their accounts in one
   * batch keyed by id, and pairs each access with its first pending invitation.
   */
  @Transactional(readOnly = true)
  public List<EmpleadoDtos.EmpleadoResponse> listar() {
    UUID tenant = TenantContext.getTenantId();
    List<Acceso> accesos = accesoRepo.findDeTenant(tenant);
    // The owner's account id is compared with each account id to set the owner flag on every row.
    UUID dueno = negocioActual(tenant).getDuenoCuentaId();
    Map<UUID, Cuenta> cuentas =
        cuentaRepo
            .findAllById(accesos.stream().map(Acceso::getCuentaId).toList())
            .stream()
            .collect(Collectors.toMap(Cuenta::getId, Function.identity()));
    // La invitación pendiente (si la hay) de cada acceso, para que el frontend pueda reenviarla o
    // cancelarla desde la tabla. Con varias pendientes del mismo acceso queda la primera.
    Map<UUID, UUID> invitacionDe =
        invitacionRepo.findPendientes(tenant).stream()
            .filter(i -> i.getAccesoId() != null)
            .collect(
                Collectors.toMap(
                    Invitacion::getAccesoId, Invitacion::getId, (a, b) -> a));
    // Only the first name is compared, ignoring case. Sorting an ordered stream is stable, so
    // members with equal names keep the order returned by findDeTenant.
    return accesos.stream()
        .map(
            a ->
                toResponse(
                    a, cuentas.get(a.getCuentaId()), dueno, invitacionDe.get(a.getId())))
        .sorted(
            java.util.Comparator.comparing(
                EmpleadoDtos.EmpleadoResponse::nombre, String.CASE_INSENSITIVE_ORDER))
        .toList();
  }

  /**
   * Unlike invitarImportada, this applies no vigente() filter, so whatever findPendientes returns
   * is listed, expired or not.
   */
  @Transactional(readOnly = true)
  public List<InvitacionDtos.InvitacionResponse> listarInvitaciones() {
    return invitacionRepo.findPendientes(TenantContext.getTenantId()).stream()
        .map(EmpleadoService::toInvitacionResponse)
        .toList();
  }

  /** Invita por correo a una persona nueva: queda como invitación pendiente hasta que la acepte. */
  public InvitacionDtos.InvitacionResponse invitar(EmpleadoDtos.CrearEmpleadoRequest req) {
    UUID tenant = TenantContext.getTenantId();
    Tenant negocio = negocioActual(tenant);
    rol(req.rol()); // valida que el rol exista
    // This normalized form is used for the membership check, the lookup of earlier invitations,
    // the delete and the stored address.
    String email = Cuenta.normalizarEmail(req.email());

    // Ya es parte del equipo de este negocio.
    Cuenta existente = cuentaRepo.buscarPorEmail(email).orElse(null);
    // An existing account that belongs to another business, or to none, can still be invited; only
    // membership in this tenant blocks the invitation.
    if (existente != null && accesoRepo.esMiembro(existente.getId(), tenant)) {
      throw new ConflictoException(
          CodigoError.EMPLEADO_YA_EN_EQUIPO, "Ese correo ya está en el equipo.");
    }

    // Si ya había una invitación pendiente ligada a una persona traída al importar, la nueva la
    // hereda: así no se pierde el vínculo con su historial importado.
    UUID accesoImportado =
        invitacionRepo.findPendientes(tenant).stream()
            .filter(i -> i.getEmail().equalsIgnoreCase(email))
            .map(Invitacion::getAccesoId)
            .filter(java.util.Objects::nonNull)
            .findFirst()
            .orElse(null);
    // Runs only after the imported access id has been read from the old invitations. Swapping the
    // two steps would delete the rows before that link could be carried over.
    invitacionRepo.eliminarPendientes(tenant, email);

    // The plain token lives only in this call and in the published link; the invitation keeps its
    // hash.
    String token = TokenAleatorio.nuevo();
    Invitacion invitacion = new Invitacion();
    invitacion.setId(UUID.randomUUID());
    invitacion.setTenantId(tenant);
    invitacion.setEmail(email);
    invitacion.setNombre(req.nombre().trim());
    invitacion.setApellido(req.apellido().trim());
    invitacion.setTelefono(normalizar(req.telefono()));
    invitacion.setNumeroDocumento(normalizar(req.numeroDocumento()));
    // Stores the role name exactly as requested, since rol() above only confirmed that it exists.
    invitacion.setRol(req.rol());
    invitacion.setAccesoId(accesoImportado);
    invitacion.setTokenHash(TokenAleatorio.hash(token));
    // Example: with horasInvitacion set to 72, an invitation created now expires three days from
    // now.
    invitacion.setExpira(Instant.now().plus(Duration.ofHours(props.horasInvitacion())));
    invitacionRepo.save(invitacion);

    publicarInvitacion(invitacion, negocio.getNombre(), token);
    actividad.registrar(
        AccionActividad.INVITACION_ENVIADA,
        invitacion.getId(),
        "Invitación enviada a "
            + invitacion.getNombre()
            + " "
            + invitacion.getApellido()
            + " ("
            + email
            + ") como "
            + etiquetaRol(req.rol())
            + ".");
    return toInvitacionResponse(invitacion);
  }

  /** Invita a una persona traída al importar (acceso sin cuenta) por su correo. */
  public InvitacionDtos.InvitacionResponse invitarImportado(
      UUID accesoId, String correo) {
    UUID tenant = TenantContext.getTenantId();
    Acceso acceso = buscarAcceso(accesoId, tenant);
    Cuenta cuenta =
        cuentaRepo.findById(acceso.getCuentaId()).orElseThrow(EmpleadoService::empleadoNoEncontrado);
    // Solo aplica a una persona traída al importar que aún no tiene cuenta ni acceso al sistema.
    if (acceso.isActivo() || !esImportadoSinCuenta(cuenta)) {
      throw new ReglaNegocioException(
          CodigoError.NO_ES_IMPORTADO_SIN_CUENTA,
          "Solo se invita así a una persona traída al importar que aún no tiene cuenta.");
    }
    // Loaded once and reused below for both the per-access check and the per-email check.
    List<Invitacion> pendientes = invitacionRepo.findPendientes(tenant);
    // Any pending invitation for this access blocks, vigente or not, because resending or
    // cancelling is how an existing one is handled.
    if (pendientes.stream().anyMatch(i -> accesoId.equals(i.getAccesoId()))) {
      throw new ConflictoException(
          CodigoError.INVITACION_PENDIENTE,
          "Ya tiene una invitación pendiente: reenvíala o cancélala.");
    }
    String email = Cuenta.normalizarEmail(correo);
    Cuenta existente = cuentaRepo.buscarPorEmail(email).orElse(null);
    if (existente != null && accesoRepo.esMiembro(existente.getId(), tenant)) {
      throw new ConflictoException(
          CodigoError.EMPLEADO_YA_EN_EQUIPO, "Ese correo ya está en el equipo.");
    }
    // For the email, only a vigente invitation blocks. An expired one is deleted and replaced
    // inside invitarImportada.
    if (pendientes.stream()
        .anyMatch(
            i -> i.getEmail().equalsIgnoreCase(email) && i.vigente())) {
      throw new ConflictoException(
          CodigoError.INVITACION_PENDIENTE, "Ese correo ya tiene una invitación pendiente.");
    }
    // The role comes from the imported access: ADMINISTRADOR if it holds that role, otherwise
    // EMPLEADO. A vigente invitation for this email was rejected above, so the call goes down the
    // branch that creates a new invitation.
    invitarImportada(
        email,
        cuenta.getNombre(),
        cuenta.getApellido(),
        cuenta.getTelefono(),
        cuenta.getNumeroDocumento(),
        esAdmin(acceso) ? "ADMINISTRADOR" : "EMPLEADO",
        accesoId);
    // invitarImportada returns only a boolean, so the new invitation is found again by its access
    // id to build the response; orElseThrow raises if none matches.
    return invitacionRepo.findPendientes(tenant).stream()
        .filter(i -> accesoId.equals(i.getAccesoId()))
        .findFirst()
        .map(EmpleadoService::toInvitacionResponse)
        .orElseThrow();
  }

  /**
   * Invita a una persona traída al importar con el correo indicado, ligando la invitación a su
   * acceso. Si ya tenía una invitación vigente para ese correo, esta queda vigente y no se
   * duplica. Devuelve true si se envió una invitación nueva.
   */
  public boolean invitarImportada(
      String email,
      String nombre,
      String apellido,
      String telefono,
      String numeroDocumento,
      String rol,
      UUID accesoId) {
    // Unlike invitar, the email is used exactly as received, so the caller must pass it
    // normalized, as invitarImportado does.
    UUID tenant = TenantContext.getTenantId();
    Tenant negocio = negocioActual(tenant);
    List<Invitacion> vigentes =
        invitacionRepo.findPendientes(tenant).stream()
            .filter(i -> i.getEmail().equalsIgnoreCase(email) && i.vigente())
            .toList();
    // When a vigente invitation exists, nothing is sent and no token or expiry changes. The only
    // change is linking to this access those vigente invitations that have no access id; one
    // already linked to another access keeps that link.
    if (!vigentes.isEmpty()) {
      // Se liga la invitación vigente sin acceso a este, para que el historial se una al aceptar.
      vigentes.stream().filter(i -> i.getAccesoId() == null).forEach(i -> i.setAccesoId(accesoId));
      // false tells the caller that no new invitation or email was produced.
      return false;
    }
    // At this point any pending invitations for this email have all expired; they are removed
    // before the replacement is saved.
    invitacionRepo.eliminarPendientes(tenant, email);
    String token = TokenAleatorio.nuevo();
    Invitacion invitacion = new Invitacion();
    invitacion.setId(UUID.randomUUID());
    invitacion.setTenantId(tenant);
    invitacion.setEmail(email);
    invitacion.setNombre(nombre.trim());
    invitacion.setApellido(apellido.trim());
    invitacion.setTelefono(normalizar(telefono));
    invitacion.setNumeroDocumento(normalizar(numeroDocumento));
    // Stores the name taken from the Rol entity that rol() returns, and throws if that name does
    // not exist.
    invitacion.setRol(rol(rol).getNombre());
    invitacion.setAccesoId(accesoId);
    invitacion.setTokenHash(TokenAleatorio.hash(token));
    invitacion.setExpira(Instant.now().plus(Duration.ofHours(props.horasInvitacion())));
    invitacionRepo.save(invitacion);
    publicarInvitacion(invitacion, negocio.getNombre(), token);
    actividad.registrar(
        AccionActividad.INVITACION_ENVIADA,
        invitacion.getId(),
        "Invitación enviada a "
            + invitacion.getNombre()
            + " "
            + invitacion.getApellido()
            + " ("
            + email
            + ") como "
            + etiquetaRol(invitacion.getRol())
            + ", para unirle su historial importado.");
    return true;
  }

  public void reenviarInvitacion(UUID invitacionId) {
    UUID tenant = TenantContext.getTenantId();
    // buscarInvitacion rejects invitations that were already used, so resending cannot revive one.
    Invitacion invitacion = buscarInvitacion(invitacionId, tenant);
    Tenant negocio = negocioActual(tenant);
    // Se regenera el token y se vuelve a contar el plazo: reenviar reactiva una invitación vencida.
    String token = TokenAleatorio.nuevo();
    // Only the new token's hash is kept, and the expiry is counted again from now.
    invitacion.setTokenHash(TokenAleatorio.hash(token));
    invitacion.setExpira(Instant.now().plus(Duration.ofHours(props.horasInvitacion())));
    publicarInvitacion(invitacion, negocio.getNombre(), token);
    actividad.registrar(
        AccionActividad.INVITACION_REENVIADA,
        invitacion.getId(),
        "Invitación reenviada a " + invitacion.getEmail() + ".");
  }

  public void cancelarInvitacion(UUID invitacionId) {
    UUID tenant = TenantContext.getTenantId();
    Invitacion invitacion = buscarInvitacion(invitacionId, tenant);
    // The history entry reads the id and email from the entity still held in memory after the
    // delete call.
    invitacionRepo.delete(invitacion);
    actividad.registrar(
        AccionActividad.INVITACION_CANCELADA,
        invitacion.getId(),
        "Invitación a " + invitacion.getEmail() + " cancelada.");
  }

  /** Edita nombre, apellido, teléfono, documento, rol y permisos en una sola operación. */
  public EmpleadoDtos.EmpleadoResponse actualizar(
      UUID accesoId, EmpleadoDtos.ActualizarEmpleadoRequest req) {
    UUID tenant = TenantContext.getTenantId();
    Acceso acceso = buscarAcceso(accesoId, tenant);
    // The role is resolved before any other check, so an unknown role name fails before the owner
    // rules run.
    Rol nuevoRol = rol(req.rol());
    UUID dueno = negocioActual(tenant).getDuenoCuentaId();

    // Owner rules: only the owner may edit the owner's own access, and the requested role must
    // stay ADMINISTRADOR.
    if (acceso.getCuentaId().equals(dueno)) {
      // Los datos del dueño solo los edita él mismo.
      if (!acceso.getCuentaId().equals(TenantContext.getUsuarioId())) {
        throw duenoProtegido("Solo el dueño del negocio puede editar sus datos.");
      }
      if (!"ADMINISTRADOR".equals(req.rol())) {
        throw duenoProtegido("El dueño del negocio siempre es administrador.");
      }
    }
    // Only an active administrator being moved to another role counts here. Example: if
    // contarAdminsActivos returns 1 and that admin is asked to become EMPLEADO, the edit is
    // rejected.
    boolean dejariaDeSerAdmin =
        acceso.isActivo() && esAdmin(acceso) && !"ADMINISTRADOR".equals(req.rol());
    if (dejariaDeSerAdmin && esUltimoAdmin(tenant)) {
      throw ultimoAdmin();
    }

    Cuenta cuenta =
        cuentaRepo.findById(acceso.getCuentaId()).orElseThrow(EmpleadoService::empleadoNoEncontrado);

    // Snapshot of the values before any change. registrarEdicion and avisarCambioDePermisos
    // compare against it, so it must be taken before the setters below.
    var antesNombre = nombreCompleto(cuenta);
    var antesTelefono = cuenta.getTelefono();
    var antesDocumento = cuenta.getNumeroDocumento();
    // antesRol is only ever ADMINISTRADOR or EMPLEADO, so any other requested role name counts as
    // a role change.
    String antesRol = esAdmin(acceso) ? "ADMINISTRADOR" : "EMPLEADO";
    // Copied because the live set is cleared and refilled below; holding a reference instead would
    // make the before and after sets identical.
    Set<Permiso> antesPermisos = new java.util.HashSet<>(acceso.getPermisos());

    cuenta.setNombre(req.nombre().trim());
    cuenta.setApellido(req.apellido().trim());
    cuenta.setTelefono(normalizar(req.telefono()));
    cuenta.setNumeroDocumento(normalizar(req.numeroDocumento()));
    // Replaces every role the access had with exactly the one requested.
    acceso.setRoles(new java.util.HashSet<>(Set.of(nuevoRol)));

    // Clearing first leaves an administrator, or an employee sent with null permisos, with no
    // explicit permissions.
    acceso.getPermisos().clear();
    // Un ADMINISTRADOR lo es todo; los permisos solo aplican a un empleado.
    if (!"ADMINISTRADOR".equals(req.rol()) && req.permisos() != null) {
      acceso.getPermisos().addAll(Permiso.conImplicitos(req.permisos()));
    }

    // Un cambio de rol cierra sus sesiones en este negocio.
    if (!antesRol.equals(req.rol())) {
      // Sessions close only on a role change. A change of permissions alone keeps them open and is
      // reported through avisarCambioDePermisos.
      sesiones.cerrarEnNegocio(acceso.getCuentaId(), tenant);
    }

    registrarEdicion(acceso, cuenta, antesNombre, antesTelefono, antesDocumento, antesRol, antesPermisos, req.rol());
    avisarCambioDePermisos(acceso, cuenta, antesRol, antesPermisos, req.rol(), tenant);
    // Uses the three-argument overload, so the returned row never carries a pending-invitation id.
    return toResponse(acceso, cuenta, dueno);
  }

  public void desactivar(UUID accesoId) {
    UUID tenant = TenantContext.getTenantId();
    Acceso acceso = buscarAcceso(accesoId, tenant);
    if (esDueno(acceso, tenant)) {
      throw duenoProtegido("No se puede desactivar al dueño del negocio.");
    }
    // The last-admin guard applies only while the access is active. An admin who is already
    // inactive can be deactivated again without counting.
    if (acceso.isActivo() && esAdmin(acceso) && esUltimoAdmin(tenant)) {
      throw ultimoAdmin();
    }
    boolean estabaActivo = acceso.isActivo(); // desactivar a uno ya desactivado no avisa de nuevo
    acceso.setActivo(false);
    // Sessions are closed even when the access was already inactive.
    sesiones.cerrarEnNegocio(acceso.getCuentaId(), tenant);
    // The AccesoDesactivado event goes out only on an active-to-inactive change, and only if the
    // account is found.
    if (estabaActivo) {
      // Se le avisa de la desactivación.
      cuentaRepo
          .findById(acceso.getCuentaId())
          .ifPresent(
              c ->
                  eventos.publishEvent(
                      new AccesoDesactivado(
                          c.getEmail(), c.getNombre(), negocioActual(tenant).getNombre())));
    }
    // The history entry is written every time, even when the member was already inactive.
    actividad.registrar(
        AccionActividad.EMPLEADO_DESACTIVADO,
        acceso.getId(),
        nombreDe(acceso) + " desactivado: ya no puede entrar al negocio.");
  }

  public void reactivar(UUID accesoId) {
    UUID tenant = TenantContext.getTenantId();
    Acceso acceso = buscarAcceso(accesoId, tenant);
    // Sets the flag without reading its earlier value, so reactivating a member who is already
    // active still writes a history entry.
    acceso.setActivo(true);
    actividad.registrar(
        AccionActividad.EMPLEADO_REACTIVADO,
        acceso.getId(),
        nombreDe(acceso) + " reactivado: vuelve a entrar al negocio.");
  }

  /**
   * Saca al miembro del equipo: se desactiva, se marca eliminado y pierde sus permisos. Su
   * historial se conserva.
   */
  public void eliminar(UUID accesoId) {
    UUID tenant = TenantContext.getTenantId();
    Acceso acceso = buscarAcceso(accesoId, tenant);
    if (esDueno(acceso, tenant)) {
      throw duenoProtegido("No se puede quitar al dueño del negocio.");
    }
    // Compares the target with the acting user's account from TenantContext, so no one can remove
    // their own access.
    if (acceso.getCuentaId().equals(TenantContext.getUsuarioId())) {
      throw new ReglaNegocioException(
          CodigoError.VALIDACION, "No puedes quitarte a ti mismo del equipo.");
    }
    if (acceso.isActivo() && esAdmin(acceso) && esUltimoAdmin(tenant)) {
      throw ultimoAdmin();
    }
    // Deactivates, stamps the removal time, drops permissions and closes sessions; the roles stay
    // as they are, and no event is published here, unlike in desactivar.
    acceso.setActivo(false);
    acceso.setEliminadoEn(Instant.now());
    acceso.getPermisos().clear();
    sesiones.cerrarEnNegocio(acceso.getCuentaId(), tenant);
    actividad.registrar(
        AccionActividad.EMPLEADO_ELIMINADO,
        acceso.getId(),
        nombreDe(acceso) + " salió del equipo: ya no puede entrar; su historial se conserva.");
  }

  // ---- Historial de actividad ----

  /**
   * Resume en una frase legible los cambios reales de la edición; sin cambios no escribe nada.
   */
  private void registrarEdicion(
      Acceso acceso,
      Cuenta cuenta,
      String antesNombre,
      String antesTelefono,
      String antesDocumento,
      String antesRol,
      Set<Permiso> antesPermisos,
      String rolNuevo) {
    // Each part is added only when its value really changed. Example: a phone going from null to
    // 555 adds "teléfono (vacío) → 555".
    List<String> cambios = new ArrayList<>();
    if (!antesNombre.equals(nombreCompleto(cuenta))) {
      cambios.add("nombre y apellido " + antesNombre + " → " + nombreCompleto(cuenta));
    }
    if (!java.util.Objects.equals(antesTelefono, cuenta.getTelefono())) {
      cambios.add("teléfono " + texto(antesTelefono) + " → " + texto(cuenta.getTelefono()));
    }
    if (!java.util.Objects.equals(antesDocumento, cuenta.getNumeroDocumento())) {
      cambios.add("documento " + texto(antesDocumento) + " → " + texto(cuenta.getNumeroDocumento()));
    }
    if (!antesRol.equals(rolNuevo)) {
      cambios.add("rol " + etiquetaRol(antesRol) + " → " + etiquetaRol(rolNuevo));
    }
    // The live set after the edit, compared with the copy taken in actualizar.
    Set<Permiso> ahora = acceso.getPermisos();
    // The labels are sorted, so the sentence does not depend on the iteration order of the sets.
    List<String> otorgados =
        ahora.stream()
            .filter(p -> !antesPermisos.contains(p))
            .map(EmpleadoService::etiquetaPermiso)
            .sorted()
            .toList();
    List<String> quitados =
        antesPermisos.stream()
            .filter(p -> !ahora.contains(p))
            .map(EmpleadoService::etiquetaPermiso)
            .sorted()
            .toList();
    if (!otorgados.isEmpty()) {
      cambios.add("permisos otorgados: " + String.join(", ", otorgados));
    }
    if (!quitados.isEmpty()) {
      cambios.add("permisos quitados: " + String.join(", ", quitados));
    }
    // An edit that changed nothing writes no entry.
    if (!cambios.isEmpty()) {
      actividad.registrar(
          AccionActividad.EMPLEADO_EDITADO,
          acceso.getId(),
          nombreCompleto(cuenta) + ": " + String.join("; ", cambios) + ".");
    }
  }

  /**
   * Si cambia el rol o los permisos de un miembro activo, se lo dice con una notificación y,
   * además, un correo. No avisa de otros cambios ni al propio miembro sobre sí mismo.
   */
  private void avisarCambioDePermisos(
      Acceso acceso,
      Cuenta cuenta,
      String antesRol,
      Set<Permiso> antesPermisos,
      String rolNuevo,
      UUID tenant) {
    Set<Permiso> ahora = acceso.getPermisos();
    boolean cambioRol = !antesRol.equals(rolNuevo);
    // Returns early when neither the role nor the permission set changed, when the member is
    // inactive, or when the editors are editing themselves.
    if ((!cambioRol && antesPermisos.equals(ahora))
        || !acceso.isActivo()
        || cuenta.getId().equals(TenantContext.getUsuarioId())) {
      return;
    }
    // Decided from the requested name only; any role other than ADMINISTRADOR is treated as
    // employee in the message.
    boolean esAdmin = "ADMINISTRADOR".equals(rolNuevo);
    List<String> permisos = etiquetas(ahora);
    String resumen;
    if (cambioRol && esAdmin) {
      resumen = "Ahora eres administrador del negocio: puedes hacer todo.";
    } else if (cambioRol) {
      // Pasa a empleado: se le enumeran los permisos que conserva.
      resumen =
          "Ya no eres administrador del negocio. Tus permisos: "
              + (permisos.isEmpty() ? "ninguno" : String.join(", ", permisos))
              + ".";
    } else {
      // The role stayed the same, so only the set difference is described. At least one list is
      // nonempty, because the early return already ruled out equal sets.
      List<String> otorgados = etiquetas(ahora.stream().filter(p -> !antesPermisos.contains(p)).toList());
      List<String> quitados = etiquetas(antesPermisos.stream().filter(p -> !ahora.contains(p)).toList());
      List<String> partes = new ArrayList<>();
      if (!otorgados.isEmpty()) {
        partes.add("ahora puedes " + String.join(", ", otorgados));
      }
      if (!quitados.isEmpty()) {
        partes.add("ya no puedes " + String.join(", ", quitados));
      }
      resumen = "Tus permisos cambiaron: " + String.join("; ", partes) + ".";
    }
    // Sends the same summary twice: once as an in-app notification, and once in the event below,
    // which also carries all current permissions.
    notificador.aMiembro(
        cuenta.getId(),
        tenant,
        NotificacionDtos.TipoNotificacion.EQUIPO,
        NotificacionDtos.TonoNotificacion.INFO,
        resumen,
        null);
    eventos.publishEvent(
        new PermisosCambiados(
            cuenta.getEmail(),
            cuenta.getNombre(),
            negocioActual(tenant).getNombre(),
            resumen,
            esAdmin,
            permisos,
            recuperacionProps.urlFrontend()));
  }

  /** Etiquetas en minúsculas (mitad de frase del aviso), ordenadas. */
  private static List<String> etiquetas(Collection<Permiso> permisos) {
    // Lowercasing with Locale.ROOT keeps the labels independent of the server's default locale.
    return permisos.stream().map(p -> etiquetaPermiso(p).toLowerCase(Locale.ROOT)).sorted().toList();
  }

  /** Nombre completo del miembro, o "Un miembro" si no se encuentra su cuenta. */
  private String nombreDe(Acceso acceso) {
    // Runs one account query on each call.
    return cuentaRepo.findById(acceso.getCuentaId()).map(EmpleadoService::nombreCompleto).orElse("Un miembro");
  }

  private static String nombreCompleto(Cuenta c) {
    // Trimming drops the joining space when either part is empty; for example "Ana" with an empty
    // last name gives "Ana".
    return (c.getNombre() + " " + c.getApellido()).trim();
  }

  private static String texto(String valor) {
    // Both null and blank values appear as "(vacío)" in history sentences.
    return valor == null || valor.isBlank() ? "(vacío)" : valor;
  }

  /** Etiqueta legible del rol: todo lo que no es administrador figura como empleado. */
  static String etiquetaRol(String rol) {
    return "ADMINISTRADOR".equals(rol) ? "Administrador" : "Empleado";
  }

  private static String etiquetaPermiso(Permiso p) {
    return p.etiqueta();
  }

  private void publicarInvitacion(Invitacion invitacion, String negocio, String token) {
    // The token goes after the fragment marker in RUTA_ACEPTAR, giving urlFrontend +
    // "/aceptar-invitacion#token=" + token.
    String enlace = recuperacionProps.urlFrontend() + RUTA_ACEPTAR + token;
    eventos.publishEvent(
        new EmpleadoInvitado(
            invitacion.getEmail(),
            invitacion.getNombre(),
            negocio,
            enlace,
            props.horasInvitacion()));
  }

  private Acceso buscarAcceso(UUID accesoId, UUID tenant) {
    // Looks the access up by both id and tenant, so an id from another business reads as not
    // found.
    return accesoRepo
        .findDeTenant(accesoId, tenant)
        .orElseThrow(EmpleadoService::empleadoNoEncontrado);
  }

  private Invitacion buscarInvitacion(UUID id, UUID tenant) {
    return invitacionRepo
        .findByIdAndTenantId(id, tenant)
        .filter(i -> i.getUsadoEn() == null) // una ya usada no se puede reenviar ni cancelar
        .orElseThrow(
            () ->
                new RecursoNoEncontradoException(
                    CodigoError.INVITACION_NO_ENCONTRADA, "Invitación no encontrada."));
  }

  private Tenant negocioActual(UUID tenant) {
    // Loads the business again on every call; several methods call it more than once in the same
    // request.
    return tenantRepo
        .findById(tenant)
        .orElseThrow(
            () -> new RecursoNoEncontradoException(CodigoError.NEGOCIO_NO_ENCONTRADO, "Negocio no encontrado."));
  }

  private Rol rol(String nombre) {
    // Turns an unknown role name into a business-rule error instead of a missing resource.
    return rolRepo
        .findByNombre(nombre)
        .orElseThrow(
            () -> new ReglaNegocioException(CodigoError.ROL_INVALIDO, "El rol indicado no existe."));
  }

  private boolean esAdmin(Acceso acceso) {
    // An access counts as admin if any of its roles is named ADMINISTRADOR.
    return acceso.getRoles().stream().anyMatch(r -> "ADMINISTRADOR".equals(r.getNombre()));
  }

  private boolean esDueno(Acceso acceso, UUID tenant) {
    return acceso.getCuentaId().equals(negocioActual(tenant).getDuenoCuentaId());
  }

  private static ReglaNegocioException duenoProtegido(String mensaje) {
    return new ReglaNegocioException(CodigoError.DUENO_PROTEGIDO, mensaje);
  }

  private boolean esUltimoAdmin(UUID tenant) {
    // Using <= 1 means a count of 0 also blocks the change.
    return accesoRepo.contarAdminsActivos(tenant) <= 1;
  }

  /** Vacío o solo espacios se guarda como «sin dato», no como vacío. */
  static String normalizar(String valor) {
    // Example: "  " becomes null and " 123 " becomes "123".
    if (valor == null) {
      return null;
    }
    String limpio = valor.trim();
    return limpio.isEmpty() ? null : limpio;
  }

  static EmpleadoDtos.EmpleadoResponse toResponse(Acceso acceso, Cuenta cuenta, UUID dueno) {
    return toResponse(acceso, cuenta, dueno, null);
  }

  static EmpleadoDtos.EmpleadoResponse toResponse(
      Acceso acceso, Cuenta cuenta, UUID dueno, UUID invitacionPendiente) {
    // Roles and permissions are sorted for a stable order; permissions are exposed as enum names,
    // not as the labels used in history.
    var roles = acceso.getRoles().stream().map(Rol::getNombre).sorted().toList();
    var permisos = acceso.getPermisos().stream().map(Enum::name).sorted().toList();
    return new EmpleadoDtos.EmpleadoResponse(
        acceso.getId(),
        cuenta.getId(),
        cuenta.getNombre(),
        cuenta.getApellido(),
        cuenta.getEmail(),
        cuenta.getTelefono(),
        cuenta.getNumeroDocumento(),
        roles,
        permisos,
        acceso.isActivo(),
        cuenta.getId().equals(dueno),
        cuenta.getUsuario(),
        cuenta.isDebeCambiarContrasena(),
        invitacionPendiente,
        esImportadoSinCuenta(cuenta));
  }

  /**
   * Persona traída al importar que aún no tiene cuenta ni acceso al sistema: cuenta inactiva, sin
   * correo, contraseña ni Google, y con un usuario que empieza por «importado.».
   */
  static boolean esImportadoSinCuenta(Cuenta cuenta) {
    // Every condition must hold. An account with any login means set, or whose usuario lacks the
    // "importado." prefix, is not treated as imported.
    return !cuenta.isActivo()
        && cuenta.getEmail() == null
        && cuenta.getPasswordHash() == null
        && cuenta.getGoogleSub() == null
        && cuenta.getUsuario() != null
        && cuenta.getUsuario().startsWith("importado.");
  }

  private static InvitacionDtos.InvitacionResponse toInvitacionResponse(Invitacion i) {
    return new InvitacionDtos.InvitacionResponse(
        i.getId(),
        i.getEmail(),
        i.getNombre(),
        i.getApellido(),
        i.getRol(),
        i.getExpira(),
        i.getCreadoEn(),
        i.getAccesoId());
  }

  /**
   * Returns the exception instead of throwing it, so callers write throw ultimoAdmin().
   */
  private ReglaNegocioException ultimoAdmin() {
    return new ReglaNegocioException(
        CodigoError.ULTIMO_ADMIN,
        "No puedes dejar el negocio sin ningún administrador activo.");
  }

  /**
   * Static so it can be passed as a method reference to orElseThrow.
   */
  private static RecursoNoEncontradoException empleadoNoEncontrado() {
    return new RecursoNoEncontradoException(CodigoError.EMPLEADO_NO_ENCONTRADO, "Empleado no encontrado.");
  }
}
