/*
 * Backs the SuperAdmin panel. Read queries over businesses, owners and the action log go to
 * PlataformaRepository with the current instant and a warning threshold. Write operations load a
 * Tenant or a non-superadmin Cuenta, change it and flush it, then record the action through
 * registrar; many also write to the business activity feed and notify its admins. Licenses live on
 * the owner account, so licensing a business means licensing its owner, with one log entry for
 * each active business. Most writes end by re-reading the business through obtener, so the caller
 * gets the same projection the list shows.
 */
package com.welvitia.superadmin;

import com.welvitia.actividad.AccionActividad;
import com.welvitia.actividad.RegistroActividad;
import com.welvitia.common.exception.AccesoDenegadoException;
import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.RecursoNoEncontradoException;
import com.welvitia.common.exception.ReglaNegocioException;
import com.welvitia.common.exception.SolicitudInvalidaException;
import com.welvitia.common.plataforma.ConfiguracionPlataforma;
import com.welvitia.common.tenant.TenantContext;
import com.welvitia.common.tiempo.Fechas;
import com.welvitia.common.web.Ordenamiento;
import com.welvitia.notificaciones.Notificador;
import com.welvitia.notificaciones.dto.NotificacionDtos;
import com.welvitia.security.auth.dto.AuthDtos;
import com.welvitia.security.cuenta.Cuenta;
import com.welvitia.security.cuenta.CuentaRepository;
import com.welvitia.security.cuenta.HerenciaDueno;
import com.welvitia.security.jwt.JwtService;
import com.welvitia.security.sesion.ContextoCliente;
import com.welvitia.security.sesion.SesionService;
import com.welvitia.superadmin.dto.PlataformaDtos;
import com.welvitia.tenant.TenantRepository;
import com.welvitia.tenant.domain.PlanTenant;
import com.welvitia.tenant.domain.Tenant;
import com.welvitia.tenant.domain.TipoNegocio;

import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * El panel del SuperAdmin: licenciar y bloquear negocios, elegir el dueño, revisar a los
 * administradores, recuperar un negocio en eliminación, entrar a dar soporte y ver el registro
 * de acciones. Cada acción sensible queda en el registro.
 */
@Service
@Transactional
public class PlataformaService {

    /** Cuánto se conserva un negocio en eliminación antes de borrarlo. */
    public static final Duration RETENCION_ELIMINACION = Duration.ofDays(90);

    /** Plazos de licencia permitidos, en meses. */
    static final Set<Integer> MESES_PERMITIDOS = Set.of(1, 3, 6, 12);

    /** Máximo de días de una licencia por días. */
    static final int MAX_DIAS = 90;

    /**
     * Instants are converted to Fechas.ZONA before formatting with these patterns, so log details
     * and notifications show local calendar days rather than UTC.
     */
    private static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter FECHA_HORA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    /** Roles del token de una sesión de soporte. */
    public static final List<String> ROLES_SOPORTE = List.of("ADMINISTRADOR", "SOPORTE");

    /**
     * Projection queries, session closing and the SuperAdmin action log all go through repo;
     * tenants and cuentas hold the entities the write methods change.
     */
    private final PlataformaRepository repo;
    private final TenantRepository tenants;
    private final CuentaRepository cuentas;
    private final SesionService sesiones;
    private final JwtService jwt;
    private final ConfiguracionPlataforma configuracion;
    private final SuperAdminProperties props;
    private final Notificador notificador;
    private final RegistroActividad actividad;
    private final HerenciaDueno herencia;

    public PlataformaService(PlataformaRepository repo, TenantRepository tenants, CuentaRepository cuentas,
                             SesionService sesiones, JwtService jwt, ConfiguracionPlataforma configuracion,
                             SuperAdminProperties props, Notificador notificador,
                             RegistroActividad actividad, HerenciaDueno herencia) {
        this.repo = repo;
        this.tenants = tenants;
        this.cuentas = cuentas;
        this.sesiones = sesiones;
        this.jwt = jwt;
        this.configuracion = configuracion;
        this.props = props;
        this.notificador = notificador;
        this.actividad = actividad;
        this.herencia = herencia;
    }

    /** A partir de cuándo un acceso de negocio se muestra como "por vencer" (los días de aviso). */
    private Instant aviso(Instant ahora) {
        // The threshold is recomputed from configuracion.actual() on every call rather than
        // stored, so it follows whatever warning lead time is currently configured.
        return ahora.plus(configuracion.actual().anticipacionAviso());
    }

