/*
 * The ways in: password login (e-mail or user name, with lockout and the per-IP rate limit),
 * Google, refresh, sign-up with its e-mail code, and the pre-authenticated flows of an account
 * that has no business to enter (create the first, recover one in deletion, delete the account).
 * Every way ends in entrar: a SuperAdmin gets a platform session (no tenant, role SUPER_ADMIN), an
 * account with a live access gets a session in one of its businesses, and any other a short
 * pre-authentication token. Also creates businesses (another one, the first one, the LOCAL one)
 * and switches the session's active business.
 */
package com.welvitia.security.auth;

import com.welvitia.actividad.AccionActividad;
import com.welvitia.actividad.RegistroActividad;
import com.welvitia.common.exception.AccesoDenegadoException;
import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.ConflictoException;
import com.welvitia.common.exception.DemasiadasSolicitudesException;
import com.welvitia.common.exception.NoAutenticadoException;
import com.welvitia.common.exception.ReglaNegocioException;
import com.welvitia.common.exception.SolicitudInvalidaException;
import com.welvitia.common.plataforma.ConfiguracionPlataforma;
import com.welvitia.security.acceso.Acceso;
import com.welvitia.security.acceso.AccesoRepository;
import com.welvitia.security.auth.dto.AuthDtos;
import com.welvitia.security.cuenta.Cuenta;
import com.welvitia.security.cuenta.CuentaRepository;
import com.welvitia.security.cuenta.CuentaVerificada;
import com.welvitia.security.cuenta.HerenciaDueno;
import com.welvitia.security.cuenta.TerminosService;
import com.welvitia.security.filtro.LimitadorSolicitudes;
import com.welvitia.security.filtro.RateLimitProperties;
import com.welvitia.security.google.GoogleTokenVerifier;
import com.welvitia.security.jwt.JwtService;
import com.welvitia.security.jwt.UsuarioAutenticado;
import com.welvitia.security.rol.Rol;
import com.welvitia.security.rol.RolRepository;
import com.welvitia.security.rol.Roles;
import com.welvitia.security.sesion.ContextoCliente;
import com.welvitia.security.sesion.Sesion;
import com.welvitia.security.sesion.SesionService;
import com.welvitia.security.verificacion.VerificacionCorreo;
import com.welvitia.security.verificacion.dto.VerificacionDtos;
import com.welvitia.tenant.NegocioRegistrado;
import com.welvitia.tenant.NombreNegocio;
import com.welvitia.tenant.TenantRepository;
import com.welvitia.tenant.domain.Tenant;
import com.welvitia.tenant.domain.TipoNegocio;

import java.text.Normalizer;
import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/** Inicio de sesión, registro y negocios de la cuenta. */
@Service
public class AuthService {

  /** Sesión emitida: la respuesta y el refresh token en claro, que viaja aparte. */
  public record SesionEmitida(AuthDtos.SesionResponse respuesta, String refreshToken) {}

  /** Resultado de entrar: una sesión o, si no hay negocio en el que entrar, la preautenticación. */
  public record Ingreso(SesionEmitida sesion, AuthDtos.PreautenticacionResponse preautenticacion) {}

  /**
   * Message handed to preautenticacion.cuentaActiva by crearPrimerNegocio and recuperarNegocio;
   * package-private, so other classes in this package can use the same text.
   */
  static final String PREAUTH_VENCIDO = "El tiempo para hacerlo expiró. Inicia sesión de nuevo.";

  /**
   * Token roles of a platform session (no tenant), and those given to the owner in each of the
   * three paths that create a business: crearPrimerNegocio, crearOtroNegocio and
   * crearNegocioLocal.
   */
  private static final List<String> ROLES_PLATAFORMA = List.of(Roles.SUPER_ADMIN);
  private static final List<String> ROLES_DUENO = List.of(Roles.ADMINISTRADOR);

  private final CuentaRepository cuentas;
  private final TenantRepository tenants;
  private final AccesoRepository accesos;
  private final RolRepository roles;
  private final SesionService sesiones;
  private final JwtService jwt;
  private final PasswordEncoder encoder;
  private final BloqueoCuenta bloqueo;
  private final LimitadorSolicitudes limitador;
  private final RateLimitProperties limites;
  private final Preautenticacion preautenticacion;
  private final EliminacionCuentaEnRecuperacion eliminacionEnRecuperacion;
  private final NombreNegocio nombres;
  private final TerminosService terminos;
  private final ConfiguracionPlataforma configuracion;
  private final VerificacionCorreo verificacion;
  private final GoogleTokenVerifier google;
  private final HerenciaDueno herencia;
  private final RegistroActividad actividad;
  private final ApplicationEventPublisher eventos;
  private final TransactionTemplate tx;

