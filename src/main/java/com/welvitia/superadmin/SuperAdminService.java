/*
 * Implements the SuperAdmin lifecycle: listing, inviting, cancelling invitations, removing
 * SuperAdmins, and accepting an invitation by token. The caller is identified through
 * TenantContext. Being the principal means that account's email matches SuperAdminProperties, and
 * this is rechecked on every restricted call. An invitation generates a raw token and stores only
 * its hash. The raw token goes out in a link inside a published SuperAdminInvitado event, and
 * acceptance hashes the incoming token to find the row and create a verified SuperAdmin account.
 * The class-level @Transactional makes each public method's account changes, invitation rows and
 * audit entry commit or roll back together.
 */
package com.welvitia.superadmin;

import com.welvitia.common.exception.AccesoDenegadoException;
import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.ConflictoException;
import com.welvitia.common.exception.RecursoNoEncontradoException;
import com.welvitia.common.exception.ReglaNegocioException;
import com.welvitia.common.exception.SolicitudInvalidaException;
import com.welvitia.common.tenant.TenantContext;
import com.welvitia.security.cuenta.Cuenta;
import com.welvitia.security.cuenta.CuentaRepository;
import com.welvitia.security.recuperacion.RecuperacionProperties;
import com.welvitia.security.token.TokenAleatorio;
import com.welvitia.superadmin.dto.PlataformaDtos;
import com.welvitia.superadmin.dto.SuperAdminDtos;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

// Invitación, cancelación y eliminación de SuperAdmins (solo el principal); queda auditado.
@Service
@Transactional
public class SuperAdminService {

  /**
   * The token sits after '#', so it is in the URL fragment, which browsers do not send in the page
   * request.
   */
  private static final String RUTA_ACEPTAR = "/aceptar-superadmin#token=";
  /**
   * The same message covers unknown, used and expired tokens, so the reply never tells which case
   * applied.
   */
  private static final String MSG_INVALIDA =
      "La invitación no es válida o ya venció. Pide una nueva al SuperAdmin principal.";

  private final SuperAdminRepository repo;
  private final PlataformaRepository plataforma;
  private final CuentaRepository cuentas;
  private final PasswordEncoder passwordEncoder;
  private final SuperAdminProperties props;
  /**
   * Supplies urlFrontend, the base that the acceptance path and token are appended to.
   */
  private final RecuperacionProperties urls;
  /**
   * Sending the invitation email is left to whatever listens for the published event.
   */
  private final ApplicationEventPublisher eventos;

  public SuperAdminService(
      SuperAdminRepository repo,
      PlataformaRepository plataforma,
      CuentaRepository cuentas,
      PasswordEncoder passwordEncoder,
      SuperAdminProperties props,
      RecuperacionProperties urls,
      ApplicationEventPublisher eventos) {
    this.repo = repo;
    this.plataforma = plataforma;
    this.cuentas = cuentas;
    this.passwordEncoder = passwordEncoder;
    this.props = props;
    this.urls = urls;
    this.eventos = eventos;
  }

  // ---------- Listado ----------

  /** SuperAdmins activos e invitaciones pendientes. */
  @Transactional(readOnly = true)
  public SuperAdminDtos.SuperAdminsResponse listar() {
    // Computed once and used both for the returned flag and to decide whether pending invitations
    // are loaded at all.
    boolean soyPrincipal = soyPrincipal();
    // Todos ven los SuperAdmins activos, de más antiguo a más nuevo
    // (el principal se identifica por configuración, no por fecha).
    List<SuperAdminDtos.SuperAdminResponse> superAdmins =
        cuentas.findBySuperAdminTrueAndActivoTrueOrderByCreadoEnAsc().stream()
            .map(this::toResponse)
            .toList();
    // Las invitaciones pendientes solo las ve el SuperAdmin principal (que es quien las genera).
    List<SuperAdminDtos.InvitacionSuperAdminResponse> pendientes =
        soyPrincipal ? repo.pendientes() : List.of();
    // The flag is returned so the client can tell whether the caller is the principal.
    return new SuperAdminDtos.SuperAdminsResponse(soyPrincipal, superAdmins, pendientes);
  }

  // ---------- Invitar / cancelar / eliminar ----------

  /** Crea una invitación y publica el evento con el enlace. Solo el principal. */
  public void invitar(SuperAdminDtos.InvitarSuperAdminRequest req) {
    exigirPrincipal();
    String email = req.email().trim().toLowerCase();
    if (cuentas.existeEmail(email)) {
      throw new ConflictoException(
          CodigoError.CORREO_EN_USO, "Ese correo ya tiene una cuenta en WelviTia. Invita un correo distinto.");
    }
    // The raw token lives only in memory and in the link; only TokenAleatorio.hash of it reaches
    // the database.
    String token = TokenAleatorio.nuevo();
    // The expiry is the current time plus horasInvitacion hours; with 48 it falls two days ahead.
    // Any earlier pending invitation for this email is replaced.
    repo.crearInvitacion(
        email,
        req.nombre().trim(),
        req.apellido().trim(),
        TokenAleatorio.hash(token),
        Instant.now().plus(Duration.ofHours(props.horasInvitacion())),
        TenantContext.getUsuarioId());
    // Queda registrado en el historial de plataforma.
    plataforma.registrarAccion(
        TenantContext.getUsuarioId(), PlataformaDtos.AccionSuperAdmin.SUPERADMIN_INVITADO, null, "Invitó a " + email);
    // The link is urlFrontend followed by RUTA_ACEPTAR and the raw token, and the listed validity
    // hours match those used for the stored expiry.
    eventos.publishEvent(
        new SuperAdminInvitado(
            email,
            req.nombre().trim(),
            urls.urlFrontend() + RUTA_ACEPTAR + token,
            props.horasInvitacion()));
  }