    // ---------------------------------------------------------------------
    // Lectura
    // ---------------------------------------------------------------------

    @Transactional(readOnly = true)
    public PlataformaDtos.ResumenPlataformaResponse resumen() {
        // The same ahora is used to derive the threshold, so both bounds passed to the repository
        // refer to one moment.
        Instant ahora = Instant.now();
        return repo.resumen(ahora, aviso(ahora));
    }

    @Transactional(readOnly = true)
    public Page<PlataformaDtos.NegocioPlataformaResponse> listar(
            String buscar, PlataformaDtos.EstadoPlataforma estado, TipoNegocio tipoNegocio, Pageable pageable
    ) {
        // Rejects sort properties outside the keys of ORDENABLES before any query runs.
        Ordenamiento.validar(pageable, PlataformaRepository.ORDENABLES.keySet());
        Instant ahora = Instant.now();
        return repo.listar(buscar, estado, tipoNegocio, ahora, aviso(ahora), pageable);
    }

    @Transactional(readOnly = true)
    public PlataformaDtos.NegocioPlataformaResponse obtener(UUID id) {
        Instant ahora = Instant.now();
        // An unknown id becomes NEGOCIO_NO_ENCONTRADO through noExiste; most write methods below
        // also end here to return fresh data after their flush.
        return repo.obtener(id, ahora, aviso(ahora)).orElseThrow(PlataformaService::noExiste);
    }

    // ---------------------------------------------------------------------
    // Licenciar: de la CUENTA dueña, no del negocio
    // ---------------------------------------------------------------------

    public PlataformaDtos.NegocioPlataformaResponse otorgarLicencia(UUID id, Integer meses, Integer dias) {
        // Uses buscar, not buscarNoEliminada, so a business whose deletion already ran can still
        // be licensed as long as it keeps an owner id.
        Tenant tenant = buscar(id);
        if (tenant.getDuenoCuentaId() == null) {
            throw new ReglaNegocioException(CodigoError.SIN_DUENO,
                    "El negocio no tiene dueño: asígnale uno antes de otorgar la licencia.");
        }
        // The license goes to the owner account, so every business of that owner shares the new
        // end date.
        licenciarCuenta(tenant.getDuenoCuentaId(), meses, dias);
        return obtener(id);
    }

    /**
     * La licencia se guarda sobre la CUENTA y la comparten todos sus negocios. Si la licencia
     * vigente aún no vence, el nuevo plazo se suma a partir de su fin.
     */
    public void licenciarCuenta(UUID cuentaId, Integer meses, Integer dias) {
        // Exactly one of meses and dias must be present: the comparison is true when both are null
        // or when both are set.
        if ((meses == null) == (dias == null)) {
            throw new SolicitudInvalidaException(CodigoError.SOLICITUD_INVALIDA,
                    "Indica los meses o los días, no ambos.");
        }
        if (meses != null && !MESES_PERMITIDOS.contains(meses)) {
            throw new SolicitudInvalidaException(CodigoError.SOLICITUD_INVALIDA,
                    "La licencia es de 1, 3, 6 o 12 meses.");
        }
        // Day grants range from 1 to MAX_DIAS inclusive, so 90 passes and 91 fails.
        if (dias != null && (dias < 1 || dias > MAX_DIAS)) {
            throw new SolicitudInvalidaException(CodigoError.SOLICITUD_INVALIDA,
                    "Los días van de 1 a " + MAX_DIAS + ".");
        }
        // buscarDueno reports superadmin accounts as not found, so a license is never placed on
        // one.
        Cuenta cuenta = buscarDueno(cuentaId);

        Instant ahora = Instant.now();
        // Se extiende sobre la licencia que siga vigente; no sobre una ya caducada ni sobre una prueba.
        Instant actual = cuenta.getPlan() == PlanTenant.LICENCIADO ? cuenta.getLicenciaHasta() : null;
        // Example: a current license ending on the 10th extended by 1 month ends on the 10th of
        // the following month. An expired license or a trial (actual null) counts from now
        // instead.
        Instant desde = (actual != null && actual.isAfter(ahora)) ? actual : ahora;

        // Se suma sobre el calendario y no sobre 30/90 días: "el 15 + 3 meses" es el 15.
        ZonedDateTime zona = desde.atZone(Fechas.ZONA);
        // plusMonths keeps the day of month and clamps it when that day does not exist, so 31
        // January plus 1 month gives the last day of February. plusDays works on the local
        // date-time in the zone, so a daylight-saving shift does not move the local hour.
        Instant hasta = (meses != null ? zona.plusMonths(meses) : zona.plusDays(dias)).toInstant();
        String duracion = meses != null
                ? meses + (meses == 1 ? " mes" : " meses")
                : dias + (dias == 1 ? " día" : " días");

        // The account becomes LICENCIADO even if it was on trial; saveAndFlush writes it before
        // the per-business log entries are made.
        cuenta.setPlan(PlanTenant.LICENCIADO);
        cuenta.setLicenciaHasta(hasta);
        cuentas.saveAndFlush(cuenta);
        String fecha = FECHA.format(hasta.atZone(Fechas.ZONA));

        // Se registra y se avisa en cada negocio activo de la cuenta.
        for (Tenant negocio : tenants.findByDuenoCuentaIdAndEliminadoEnIsNull(cuentaId)) {
            // Each active business of the account gets one log entry and one notification. Deleted
            // businesses are skipped, and an account with no active business is updated but leaves
            // nothing in the log.
            registrar(PlataformaDtos.AccionSuperAdmin.LICENCIA_OTORGADA, negocio.getId(),
                    "Licencia de " + duracion + " para " + cuenta.getEmail() + ": hasta el " + fecha);
            notificador.aAdmins(negocio.getId(), null,
                    NotificacionDtos.TipoNotificacion.LICENCIA, NotificacionDtos.TonoNotificacion.EXITO,
                    "Tu licencia de WelviTia quedó activa hasta el " + fecha + ".", "/negocio");
        }
    }