  AuthService(CuentaRepository cuentas, TenantRepository tenants, AccesoRepository accesos,
      RolRepository roles, SesionService sesiones, JwtService jwt, PasswordEncoder encoder,
      BloqueoCuenta bloqueo, LimitadorSolicitudes limitador, RateLimitProperties limites,
      Preautenticacion preautenticacion, EliminacionCuentaEnRecuperacion eliminacionEnRecuperacion,
      NombreNegocio nombres, TerminosService terminos, ConfiguracionPlataforma configuracion,
      VerificacionCorreo verificacion, GoogleTokenVerifier google, HerenciaDueno herencia,
      RegistroActividad actividad, ApplicationEventPublisher eventos,
      PlatformTransactionManager txManager) {
    this.cuentas = cuentas;
    this.tenants = tenants;
    this.accesos = accesos;
    this.roles = roles;
    this.sesiones = sesiones;
    this.jwt = jwt;
    this.encoder = encoder;
    this.bloqueo = bloqueo;
    this.limitador = limitador;
    this.limites = limites;
    this.preautenticacion = preautenticacion;
    this.eliminacionEnRecuperacion = eliminacionEnRecuperacion;
    this.nombres = nombres;
    this.terminos = terminos;
    this.configuracion = configuracion;
    this.verificacion = verificacion;
    this.google = google;
    this.herencia = herencia;
    this.actividad = actividad;
    this.eventos = eventos;
    // Built here from the manager so verificarCorreo can open a transaction only after the code
    // check, which commits on its own, has already run.
    this.tx = new TransactionTemplate(txManager);
  }

  // ---------------------------------------------------------------------
  // Entrar
  // ---------------------------------------------------------------------

  /**
   * Login con contraseña. Sin transacción propia: el aviso de bloqueo (CuentaBloqueada) sale aunque
   * la respuesta sea un error.
   */
  public Ingreso login(AuthDtos.LoginRequest req, ContextoCliente cliente) {
    // The rate limit comes first, keyed "login:<ip>", so attempts against a locked or unknown
    // identifier still draw on the per-minute budget.
    limitar("login", cliente, limites.authPorMinuto());
    String identificador = req.identificador();
    // The lockout is checked before the account is looked up. Seconds round up to whole minutes:
    // 61 s gives (61 + 59) / 60 = 2, and 60 s gives 1.
    long bloqueado = bloqueo.segundosBloqueado(identificador);
    if (bloqueado > 0) {
      throw new DemasiadasSolicitudesException(CodigoError.DEMASIADAS_SOLICITUDES,
          "Demasiados intentos fallidos. Espera " + ((bloqueado + 59) / 60)
              + " minutos o restablece tu contraseña.", bloqueado);
    }
    // Looked up by e-mail or by user name with the same string the lockout counts.
    Cuenta cuenta = cuentas.buscarPorCorreoOUsuario(identificador).orElse(null);
    // Unknown identifier, inactive account, account with no password hash (for example one made
    // through Google) and wrong password all count one failure and throw the same error; cuenta
    // may be null when handed to bloqueo.fallo.
    if (cuenta == null || !cuenta.isActivo() || cuenta.getPasswordHash() == null
        || !encoder.matches(req.contrasena(), cuenta.getPasswordHash())) {
      bloqueo.fallo(identificador, cuenta);
      throw Preautenticacion.cuentaNoValida();
    }
    // The counter resets only after a correct password, and before the verification check, so an
    // unverified account's counter resets as well.
    bloqueo.reiniciar(identificador);
    // Checked after the password, so only someone who knows it learns that the e-mail is still
    // unverified.
    if (!cuenta.isVerificada()) {
      throw new ReglaNegocioException(CodigoError.VALIDACION,
          "Tu correo aún no está verificado: escribe el código que te enviamos o pide otro.");
    }
    return entrar(cuenta, cliente);
  }