  /** Cancela una invitación pendiente. Solo el principal. */
  public void cancelarInvitacion(UUID id) {
    exigirPrincipal();
    // An empty result, from an unknown id or an already used invitation, becomes a not-found
    // error, and no audit entry is written.
    String email =
        repo.cancelarInvitacion(id)
            .orElseThrow(
                () ->
                    new RecursoNoEncontradoException(
                        CodigoError.INVITACION_NO_ENCONTRADA, "Invitación no encontrada."));
    plataforma.registrarAccion(
        TenantContext.getUsuarioId(),
        PlataformaDtos.AccionSuperAdmin.INVITACION_SA_CANCELADA,
        null,
        "Canceló la invitación a " + email);
  }

  /**
   * Elimina un SuperAdmin (deja de serlo y se desactiva; sus sesiones se cierran). Solo
   * el principal, y nunca al principal.
   */
  public void eliminar(UUID cuentaId) {
    exigirPrincipal();
    // Accounts that exist but are not active SuperAdmins are treated the same as missing ones.
    var cuenta =
        cuentas
            .findById(cuentaId)
            .filter(c -> c.isSuperAdmin() && c.isActivo())
            .orElseThrow(
                () ->
                    new RecursoNoEncontradoException(
                        CodigoError.SUPERADMIN_NO_ENCONTRADO, "SuperAdmin no encontrado."));
    // Checked after the lookup, so the principal's own id yields 422 rather than 404.
    if (props.esPrincipal(cuenta.getEmail())) {
      throw new ReglaNegocioException(
          CodigoError.SUPERADMIN_PRINCIPAL, "El SuperAdmin principal no se puede eliminar.");
    }
    // The account row is kept; clearing both flags removes its SuperAdmin status and deactivates
    // it.
    cuenta.setSuperAdmin(false);
    cuenta.setActivo(false);
    cuentas.save(cuenta);
    // Revoking sessions in the same transaction means a failure here also rolls back the flag
    // changes.
    repo.cerrarSesionesDeCuenta(cuentaId);
    plataforma.registrarAccion(
        TenantContext.getUsuarioId(),
        PlataformaDtos.AccionSuperAdmin.SUPERADMIN_ELIMINADO,
        null,
        "Eliminó a " + cuenta.getEmail());
  }

  // ---------- Aceptación (vía token) ----------

  /** Datos de la invitación (el frontend los muestra para definir la contraseña). */
  @Transactional(readOnly = true)
  public SuperAdminDtos.InfoInvitacionSuperAdmin info(String token) {
    // Read-only and does not mark the invitation used, so the same token can be checked any number
    // of times before acceptance.
    SuperAdminRepository.InvitacionVigente inv = vigente(token);
    return new SuperAdminDtos.InfoInvitacionSuperAdmin(inv.email(), inv.nombre());
  }

  /** Acepta la invitación: crea la cuenta como SuperAdmin con la contraseña elegida. */
  public void aceptar(String token, String contrasena) {
    SuperAdminRepository.InvitacionVigente inv = vigente(token);
    // Checked again because an account for this email may have been created after the invitation
    // was issued.
    if (cuentas.existeEmail(inv.email())) {
      throw new ConflictoException(CodigoError.CORREO_EN_USO, "Ese correo ya tiene una cuenta en WelviTia.");
    }
    // The account is created already active, verified and SuperAdmin, so it needs no separate
    // verification step.
    var c = new Cuenta();
    c.setId(UUID.randomUUID());
    c.setEmail(inv.email());
    c.setNombre(inv.nombre());
    c.setApellido(inv.apellido());
    c.setActivo(true);
    c.setVerificada(true);
    c.setSuperAdmin(true);
    // Only the encoder's hash of the chosen password is stored.
    c.setPasswordHash(passwordEncoder.encode(contrasena));
    cuentas.save(c);
    // Marking the invitation used after the account is saved means the same token no longer passes
    // vigente.
    repo.marcarUsada(inv.id());
  }

  // ---------- Ayudas ----------

  private boolean soyPrincipal() {
    // If no account exists for the current user id the result is false, which makes
    // exigirPrincipal deny access.
    return cuentas
        .findById(TenantContext.getUsuarioId())
        .map(c -> props.esPrincipal(c.getEmail()))
        .orElse(false);
  }

  private void exigirPrincipal() {
    if (!soyPrincipal()) {
      throw new AccesoDenegadoException(
          CodigoError.SOLO_SUPERADMIN_PRINCIPAL,
          "Solo el SuperAdmin principal puede invitar o eliminar SuperAdmins.");
    }
  }

  private SuperAdminRepository.InvitacionVigente vigente(String token) {
    // Hashes with the same function used when the invitation was created, so the raw token from
    // the link finds its row.
    return repo.vigente(TokenAleatorio.hash(token))
        .orElseThrow(() -> new SolicitudInvalidaException(CodigoError.INVITACION_INVALIDA, MSG_INVALIDA));
  }

  private SuperAdminDtos.SuperAdminResponse toResponse(Cuenta c) {
    // The principal flag is computed per account, so exactly the entry whose email matches the
    // configuration is marked.
    return new SuperAdminDtos.SuperAdminResponse(
        c.getId(), c.getNombre(), c.getApellido(), c.getEmail(), props.esPrincipal(c.getEmail()));
  }
}