    /**
     * Cambia el máximo de negocios que puede tener una cuenta dueña.
     *
     * @param cuentaId la cuenta dueña
     * @param maximo   el nuevo máximo
     */
    public void cambiarMaximo(UUID cuentaId, int maximo) {
        // Same not-found rule as licensing: superadmin accounts are rejected.
        Cuenta cuenta = buscarDueno(cuentaId);

        int antes = cuenta.getMaximoNegocios();
        // Returning early on an unchanged value avoids a save and a log entry that would read "n →
        // n".
        if (antes == maximo) return;

        cuenta.setMaximoNegocios(maximo);
        cuentas.saveAndFlush(cuenta);
        // Es de la cuenta, no de un negocio concreto: la acción no se asocia a ningún negocio.
        registrar(PlataformaDtos.AccionSuperAdmin.MAXIMO_NEGOCIOS, null,
                "Máximo de negocios de " + cuenta.getEmail() + ": " + antes + " → " + maximo);
    }

    private Cuenta buscarDueno(UUID cuentaId) {
        // A superadmin account is filtered out and reported as CUENTA_NO_ENCONTRADA, exactly like
        // an id that does not exist, so callers cannot tell the two apart.
        return cuentas.findById(cuentaId).filter(c -> !c.isSuperAdmin())
                .orElseThrow(() -> new RecursoNoEncontradoException(CodigoError.CUENTA_NO_ENCONTRADA, "La cuenta no existe."));
    }

    // ---------------------------------------------------------------------
    // Bloquear / desbloquear
    // ---------------------------------------------------------------------

    public PlataformaDtos.NegocioPlataformaResponse bloquear(UUID id, String motivo) {
        // Deleted businesses cannot be blocked; an unknown id already fails inside buscar.
        Tenant tenant = buscarNoEliminada(id);
        // The business is blocked by activo being false together with a stored reason; desbloquear
        // clears both fields.
        tenant.setActivo(false);
        tenant.setBloqueoMotivo(motivo.trim());
        // The flag is flushed before the sessions are closed.
        tenants.saveAndFlush(tenant);
        // Cierra las sesiones abiertas del negocio.
        int sesiones = repo.cerrarSesiones(id);
        registrar(PlataformaDtos.AccionSuperAdmin.NEGOCIO_BLOQUEADO, id,
                "Bloqueado por: " + motivo.trim() + " (" + sesiones + (sesiones == 1 ? " sesión cerrada)" : " sesiones cerradas)"));
        return obtener(id);
    }