  /** Entrar o registrarse con Google. Una cuenta nueva entra sin negocio: preautenticación. */
  @Transactional
  public Ingreso google(AuthDtos.GoogleRequest req, ContextoCliente cliente) {
    // Its own key, "google:<ip>", with the same per-minute limit as login.
    limitar("google", cliente, limites.authPorMinuto());
    GoogleTokenVerifier.Identidad id = google.verificar(req.idToken());
    // Lookup order: by the Google subject first, then by e-mail only when the subject is unknown
    // and Google gave an e-mail.
    Cuenta cuenta = cuentas.findByGoogleSub(id.sub()).orElse(null);
    if (cuenta == null && id.email() != null) {
      cuenta = cuentas.buscarPorEmail(id.email()).orElse(null);
      if (cuenta != null) {
        // Solo se amarra por correo si Google lo verificó y la cuenta no tiene otro Google.
        if (!id.emailVerificado() || cuenta.getGoogleSub() != null) {
          throw googleNoValido();
        }
        cuenta.setGoogleSub(id.sub());
      }
    }
    // Still no account: a new one is made, already verified and with no password hash, so it can
    // only sign in through Google until a password is set.
    if (cuenta == null) {
      if (id.email() == null || !id.emailVerificado()) {
        throw googleNoValido();
      }
      // A 409 if the repository reports the e-mail as not free as an identifier, even though no
      // account has it as its e-mail.
      if (!cuentas.identificadorLibre(id.email())) {
        throw new ConflictoException(CodigoError.CORREO_EN_USO, "Ese correo ya está en uso.");
      }
      cuenta = new Cuenta();
      cuenta.setId(UUID.randomUUID());
      cuenta.setEmail(id.email());
      cuenta.setGoogleSub(id.sub());
      cuenta.setNombre(id.nombre() != null && !id.nombre().isBlank() ? id.nombre().trim()
          : id.email().substring(0, id.email().indexOf('@')));
      cuenta.setApellido(id.apellido() == null ? "" : id.apellido().trim());
      cuenta.setVerificada(true);
    }
    if (!cuenta.isActivo()) {
      throw Preautenticacion.cuentaNoValida();
    }
    // Read before saving: an existing account that was still unverified is completed here, because
    // Google has verified the e-mail; a new account is already marked verified and so is not.
    boolean porVerificar = !cuenta.isVerificada();
    // One save covers both a new account and a subject just linked to an existing one.
    cuenta = cuentas.save(cuenta);
    if (porVerificar) {
      // Google ya verificó el correo: el registro pendiente queda completo.
      completarVerificacion(cuenta);
    }
    return entrar(cuenta, cliente);
  }

  /** Renueva el access token con el refresh (que rota). */
  public SesionEmitida refrescar(String refreshToken, ContextoCliente cliente) {
    // Its own key "refresh:<ip>" and its own per-minute limit, separate from the login budget.
    limitar("refresh", cliente, limites.refreshPorMinuto());
    // rotar tiene su propia transacción: el cierre por reuso del token queda guardado.
    SesionService.SesionAbierta rotada = sesiones.rotar(refreshToken)
        .orElseThrow(AuthService::sesionTerminada);
    Sesion sesion = rotada.sesion();
    // A missing or inactive account is handled as no account.
    Cuenta cuenta = cuentas.findById(sesion.getCuentaId()).filter(Cuenta::isActivo).orElse(null);
    // Platform session only when the session has no tenant and the account is still a SuperAdmin.
    if (cuenta != null && sesion.getTenantId() == null && cuenta.isSuperAdmin()) {
      return new SesionEmitida(respuesta(cuenta, null, ROLES_PLATAFORMA, sesion.getId()),
          rotada.refreshToken());
    }
    // Otherwise the session's tenant must still have a live access for the account; a tenant-less
    // session of a non-SuperAdmin also lands here with null.
    Acceso acceso = cuenta == null || sesion.getTenantId() == null ? null
        : accesos.findVigente(cuenta.getId(), sesion.getTenantId()).orElse(null);
    if (acceso == null) {
      // The rotation has already happened, so the session is closed explicitly before the 401 to
      // leave no usable refresh behind.
      sesiones.cerrar(sesion.getCuentaId(), sesion.getId());
      throw sesionTerminada();
    }
    // The tenant exists for a live access, so a missing one throws instead of answering.
    Tenant tenant = tenants.findById(acceso.getTenantId()).orElseThrow();
    // Roles are read again from the access, so role changes made since sign-in show in the renewed
    // token.
    return new SesionEmitida(respuesta(cuenta, tenant, nombresDeRoles(acceso), sesion.getId()),
        rotada.refreshToken());
  }

  /** Cierra la sesión del token y la del refresh, si llegan. */
  public void salir(UsuarioAutenticado usuario, String refreshToken) {
    // Both closes are attempted: the access token and the refresh may belong to different
    // sessions, and either may be missing.
    if (usuario != null) {
      sesiones.cerrar(usuario.cuentaId(), usuario.sesionId());
    }
    sesiones.cerrarPorRefresh(refreshToken);
  }