    public PlataformaDtos.NegocioPlataformaResponse desbloquear(UUID id) {
        // Unblocking does not reopen the sessions that bloquear closed.
        Tenant tenant = buscarNoEliminada(id);
        tenant.setActivo(true);
        tenant.setBloqueoMotivo(null);
        tenants.saveAndFlush(tenant);
        registrar(PlataformaDtos.AccionSuperAdmin.NEGOCIO_DESBLOQUEADO, id, "Bloqueo quitado");
        return obtener(id);
    }

    // ---------------------------------------------------------------------
    // Administradores y cambio de dueño
    // ---------------------------------------------------------------------

    @Transactional(readOnly = true)
    public List<PlataformaDtos.AdminNegocioResponse> administradores(UUID id) {
        // Called only for its not-found exception, so an unknown id fails before the query runs;
        // deleted businesses are still accepted.
        buscar(id); // que exista
        return repo.administradores(id);
    }

    /**
     * El nuevo dueño debe ser un administrador activo del negocio y no pasar su máximo de
     * negocios; empieza una prueba desde hoy.
     */
    public PlataformaDtos.NegocioPlataformaResponse cambiarDueno(UUID id, UUID cuentaId) {
        Tenant tenant = buscarNoEliminada(id);

        // The candidate must appear in the list repo.administradores returns for this business.
        // Any other account id, including one that does not exist, fails with NO_ES_ADMIN_ACTIVO
        // before the account is loaded.
        PlataformaDtos.AdminNegocioResponse nuevo = repo.administradores(id).stream()
                .filter(a -> a.cuentaId().equals(cuentaId))
                .findFirst()
                .orElseThrow(() -> new ReglaNegocioException(CodigoError.NO_ES_ADMIN_ACTIVO,
                        "El nuevo dueño debe ser un administrador activo del negocio."));
        // If the candidate is already the owner, nothing is written or logged.
        if (nuevo.dueno()) {
            return obtener(id); // ya lo es
        }

        // The account is loaded separately because the business limit and the trial fields live on
        // Cuenta, not on the admin projection.
        Cuenta cuentaNueva = buscarDueno(cuentaId);

        // El límite es el de la cuenta del nuevo dueño.
        if (tenants.countByDuenoCuentaIdAndEliminadoEnIsNull(cuentaId) >= cuentaNueva.getMaximoNegocios()) {
            // The count covers only non-deleted businesses the candidate already owns. With a
            // maximum of 3 and 3 already owned, the change is refused, since taking this one would
            // make 4.
            throw new ReglaNegocioException(CodigoError.LIMITE_NEGOCIOS,
                    nuevo.nombre() + " ya tiene el máximo de " + cuentaNueva.getMaximoNegocios()
                            + " negocios como dueño: súbele el máximo en Dueños primero.");
        }

        // El nuevo dueño empieza la prueba configurada desde hoy.
        cuentaNueva.empezarPrueba(Instant.now().plus(configuracion.actual().duracionPrueba()));
        // The trial end is now plus the configured duracionPrueba. A plain save is enough here
        // because the tenant's saveAndFlush later flushes the same transaction.
        cuentas.save(cuentaNueva);

        // The previous owner's name is read before the owner id is overwritten. An owner id whose
        // account no longer exists also shows as "(sin dueño)", but sinDueno stays false, so the
        // "changed" wording is used.
        boolean sinDueno = tenant.getDuenoCuentaId() == null;
        String anterior = sinDueno ? "(sin dueño)"
                : cuentas.findById(tenant.getDuenoCuentaId())
                        .map(c -> c.getNombre() + " " + c.getApellido()).orElse("(sin dueño)");
        tenant.setDuenoCuentaId(cuentaId);
        // Los datos «snapshot» solo tienen sentido del dueño borrado.
        tenant.setDuenoNombre(null);
        tenant.setDuenoEmail(null);
        tenants.saveAndFlush(tenant);

        // The wording differs for a first owner and a replaced one; the activity entry, and the
        // notification for a first owner, reuse this text.
        String resumen = sinDueno
                ? "El soporte de WelviTia registró a " + nuevo.nombre() + " como dueño del negocio."
                : "El soporte de WelviTia cambió el dueño del negocio: " + anterior + " → " + nuevo.nombre() + ".";
        // Queda en la actividad del negocio y en el registro del SuperAdmin.
        actividad.registrarEn(id, TenantContext.getUsuarioId(),
                AccionActividad.DUENO_CAMBIADO, cuentaId, resumen);
        // Only the SuperAdmin log includes the candidate's email; the business-facing texts leave
        // it out.
        registrar(PlataformaDtos.AccionSuperAdmin.DUENO_CAMBIADO, id,
                "Dueño: " + anterior + " → " + nuevo.nombre() + " (" + nuevo.email() + ")");
        notificador.aAdmins(id, null, NotificacionDtos.TipoNotificacion.SOPORTE,
                NotificacionDtos.TonoNotificacion.INFO,
                sinDueno ? resumen
                        : "El soporte de WelviTia cambió el dueño del negocio a " + nuevo.nombre() + ".",
                "/equipo");
        return obtener(id);
    }