  /**
   * Order of the decision: SuperAdmin first, then live accesses, then businesses in deletion, with
   * blocked and deactivated businesses refused in between. Package-private, so other classes in
   * this package can reach the same result.
   */
  Ingreso entrar(Cuenta cuenta, ContextoCliente cliente) {
    if (cuenta.isSuperAdmin()) {
      // A null tenant makes this a platform session.
      var abierta = sesiones.abrir(cuenta.getId(), null, cliente);
      return new Ingreso(new SesionEmitida(
          respuesta(cuenta, null, ROLES_PLATAFORMA, abierta.sesion().getId()),
          abierta.refreshToken()), null);
    }
    // Any live access means a real session in one business, never a pre-authentication.
    List<Acceso> vigentes = accesos.findVigentes(cuenta.getId());
    if (!vigentes.isEmpty()) {
      Map<UUID, Tenant> porId = tenantsDe(vigentes);
      // Primero un negocio propio; si no, el primero por nombre.
      Acceso elegido = vigentes.stream()
          .min(Comparator.comparing((Acceso a) -> !cuenta.getId().equals(porId.get(a.getTenantId()).getDuenoCuentaId()))
              .thenComparing(a -> porId.get(a.getTenantId()).getNombre()))
          .orElseThrow();
      return new Ingreso(emitir(cuenta, porId.get(elegido.getTenantId()), nombresDeRoles(elegido), cliente), null);
    }
    // With no live access left, businesses in deletion decide what the pre-authentication offers.
    List<Acceso> enEliminacion = accesos.findEnEliminacion(cuenta.getId());
    // Blocked and deactivated only refuse when nothing is in deletion; with at least one business
    // in deletion the account gets pre-authentication even if others are blocked.
    if (enEliminacion.isEmpty()) {
      if (accesos.tieneNegocioBloqueado(cuenta.getId())) {
        throw new AccesoDenegadoException(CodigoError.SIN_ACCESO_NEGOCIO,
            "Tu negocio está bloqueado. Comunícate con WelviTia.");
      }
      // Names joined with ", ", so two deactivated businesses read "A, B" in the message.
      List<String> desactivados = accesos.findNegociosConAccesoDesactivado(cuenta.getId());
      if (!desactivados.isEmpty()) {
        throw new AccesoDenegadoException(CodigoError.SIN_ACCESO_NEGOCIO,
            "Tu acceso a " + String.join(", ", desactivados)
                + " está desactivado. Habla con el administrador del negocio.");
      }
    }
    Map<UUID, Tenant> porId = tenantsDe(enEliminacion);
    // Each entry says whether the account administers that business (role ADMINISTRADOR) and
    // carries HerenciaDueno.SOLO_SOPORTE when the owner's account is gone, which is the case
    // recuperarNegocio refuses; entries are sorted by name.
    List<AuthDtos.NegocioEnEliminacion> negocios = enEliminacion.stream()
        .map(a -> {
          Tenant t = porId.get(a.getTenantId());
          return new AuthDtos.NegocioEnEliminacion(t.getId(), t.getNombre(),
              nombresDeRoles(a).contains(Roles.ADMINISTRADOR),
              herencia.duenoEliminado(t) != null ? HerenciaDueno.SOLO_SOPORTE : null);
        })
        .sorted(Comparator.comparing(AuthDtos.NegocioEnEliminacion::nombre))
        .toList();
    // An account with no accesses at all also ends here, with an empty list, which leaves creating
    // the first business as its next step.
    return new Ingreso(null, new AuthDtos.PreautenticacionResponse(jwt.generarPreauth(cuenta.getId()),
        jwt.segundosDeVidaPreauth(), resumen(cuenta), negocios));
  }

  // ---------------------------------------------------------------------
  // Registro y verificación del correo
  // ---------------------------------------------------------------------