    // ---------------------------------------------------------------------
    // Recuperar
    // ---------------------------------------------------------------------

    /**
     * Cancela una eliminación solicitada de un negocio que aún no se eliminó.
     */
    public PlataformaDtos.NegocioPlataformaResponse recuperar(UUID id, UUID cuentaId) {
        // A business whose deletion already ran cannot be recovered; only a pending request can be
        // cancelled.
        Tenant tenant = buscarNoEliminada(id);
        if (tenant.getEliminacionSolicitadaEn() == null) {
            throw new ReglaNegocioException(CodigoError.NEGOCIO_NO_EN_ELIMINACION, "El negocio no está en eliminación.");
        }
        // Si el dueño eliminó su cuenta, el negocio pasa a la cuenta elegida por el soporte.
        HerenciaDueno.Traspaso traspaso =
                herencia.traspasarSiEliminado(tenant, cuentaId, TenantContext.getUsuarioId());
        // A null traspaso means the owner did not change, so only the cancellation is logged.
        if (traspaso != null) {
            String detalle = "Dueño: " + traspaso.anterior() + " (eliminó su cuenta) → "
                    + traspaso.nombre() + " (" + traspaso.email() + ")";
            // The detail is cut to its first 300 characters because it embeds names and an email
            // of unbounded length.
            registrar(PlataformaDtos.AccionSuperAdmin.DUENO_CAMBIADO, id,
                    detalle.length() > 300 ? detalle.substring(0, 300) : detalle);
        }
        // Clearing both the request time and its origin takes the business out of deletion.
        tenant.setEliminacionSolicitadaEn(null);
        tenant.setEliminacionOrigen(null);
        tenants.saveAndFlush(tenant);

        // Queda en la actividad del negocio y en el registro del SuperAdmin.
        actividad.registrarEn(id, TenantContext.getUsuarioId(),
                AccionActividad.NEGOCIO_RECUPERADO, id,
                "El soporte de WelviTia recuperó el negocio: ya no se eliminará.");
        registrar(PlataformaDtos.AccionSuperAdmin.ELIMINACION_CANCELADA, id, "Recuperada: se canceló su eliminación");
        notificador.aAdmins(id, null,
                NotificacionDtos.TipoNotificacion.ELIMINACION, NotificacionDtos.TonoNotificacion.EXITO,
                "Tu negocio fue recuperado: ya no se eliminará.", "/negocio");
        return obtener(id);
    }

    // ---------------------------------------------------------------------
    // Dar soporte
    // ---------------------------------------------------------------------

    public AuthDtos.SesionResponse iniciarSoporte(UUID id, String motivo, ContextoCliente cliente) {
        // Uses buscar, so a blocked business, or one whose deletion already ran, can still be
        // entered.
        Tenant tenant = buscar(id);
        UUID cuentaId = com.welvitia.common.tenant.TenantContext.getUsuarioId();
        Cuenta cuenta = cuentas.findById(cuentaId).orElseThrow();

        // The session is opened for the superadmin account and scoped to this business. Its id
        // goes into the token, which is how SoporteController later closes it.
        SesionService.SesionAbierta abierta = sesiones.abrir(cuentaId, id, cliente);

        // Marca la última visita del soporte al negocio.
        tenant.setSoporteVisitaEn(Instant.now());
        tenants.saveAndFlush(tenant);

        registrar(PlataformaDtos.AccionSuperAdmin.SOPORTE_INICIADO, id, "Solo lectura. Motivo: " + motivo.trim());
        notificador.aAdmins(id, null,
                NotificacionDtos.TipoNotificacion.SOPORTE, NotificacionDtos.TonoNotificacion.INFO,
                "El soporte de WelviTia entró a tu negocio en solo lectura el "
                        + FECHA_HORA.format(Instant.now().atZone(Fechas.ZONA)) + ".", "/negocio");

        // Token con los roles de soporte.
        String token = jwt.generarAccessToken(cuentaId, id, abierta.sesion().getId(), ROLES_SOPORTE);

        // The response has the shape of a normal login. It carries ROLES_SOPORTE both as token
        // roles and as the business roles, with fixed values for the remaining flags of the
        // account summary.
        return new AuthDtos.SesionResponse(
                token,
                jwt.segundosDeVidaAccessToken(),
                ROLES_SOPORTE,
                new AuthDtos.CuentaResumen(cuenta.getId(), cuenta.getEmail(), cuenta.getNombre(), cuenta.getApellido(), cuenta.getPasswordHash() != null, cuenta.isEnterSiguienteCampo(), cuenta.isNombreUnCampo(), cuenta.isEnterCrearImprimir(), cuenta.getMaximoNegocios(), false, null, false),
                new AuthDtos.NegocioResumen(tenant.getId(), tenant.getNombre(), tenant.getSlug(), ROLES_SOPORTE, false)
        );
    }

    // ---------------------------------------------------------------------
    // Registro de acciones y dueños
    // ---------------------------------------------------------------------

    @Transactional(readOnly = true)
    public Page<PlataformaDtos.AccionResponse> acciones(PlataformaDtos.FiltrosAcciones filtros, Pageable pageable) {
        // An empty allowed set means any requested sort property is rejected.
        Ordenamiento.validar(pageable, java.util.Set.of()); // el registro no admite ordenar por campos
        // Checked only when both bounds are given; equal dates pass.
        if (filtros.desde() != null && filtros.hasta() != null && filtros.hasta().isBefore(filtros.desde())) {
            throw new SolicitudInvalidaException(CodigoError.SOLICITUD_INVALIDA, "La fecha final es anterior a la inicial.");
        }
        return repo.acciones(filtros, pageable);
    }

    @Transactional(readOnly = true)
    public Page<PlataformaDtos.DuenoResponse> duenos(String buscar, PlataformaDtos.EstadoCorreoDueno correo, Pageable pageable) {
        // Sorting on the owners list is limited to the keys of ORDENABLES_DUENOS.
        Ordenamiento.validar(pageable, PlataformaRepository.ORDENABLES_DUENOS.keySet());
        return repo.duenos(buscar, correo, pageable);
    }

    // ---------------------------------------------------------------------
    // Yo y Configuración del sistema
    // ---------------------------------------------------------------------

    /** Indica si la cuenta actual es el SuperAdmin principal. */
    @Transactional(readOnly = true)
    public PlataformaDtos.YoResponse yo() {
        return new PlataformaDtos.YoResponse(soyPrincipal());
    }

    @Transactional(readOnly = true)
    public PlataformaDtos.ConfiguracionSistemaResponse configuracion() {
        ConfiguracionPlataforma.Detalle d = configuracion.detalle();
        // The last editor's name is looked up from the account; no editor, or an account that no
        // longer exists, yields null.
        String por = d.actualizadoPor() == null ? null
                : cuentas.findById(d.actualizadoPor())
                        .map(c -> c.getNombre() + " " + c.getApellido()).orElse(null);
        ConfiguracionPlataforma.Empresa empresa = configuracion.empresa();
        return new PlataformaDtos.ConfiguracionSistemaResponse(
                d.valores().diasPrueba(), d.valores().diasAviso(),
                empresa.nombre(), empresa.telefono(), empresa.web(),
                soyPrincipal(), d.actualizadoEn(), por
        );
    }