  /**
   * Cuenta sin verificar, su negocio y su acceso de dueño; el código sale por correo. Un registro
   * pendiente (sin verificar) del mismo correo se reemplaza.
   */
  @Transactional
  public AuthDtos.RegistroPendienteResponse registrar(AuthDtos.RegistrarNegocioRequest req,
      ContextoCliente cliente) {
    // Key "registro:<ip>", with the same per-minute limit as login.
    limitar("registro", cliente, limites.authPorMinuto());
    Cuenta cuenta = cuentas.buscarPorEmail(req.email()).orElse(null);
    // A 409 when the e-mail belongs to a verified or inactive account, or to no account but is not
    // free as an identifier; an active unverified account is reused, so signing up again replaces
    // the pending one.
    if (cuenta != null && (cuenta.isVerificada() || !cuenta.isActivo())
        || cuenta == null && !cuentas.identificadorLibre(req.email())) {
      throw new ConflictoException(CodigoError.CORREO_EN_USO,
          "Ya existe una cuenta con este correo. Inicia sesión o recupera tu contraseña.");
    }
    // Live businesses the pending account owns; the first one's id goes to validarDisponible, and
    // null when there is none.
    List<Tenant> pendientes = cuenta == null ? List.of()
        : tenants.findByDuenoCuentaIdAndEliminadoEnIsNull(cuenta.getId());
    nombres.validarDisponible(req.nombreNegocio(),
        pendientes.isEmpty() ? null : pendientes.get(0).getId());
    if (cuenta == null) {
      cuenta = new Cuenta();
      cuenta.setId(UUID.randomUUID());
      cuenta.setEmail(req.email());
      cuenta.setVerificada(false);
      // The trial starts only for a brand-new account; signing up again keeps the trial end set
      // the first time.
      cuenta.empezarPrueba(Instant.now().plus(configuracion.actual().duracionPrueba()));
    }
    cuenta.setNombre(req.nombre().trim());
    cuenta.setApellido(req.apellido().trim());
    // Hashed again on each registration, so the latest password wins.
    cuenta.setPasswordHash(encoder.encode(req.contrasena()));
    cuenta = cuentas.save(cuenta);
    // A repeat registration renames and retypes its first pending business instead of creating
    // another.
    if (pendientes.isEmpty()) {
      nuevoNegocio(cuenta, req.nombreNegocio(), req.tipoNegocio());
    } else {
      Tenant t = pendientes.get(0);
      t.setNombre(req.nombreNegocio().trim());
      t.setTipoNegocio(req.tipoNegocio());
      tenants.save(t);
    }
    terminos.aceptarVigente(cuenta.getId());
    verificacion.solicitar(cuenta);
    // Echoes the e-mail and the code's validity in minutes; no session or token is issued.
    return new AuthDtos.RegistroPendienteResponse(cuenta.getEmail(), verificacion.minutosValidez());
  }

  /** Verifica el correo con el código y entra al negocio registrado. */
  public SesionEmitida verificarCorreo(VerificacionDtos.VerificarCorreoRequest req,
      ContextoCliente cliente) {
    // Key "verificacion:<ip>", shared with reenviarCodigo, so checks and resends draw on one
    // budget.
    limitar("verificacion", cliente, limites.authPorMinuto());
    // Unknown, inactive and already verified accounts all get the same "code expired" message.
    Cuenta cuenta = cuentas.buscarPorEmail(req.email())
        .filter(c -> c.isActivo() && !c.isVerificada())
        .orElseThrow(() -> new SolicitudInvalidaException(CodigoError.VALIDACION,
            "El código venció. Pide uno nuevo."));
    // Con su propia transacción: un intento fallido queda contado.
    verificacion.comprobar(cuenta.getId(), req.codigo());
    // The account is read again inside the new transaction, after the check, before it is changed.
    return tx.execute(s -> {
      Cuenta c = cuentas.findById(cuenta.getId()).orElseThrow();
      completarVerificacion(c);
      // The owner access made at registration lets entrar open a session, whose SesionEmitida is
      // the result.
      return entrar(c, cliente).sesion();
    });
  }

  /** Manda otro código; responde igual exista o no la cuenta. */
  @Transactional
  public void reenviarCodigo(VerificacionDtos.ReenviarCodigoRequest req, ContextoCliente cliente) {
    // Same key as verificarCorreo.
    limitar("verificacion", cliente, limites.authPorMinuto());
    // Nothing happens and nothing is thrown for an unknown, inactive or verified e-mail, so the
    // answer is the same either way.
    cuentas.buscarPorEmail(req.email())
        .filter(c -> c.isActivo() && !c.isVerificada())
        .ifPresent(verificacion::solicitar);
  }

  /**
   * Marks the account verified, confirms the name of each live business it owns and announces it
   * with NegocioRegistrado, then CuentaVerificada; the full name is trimmed, so an empty apellido
   * leaves no trailing space.
   */
  private void completarVerificacion(Cuenta cuenta) {
    cuenta.setVerificada(true);
    cuentas.save(cuenta);
    for (Tenant t : tenants.findByDuenoCuentaIdAndEliminadoEnIsNull(cuenta.getId())) {
      nombres.confirmar(t);
      tenants.save(t);
      eventos.publishEvent(new NegocioRegistrado(t.getId()));
    }
    eventos.publishEvent(new CuentaVerificada(cuenta.getEmail(),
        (cuenta.getNombre() + " " + cuenta.getApellido()).trim()));
  }

  // ---------------------------------------------------------------------
  // Con el token de preautenticación
  // ---------------------------------------------------------------------