    /** Actualiza los días de prueba y de aviso y los datos de la empresa. Solo el principal. */
    public PlataformaDtos.ConfiguracionSistemaResponse guardarConfiguracion(PlataformaDtos.GuardarConfiguracionRequest req) {
        // The check uses the current account's email through props.esPrincipal, before anything is
        // read or written.
        if (!soyPrincipal()) {
            throw new AccesoDenegadoException(CodigoError.SOLO_SUPERADMIN_PRINCIPAL,
                    "Solo el SuperAdmin principal puede cambiar la configuración del sistema.");
        }

        // Los días de prueba y de aviso — el registro únicamente si algo cambió.
        ConfiguracionPlataforma.Valores antes = configuracion.actual();
        // The comparison relies on Valores equality, so a request that repeats the current values
        // writes and logs nothing.
        ConfiguracionPlataforma.Valores nuevos = new ConfiguracionPlataforma.Valores(req.diasPrueba(), req.diasAviso());
        if (!nuevos.equals(antes)) {
            configuracion.guardar(nuevos, TenantContext.getUsuarioId());
            List<String> cambios = new ArrayList<>();
            // Only the values that changed go into the detail, joined with " · ", for example
            // "Días de prueba: 14 → 30".
            if (antes.diasPrueba() != nuevos.diasPrueba()) {
                cambios.add("Días de prueba: " + antes.diasPrueba() + " → " + nuevos.diasPrueba());
            }
            if (antes.diasAviso() != nuevos.diasAviso()) {
                cambios.add("Días de aviso: " + antes.diasAviso() + " → " + nuevos.diasAviso());
            }
            registrar(PlataformaDtos.AccionSuperAdmin.CONFIGURACION_CAMBIADA, null, String.join(" · ", cambios));
        }

        // Los datos de la empresa que salen en el ticket.
        guardarEmpresa(req);
        // Company data is saved separately from the day settings, so either can change while the
        // other stays as it was. The response is re-read afterwards.
        return configuracion();
    }

    private void guardarEmpresa(PlataformaDtos.GuardarConfiguracionRequest req) {
        ConfiguracionPlataforma.Empresa antes = configuracion.empresa();
        // A null or blank name keeps the previous one. For phone and web, null keeps the old value
        // while a blank string clears it.
        String nombre = req.empresaNombre() == null || req.empresaNombre().isBlank()
                ? antes.nombre() : req.empresaNombre().trim();
        String telefono = req.empresaTelefono() == null ? antes.telefono() : vacioANulo(req.empresaTelefono());
        String web = req.empresaWeb() == null ? antes.web() : vacioANulo(req.empresaWeb());
        ConfiguracionPlataforma.Empresa nueva =
                new ConfiguracionPlataforma.Empresa(nombre, telefono, web == null ? "" : web);
        // Nothing is saved or logged when the resulting company equals the stored one.
        if (nueva.equals(antes)) return;

        configuracion.guardarEmpresa(nueva, TenantContext.getUsuarioId());
        // The log detail lists only the non-blank fields.
        registrar(PlataformaDtos.AccionSuperAdmin.CONFIGURACION_CAMBIADA, null, "Empresa del ticket: "
                + String.join(" · ", Stream.of(nombre, telefono, web).filter(s -> s != null && !s.isBlank()).toList()));
    }

    private static String vacioANulo(String texto) {
        return texto.isBlank() ? null : texto.trim();
    }

    /**
     * False when the current user id has no account.
     */
    private boolean soyPrincipal() {
        return cuentas.findById(com.welvitia.common.tenant.TenantContext.getUsuarioId())
                .map(c -> props.esPrincipal(c.getEmail()))
                .orElse(false);
    }

    /**
     * Every SuperAdmin log entry is attributed to the user in TenantContext; tenantId is null for
     * account-level or system-wide changes.
     */
    private void registrar(PlataformaDtos.AccionSuperAdmin accion, UUID tenantId, String detalle) {
        repo.registrarAccion(com.welvitia.common.tenant.TenantContext.getUsuarioId(), accion, tenantId, detalle);
    }

    private Tenant buscar(UUID id) {
        return tenants.findById(id).orElseThrow(PlataformaService::noExiste);
    }

    /**
     * Shared guard for writes that change the business itself.
     */
    private Tenant buscarNoEliminada(UUID id) {
        Tenant tenant = buscar(id);
        if (tenant.getEliminadoEn() != null) {
            throw new ReglaNegocioException(CodigoError.NEGOCIO_ELIMINADO,
                    "El negocio ya se eliminó: solo quedan sus datos de facturación.");
        }
        return tenant;
    }

    private static RecursoNoEncontradoException noExiste() {
        return new RecursoNoEncontradoException(CodigoError.NEGOCIO_NO_ENCONTRADO, "Negocio no encontrado.");
    }
}