  @Transactional
  public SesionEmitida crearPrimerNegocio(AuthDtos.CrearPrimerNegocioRequest req,
      ContextoCliente cliente) {
    // The token must name an active account; otherwise the error carries PREAUTH_VENCIDO.
    Cuenta cuenta = preautenticacion.cuentaActiva(req.preauthToken(), PREAUTH_VENCIDO);
    // crearNegocio applies the business cap and the name check before anything is written.
    Tenant tenant = crearNegocio(cuenta, req.nombreNegocio(), req.tipoNegocio());
    terminos.aceptarVigente(cuenta.getId());
    // The same event completarVerificacion ends with.
    eventos.publishEvent(new CuentaVerificada(cuenta.getEmail(),
        (cuenta.getNombre() + " " + cuenta.getApellido()).trim()));
    return emitir(cuenta, tenant, ROLES_DUENO, cliente);
  }

  /** Cancela la eliminación de un negocio que la cuenta administra y entra en él. */
  @Transactional
  public SesionEmitida recuperarNegocio(AuthDtos.RecuperarNegocioRequest req,
      ContextoCliente cliente) {
    Cuenta cuenta = preautenticacion.cuentaActiva(req.preauthToken(), PREAUTH_VENCIDO);
    // Only an access that is in deletion, in the requested tenant, and holds ADMINISTRADOR
    // qualifies; anything else is a 403.
    Acceso acceso = accesos.findEnEliminacion(cuenta.getId()).stream()
        .filter(a -> a.getTenantId().equals(req.tenantId()))
        .filter(a -> nombresDeRoles(a).contains(Roles.ADMINISTRADOR))
        .findFirst()
        .orElseThrow(() -> new AccesoDenegadoException(CodigoError.SIN_ACCESO_NEGOCIO,
            "Ese negocio no está en eliminación."));
    Tenant tenant = tenants.findById(acceso.getTenantId()).orElseThrow();
    // Recovery is refused when the owner's account was deleted.
    if (herencia.duenoEliminado(tenant) != null) {
      throw new ReglaNegocioException(CodigoError.SIN_DUENO, HerenciaDueno.SOLO_SOPORTE);
    }
    // Clearing both fields is what cancels the deletion.
    tenant.setEliminacionSolicitadaEn(null);
    tenant.setEliminacionOrigen(null);
    tenants.save(tenant);
    // Recorded in that business's own activity, naming who recovered it.
    actividad.registrarEn(tenant.getId(), cuenta.getId(), AccionActividad.NEGOCIO_RECUPERADO,
        tenant.getId(), cuenta.getNombre() + " " + cuenta.getApellido()
            + " recuperó el negocio: ya no se eliminará.");
    return emitir(cuenta, tenant, nombresDeRoles(acceso), cliente);
  }

  public void eliminarCuenta(AuthDtos.EliminarCuentaPreauthRequest req) {
    // No rate limit or transaction here; the whole step is left to
    // EliminacionCuentaEnRecuperacion.
    eliminacionEnRecuperacion.eliminar(req);
  }

  // ---------------------------------------------------------------------
  // Mis negocios
  // ---------------------------------------------------------------------

  @Transactional(readOnly = true)
  public List<AuthDtos.NegocioResumen> misNegocios(UUID cuentaId) {
    // One query for the tenants of all live accesses, then one summary each, sorted by business
    // name.
    List<Acceso> vigentes = accesos.findVigentes(cuentaId);
    Map<UUID, Tenant> porId = tenantsDe(vigentes);
    return vigentes.stream()
        .map(a -> negocio(cuentaId, porId.get(a.getTenantId()), nombresDeRoles(a)))
        .sorted(Comparator.comparing(AuthDtos.NegocioResumen::nombre))
        .toList();
  }

  /** Otro negocio propio, dentro del máximo de la cuenta; la sesión pasa a él. */
  @Transactional
  public AuthDtos.SesionResponse crearOtroNegocio(UsuarioAutenticado usuario,
      AuthDtos.CrearNegocioRequest req) {
    // A missing account means the session no longer stands: 401.
    Cuenta cuenta = cuentas.findById(usuario.cuentaId()).orElseThrow(AuthService::sesionTerminada);
    Tenant tenant = crearNegocio(cuenta, req.nombreNegocio(), req.tipoNegocio());
    // The current session moves to the new business, so the client's refresh stays valid and none
    // is issued.
    sesiones.cambiarNegocio(cuenta.getId(), usuario.sesionId(), tenant.getId());
    // Token roles are ROLES_DUENO, since the new business gives only the owner's ADMINISTRADOR
    // access.
    return respuesta(cuenta, tenant, ROLES_DUENO, usuario.sesionId());
  }

  /** Un token nuevo, de la misma sesión, para otro negocio de la cuenta. */
  @Transactional
  public AuthDtos.SesionResponse cambiarNegocio(UsuarioAutenticado usuario, UUID tenantId) {
    // Same 401 as crearOtroNegocio for a missing account.
    Cuenta cuenta = cuentas.findById(usuario.cuentaId()).orElseThrow(AuthService::sesionTerminada);
    // The access is checked before the session is moved, so a refused switch leaves the session on
    // its old business.
    Acceso acceso = accesos.findVigente(cuenta.getId(), tenantId)
        .orElseThrow(() -> new AccesoDenegadoException(CodigoError.SIN_ACCESO_NEGOCIO,
            "No tienes acceso a ese negocio."));
    sesiones.cambiarNegocio(cuenta.getId(), usuario.sesionId(), tenantId);
    Tenant tenant = tenants.findById(tenantId).orElseThrow();
    // Roles come from the access in the target business, not from the previous token.
    return respuesta(cuenta, tenant, nombresDeRoles(acceso), usuario.sesionId());
  }

  /**
   * WelviTia Local: guarda al dueño (aún sin guardar), crea el negocio con el nombre de la llave y
   * su acceso de administrador, y abre la sesión. Las escrituras del negocio las vuelca quien llama.
   */
  @Transactional
  public SesionEmitida crearNegocioLocal(Cuenta dueno, String nombreNegocio, TipoNegocio tipo,
      ContextoCliente cliente) {
    // Saved first so the account exists before the tenant and the access refer to its id.
    Cuenta cuenta = cuentas.save(dueno);
    // Unlike crearNegocio, there is no business cap, no name check and no trial start; the name is
    // confirmed and NegocioRegistrado published directly.
    Tenant tenant = nuevoNegocio(cuenta, nombreNegocio, tipo);
    nombres.confirmar(tenant);
    eventos.publishEvent(new NegocioRegistrado(tenant.getId()));
    return emitir(cuenta, tenant, ROLES_DUENO, cliente);
  }

  // ---------------------------------------------------------------------
  // Apoyo
  // ---------------------------------------------------------------------

  /** Negocio de una cuenta verificada: tope de negocios, nombre libre, prueba y aviso. */
  private Tenant crearNegocio(Cuenta cuenta, String nombre, TipoNegocio tipo) {
    // Counts live businesses owned; equality refuses: with a maximum of 3 and 3 owned, a fourth is
    // a 422.
    if (tenants.countByDuenoCuentaIdAndEliminadoEnIsNull(cuenta.getId()) >= cuenta.getMaximoNegocios()) {
      throw new ReglaNegocioException(CodigoError.LIMITE_NEGOCIOS,
          "Ya tienes el máximo de " + cuenta.getMaximoNegocios() + " negocios como dueño.");
    }
    nombres.validarDisponible(nombre, null);
    // Called with now plus the configured trial length each time a business is created here.
    cuenta.empezarPrueba(Instant.now().plus(configuracion.actual().duracionPrueba()));
    cuentas.save(cuenta);
    Tenant tenant = nuevoNegocio(cuenta, nombre, tipo);
    nombres.confirmar(tenant);
    eventos.publishEvent(new NegocioRegistrado(tenant.getId()));
    return tenant;
  }

  /** El negocio y el acceso de administrador de su dueño. */
  private Tenant nuevoNegocio(Cuenta dueno, String nombre, TipoNegocio tipo) {
    // The id is set by hand before saving, and the saved instance is kept for the access below.
    Tenant t = new Tenant();
    t.setId(UUID.randomUUID());
    t.setNombre(nombre.trim());
    t.setTipoNegocio(tipo);
    t.setSlug(slugLibre(nombre));
    t.setDuenoCuentaId(dueno.getId());
    t = tenants.save(t);
    Acceso a = new Acceso();
    a.setCuentaId(dueno.getId());
    a.setTenantId(t.getId());
    // The ADMINISTRADOR role must exist; without it this throws and no access is written.
    Rol admin = roles.findByNombre(Roles.ADMINISTRADOR).orElseThrow();
    // Wrapped in a HashSet because Set.of is immutable and the entity keeps this set as its roles.
    a.setRoles(new HashSet<>(Set.of(admin)));
    // The access's id and creadoEn come from its @PrePersist.
    accesos.save(a);
    return t;
  }

  /**
   * Strip accents, lowercase, turn every run of other characters into one hyphen and trim hyphens
   * at the ends: "Café Niño & Co" gives "cafe-nino-co". Cut to 50 characters, trailing hyphens
   * removed again.
   */
  private String slugLibre(String nombre) {
    String base = Normalizer.normalize(nombre, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
        .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("(^-+|-+$)", "");
    if (base.length() > 50) {
      base = base.substring(0, 50).replaceAll("-+$", "");
    }
    // A name with no letters or digits, such as "¡¡!!", leaves nothing and becomes "negocio".
    if (base.isEmpty()) {
      base = "negocio";
    }
    String slug = base;
    // Tries base, then base-2, base-3 and so on, always from base rather than the previous try,
    // with one existence query per try.
    for (int i = 2; tenants.existsBySlug(slug); i++) {
      slug = base + "-" + i;
    }
    return slug;
  }

  /**
   * Opens a new session each call, unlike the business switches, which move the current one.
   */
  private SesionEmitida emitir(Cuenta cuenta, Tenant tenant, List<String> rolesNegocio,
      ContextoCliente cliente) {
    var abierta = sesiones.abrir(cuenta.getId(), tenant.getId(), cliente);
    return new SesionEmitida(respuesta(cuenta, tenant, rolesNegocio, abierta.sesion().getId()),
        abierta.refreshToken());
  }

  /**
   * A null tenant gives a token with no tenant and no business summary, as for a SuperAdmin.
   */
  private AuthDtos.SesionResponse respuesta(Cuenta cuenta, Tenant tenant, List<String> rolesToken,
      UUID sesionId) {
    String token = jwt.generarAccessToken(cuenta.getId(), tenant == null ? null : tenant.getId(),
        sesionId, rolesToken);
    return new AuthDtos.SesionResponse(token, jwt.segundosDeVidaAccessToken(), rolesToken,
        resumen(cuenta), tenant == null ? null : negocio(cuenta.getId(), tenant, rolesToken));
  }

  /**
   * The has-password flag comes from whether a hash is present, and pending terms are queried on
   * each call.
   */
  private AuthDtos.CuentaResumen resumen(Cuenta c) {
    return new AuthDtos.CuentaResumen(c.getId(), c.getEmail(), c.getNombre(), c.getApellido(),
        c.getPasswordHash() != null, c.isEnterSiguienteCampo(), c.isNombreUnCampo(),
        c.isEnterCrearImprimir(), c.getMaximoNegocios(), c.isSuperAdmin(), c.getUsuario(),
        terminos.pendiente(c.getId()));
  }

  /**
   * The last field is true only when the account owns the business.
   */
  private static AuthDtos.NegocioResumen negocio(UUID cuentaId, Tenant t, List<String> rolesNegocio) {
    return new AuthDtos.NegocioResumen(t.getId(), t.getNombre(), t.getSlug(), rolesNegocio,
        cuentaId.equals(t.getDuenoCuentaId()));
  }

  /**
   * One query for the distinct tenant ids; a tenant not found is simply absent, so a later get
   * returns null.
   */
  private Map<UUID, Tenant> tenantsDe(List<Acceso> lista) {
    return tenants.findAllById(lista.stream().map(Acceso::getTenantId).distinct().toList()).stream()
        .collect(Collectors.toMap(Tenant::getId, Function.identity()));
  }

  /**
   * Sorted so the role order in tokens and responses is stable whatever order the set gives.
   */
  private static List<String> nombresDeRoles(Acceso acceso) {
    return acceso.getRoles().stream().map(Rol::getNombre).sorted().toList();
  }

  /**
   * Key "<que>:<ip>" over a one-minute window; a positive wait becomes a 429 carrying that wait.
   */
  private void limitar(String que, ContextoCliente cliente, int maximo) {
    long espera = limitador.consumir(que + ":" + cliente.ip(), maximo, Duration.ofMinutes(1));
    if (espera > 0) {
      throw new DemasiadasSolicitudesException(espera);
    }
  }

  /**
   * Shared 401 for a session that no longer stands: a failed rotation, a lost access or a missing
   * account.
   */
  private static NoAutenticadoException sesionTerminada() {
    return new NoAutenticadoException(CodigoError.SESION_INVALIDA,
        "Tu sesión terminó. Inicia sesión de nuevo.");
  }

  /**
   * Used for every Google case that is refused without a conflict: unverified e-mail, no e-mail,
   * or an account already linked to another subject.
   */
  private static NoAutenticadoException googleNoValido() {
    return new NoAutenticadoException(CodigoError.SESION_INVALIDA,
        "No se pudo verificar tu cuenta de Google. Inténtalo de nuevo.");
  }
}
