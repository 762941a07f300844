/*
 * Activates a local installation from a signed key and then keeps that key current. Every entry
 * point that takes key text trims it and runs validar, which checks the signature against the
 * configured public key, the review deadline or the machine code, and the business name length.
 * Activation, key replacement and the pre-activation checks then call exigirVigente for an online
 * validity check before anything is written. activar creates the owner and business and stores the
 * single installation row; registrar applies later keys to that row, which every method reads
 * through instalacion.obtener().
 */
package com.welvitia.local;

import com.welvitia.actividad.AccionActividad;
import com.welvitia.actividad.RegistroActividad;
import com.welvitia.common.exception.AccesoDenegadoException;
import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.ConflictoException;
import com.welvitia.common.exception.NoAutenticadoException;
import com.welvitia.common.exception.ReglaNegocioException;
import com.welvitia.common.exception.SolicitudInvalidaException;
import com.welvitia.common.tenant.TenantContext;
import com.welvitia.licencialocal.ClavesLicenciaLocal;
import com.welvitia.licencialocal.CodigoEquipo;
import com.welvitia.licencialocal.FirmaLicenciaLocal;
import com.welvitia.licencialocal.dto.LicenciaLocalDtos;
import com.welvitia.local.dto.LocalDtos;
import com.welvitia.security.auth.AuthService;
import com.welvitia.security.auth.BloqueoCuenta;
import com.welvitia.security.cuenta.Cuenta;
import com.welvitia.security.cuenta.CuentaRepository;
import com.welvitia.security.sesion.ContextoCliente;
import com.welvitia.security.sesion.SesionService;
import com.welvitia.tenant.TenantRepository;
import com.welvitia.tenant.domain.PlanTenant;
import com.welvitia.tenant.domain.Tenant;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aot.hint.annotation.RegisterReflectionForBinding;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.databind.ObjectMapper;

/**
 * Activación y llaves de WelviTia Local. Valida la llave con la clave pública,
 * el plazo y el código del equipo, crea al dueño y el negocio desde la llave y
 * registra la instalación. También reemplaza la llave, revisa una llave antes de
 * activar, recupera la contraseña del dueño con la llave y registra la
 * aceptación del contrato.
 */
@Service
@ConditionalOnProperty(name = "welvitia.edicion", havingValue = "LOCAL")
@RegisterReflectionForBinding(FirmaLicenciaLocal.Datos.class)
public class ActivacionLocalService {

    private static final Logger log = LoggerFactory.getLogger(ActivacionLocalService.class);

    // Mensajes para llaves con problemas.
    static final String LLAVE_INVALIDA = "La llave no es válida.";
    static final String OTRO_EQUIPO = "Esta llave es de otro equipo.";
    /**
     * Used when a key of another licence names the same business, compared trimmed and ignoring
     * case; OTRO_NEGOCIO is used when the names differ.
     */
    static final String OTRA_LICENCIA =
            "Esta llave es de otra licencia. Para cambiar tu licencia, pide a WelviTia "
            + "una llave reemitida.";
    static final String OTRO_NEGOCIO = "Esta llave es de otro negocio.";
    static final String REVISION_VENCIDA = "Esta llave de revisión ya venció.";
    /**
     * The two no-internet texts are passed as the second argument to enLinea.vigencia: activation
     * paths pass SIN_INTERNET_ACTIVAR, key replacement passes SIN_INTERNET_LLAVE.
     */
    static final String SIN_INTERNET_ACTIVAR =
            "Para activar WelviTia Local necesitas internet. Conéctate e inténtalo de nuevo.";
    static final String SIN_INTERNET_LLAVE =
            "Para registrar una llave necesitas internet. Conéctate e inténtalo de nuevo.";
    /**
     * Thrown by exigirVigente when the online answer is not valid and its reason is anything other
     * than LIBERADA.
     */
    static final String EN_OTRO_EQUIPO =
            "Esta licencia se pasó a otro equipo. Pide a WelviTia una llave para este equipo.";
    /**
     * Used only when the online reason is exactly the text LIBERADA.
     */
    static final String LIBERADA =
            "Esta licencia se liberó. Pide a WelviTia una llave para este equipo.";

    private final InstalacionLocalRepository instalacion;
    private final IdentidadEquipo identidad;
    private final ClavesLicenciaLocal claves;
    private final FirmaLicenciaLocal firma;
    private final CuentaRepository cuentas;
    private final TenantRepository tenants;
    private final AuthService auth;
    private final SesionService sesiones;
    private final BloqueoCuenta bloqueo;
    private final PasswordEncoder encoder;
    private final RegistroActividad actividad;
    /**
     * The online validity lookup is consulted by every path that can activate or accept a key,
     * except registrarVigente.
     */
    private final LicenciaEnLinea enLinea;
    /**
     * Injected from welvitia.local.version-mayor and reported by estado next to the version-mayor
     * stored from the key.
     */
    private final int versionMayor;

    public ActivacionLocalService(InstalacionLocalRepository instalacion,
                                  IdentidadEquipo identidad,
                                  ClavesLicenciaLocal claves,
                                  ObjectMapper json,
                                  CuentaRepository cuentas,
                                  TenantRepository tenants,
                                  AuthService auth,
                                  SesionService sesiones,
                                  BloqueoCuenta bloqueo,
                                  PasswordEncoder encoder,
                                  RegistroActividad actividad,
                                  LicenciaEnLinea enLinea,
                                  @Value("${welvitia.local.version-mayor}") int versionMayor) {
        this.enLinea = enLinea;
        this.instalacion = instalacion;
        this.identidad = identidad;
        this.claves = claves;
        // The signature reader is built here from the injected ObjectMapper; this is the only use
        // of that mapper.
        this.firma = new FirmaLicenciaLocal(json);
        this.cuentas = cuentas;
        this.tenants = tenants;
        this.auth = auth;
        this.sesiones = sesiones;
        this.bloqueo = bloqueo;
        this.encoder = encoder;
        this.actividad = actividad;
        this.versionMayor = versionMayor;
    }

    /** Estado local: activado o pendiente, código del equipo y negocio. */
    @Transactional(readOnly = true)
    public LocalDtos.EstadoLocalResponse estado() {
        // The installation is read once and reused for every field, so all fields describe the
        // same row. With no installation, every field taken from it is null, extras is an empty
        // list and the moved flag is false.
        Optional<InstalacionLocalRepository.Instalacion> actual = instalacion.obtener();
        // A missing machine code becomes null, which estadoDe treats as not matching any stored
        // code.
        String codigo = identidad.codigo().orElse(null);
        return new LocalDtos.EstadoLocalResponse(
                "LOCAL",
                estadoDe(actual, codigo),
                actual.isPresent(),
                codigo,
                versionMayor,
                actual.flatMap(i -> tenants.findById(i.tenantId()))
                        .map(Tenant::getNombre).orElse(null),
                actual.map(InstalacionLocalRepository.Instalacion::activadaEn).orElse(null),
                actual.map(InstalacionLocalRepository.Instalacion::revisionHasta).orElse(null),
                actual.map(InstalacionLocalRepository.Instalacion::contratoVersion).orElse(null),
                actual.map(InstalacionLocalRepository.Instalacion::versionMayor).orElse(null),
                actual.map(InstalacionLocalRepository.Instalacion::extras).orElse(List.of()),
                actual.map(i -> i.trasladadaEn() != null).orElse(false));
    }

    /** Solo el estado de la instalación. */
    @Transactional(readOnly = true)
    public LocalDtos.EstadoInstalacion estadoInstalacion() {
        return estadoDe(instalacion.obtener(), identidad.codigo().orElse(null));
    }

    private static LocalDtos.EstadoInstalacion estadoDe(
            Optional<InstalacionLocalRepository.Instalacion> actual, String codigo) {
        if (actual.isEmpty()) return LocalDtos.EstadoInstalacion.SIN_ACTIVAR;
        // Review expiry is checked before the machine code, and a revisionHasta equal to now
        // already counts as expired; e.g. revisionHasta 10:00 checked at 10:00 gives
        // REVISION_VENCIDA.
        if (actual.get().esRevision() && !Instant.now().isBefore(actual.get().revisionHasta())) {
            return LocalDtos.EstadoInstalacion.REVISION_VENCIDA;
        }
        // A null code never equals the stored one, so an unreadable machine code reports
        // OTRO_EQUIPO.
        return actual.get().codigoEquipo().equals(codigo)
                ? LocalDtos.EstadoInstalacion.ACTIVADO
                : LocalDtos.EstadoInstalacion.OTRO_EQUIPO;
    }

    /**
     * Activa WelviTia Local con la llave y crea la cuenta del dueño. El negocio
     * sale de la llave. Devuelve la sesión para entrar directo.
     */
    @Transactional
    public AuthService.SesionEmitida activar(LocalDtos.ActivarRequest req,
                                             ContextoCliente cliente) {
        // Solo se activa una vez; después, las llaves nuevas entran por reemplazarLlave.
        if (instalacion.obtener().isPresent()) {
            throw new ConflictoException(CodigoError.EQUIPO_YA_ACTIVADO,
                    "WelviTia Local ya está activado en este equipo.");
        }
        // Only the trimmed form is validated, checked online and stored, so the exact comparisons
        // later in registrar and recuperarContrasena see the same string.
        String llave = req.llave().trim();
        FirmaLicenciaLocal.Datos datos = validar(llave); // estructura + plazo + identidad

        // La licencia también se verifica en línea: solo se activa si figura como
        // vigente. El nombre del dueño sale de la licencia, o del formulario si
        // ella no lo trae.
        LicenciaLocalDtos.VigenciaResponse vigencia = exigirVigente(llave,
                SIN_INTERNET_ACTIVAR);

        String usuario = req.usuario().trim().toLowerCase(Locale.ROOT);
        if (!cuentas.identificadorLibre(usuario)) {
            throw new ConflictoException(CodigoError.CORREO_EN_USO,
                    "Ya existe una cuenta con ese correo o usuario.");
        }

        // The owner is only built in memory here and handed to crearNegocioLocal; this method
        // doesn't save it itself.
        Cuenta dueno = new Cuenta();
        dueno.setId(UUID.randomUUID());
        dueno.setUsuario(usuario);
        dueno.setPasswordHash(encoder.encode(req.contrasena()));
        // The online licence record wins over the form for name and surname; e.g. a blank licence
        // nombre with form "Ana" gives "Ana", and both blank throws VALIDACION.
        dueno.setNombre(dato(vigencia.nombre(), req.nombre(), "nombre"));
        dueno.setApellido(dato(vigencia.apellido(), req.apellido(), "apellido"));
        dueno.setActivo(true);
        dueno.setVerificada(true);
        // Plan licenciado, sin fecha de vencimiento.
        dueno.setPlan(PlanTenant.LICENCIADO);
        // A null licence end with the LICENCIADO plan means no expiry, and the cap of businesses
        // is fixed at 5.
        dueno.setLicenciaHasta(null);
        dueno.setMaximoNegocios(5);

        // The business name comes from the key, not the request; only the business type comes from
        // the form.
        AuthService.SesionEmitida sesion =
                auth.crearNegocioLocal(dueno, datos.negocio(), req.tipoNegocio(), cliente);
        // Flushing sends the pending tenant writes to the database before instalacion.crear stores
        // its tenant id, within the same transaction.
        tenants.flush();

        // The stored machine code comes from codigoDeLaInstalacion: for a review key it is this
        // machine's code, otherwise the key's normalized code, which validar has already matched
        // to this machine.
        instalacion.crear(sesion.respuesta().negocio().tenantId(),
                datos.id(), llave, codigoDeLaInstalacion(datos), datos.versionMayor(),
                datos.emitidaEn(), datos.revisionHasta(), req.contratoVersion(),
                datos.extras());

        log.info("WelviTia Local activado (licencia {}, contrato {})", datos.id(), req.contratoVersion());
        return sesion;
    }

    /**
     * Reemplaza la llave guardada. Si la llave no es válida, no es del equipo,
     * es de otra licencia o no es más reciente que la guardada, no se aplica.
     */
    @Transactional
    public LocalDtos.EstadoLocalResponse reemplazarLlave(String texto) {
        // An existing installation is required, and validation plus the online check both run
        // before any write; registrar then decides whether the key is applied.
        InstalacionLocalRepository.Instalacion actual = instalacion.obtener()
                .orElseThrow(() -> new ReglaNegocioException(CodigoError.EQUIPO_SIN_ACTIVAR,
                        "WelviTia Local todavía no está activado en este equipo."));
        String llave = texto.trim();
        FirmaLicenciaLocal.Datos datos = validar(llave); // estructura + plazo + identidad
        // Igual que al activar: la llave nueva vale solo si la licencia figura
        // como vigente en línea.
        exigirVigente(llave, SIN_INTERNET_LLAVE);
        return registrar(actual, llave, datos);
    }

    /**
     * Registra una llave por los mismos caminos que un reemplazo, pero sin
     * consultar la vigencia en línea.
     */
    @Transactional
    public void registrarVigente(String texto) {
        // An activated installation is expected; with none, orElseThrow throws
        // NoSuchElementException.
        InstalacionLocalRepository.Instalacion actual = instalacion.obtener().orElseThrow();
        String llave = texto.trim();
        // exigirVigente is skipped, so only the signature, deadline, machine code and name-length
        // checks apply.
        registrar(actual, llave, validar(llave));
    }

    /**
     * Aplica una llave válida a la instalación si es de otra licencia (solo desde
     * una instalación de revisión), de otro equipo o emitida después de la
     * guardada; si no, la rechaza.
     */
    private LocalDtos.EstadoLocalResponse registrar(InstalacionLocalRepository.Instalacion actual,
                                                    String llave,
                                                    FirmaLicenciaLocal.Datos datos) {
        // Otra licencia solo se acepta si la instalación actual es de revisión.
        boolean otraLicencia = !datos.id().equals(actual.licenciaId());
        // rechazarOtraLicencia always throws, so a non-review installation never gets past this
        // point with a different licence id.
        if (otraLicencia && !actual.esRevision()) {
            rechazarOtraLicencia(actual, datos);
        }
        // The code is recomputed for each key: a review key yields this machine's code, a normal
        // key its own normalized code.
        String codigo = codigoDeLaInstalacion(datos);
        boolean otroEquipo = !codigo.equals(actual.codigoEquipo());
        // Más reciente: la fecha de emisión se compara truncada a microsegundos.
        Instant emitida = datos.emitidaEn().truncatedTo(ChronoUnit.MICROS);
        // An identical key text is always rejected. A different licence or machine is applied
        // whatever its date, while the same licence and machine need a strictly later emission;
        // e.g. stored 10:00:00.000001 and new 10:00:00.0000015 truncate to equal and are refused.
        if (!llave.equals(actual.llave())
                && (otraLicencia || otroEquipo || emitida.isAfter(actual.emitidaEn()))) {
            // The full emitidaEn is stored untruncated; only the comparison above uses the
            // truncated value.
            instalacion.reemplazarLlave(datos.id(), llave, codigo, datos.versionMayor(),
                    datos.emitidaEn(), datos.revisionHasta(), datos.extras());
            // Si el nombre del negocio cambió, manda el de la llave nueva.
            Tenant tenant = tenants.findById(actual.tenantId()).orElseThrow();
            String antes = tenant.getNombre();
            // The new name is the key's business name trimmed, which validar has already capped at
            // 120 characters.
            String nuevo = datos.negocio().trim();
            // This comparison is exact, unlike the case-insensitive one in rechazarOtraLicencia,
            // so a change of case alone renames the business and is logged as a rename.
            if (!antes.equals(nuevo)) tenant.setNombre(nuevo);
            // Queda en la actividad del negocio.
            actividad.registrarEn(tenant.getId(), tenant.getDuenoCuentaId(),
                    AccionActividad.LLAVE_LOCAL_REEMPLAZADA, tenant.getId(),
                    "Se registró una llave de licencia nueva"
                            + (otroEquipo ? " para este equipo" : "")
                            + (antes.equals(nuevo) ? "." : ": el negocio pasó de \""
                                    + antes + "\" a \"" + nuevo + "\"."));
            log.info("Llave de WelviTia Local reemplazada (otro equipo: {})", otroEquipo);
            // The returned status comes from estado, which rereads the installation inside this
            // same transaction and so shows the new key.
            return estado();
        }
        // La misma llave o una anterior: no se aplica.
        throw new ReglaNegocioException(CodigoError.LLAVE_ANTERIOR,
                "Este equipo ya tiene registrada esta llave o una más reciente.");
    }

    /** Rechaza la llave de otra licencia, distinguiendo si es del mismo negocio. */
    private void rechazarOtraLicencia(InstalacionLocalRepository.Instalacion actual,
                                      FirmaLicenciaLocal.Datos datos) {
        // Names are compared trimmed and ignoring case; e.g. stored "Tienda Sol" and key " tienda
        // sol " give LLAVE_OTRA_LICENCIA, and any other name gives LLAVE_OTRO_NEGOCIO. This method
        // never returns normally.
        String negocio = tenants.findById(actual.tenantId()).orElseThrow().getNombre();
        if (negocio.trim().equalsIgnoreCase(datos.negocio().trim())) {
            throw new ReglaNegocioException(CodigoError.LLAVE_OTRA_LICENCIA, OTRA_LICENCIA);
        }
        throw new ReglaNegocioException(CodigoError.LLAVE_OTRO_NEGOCIO, OTRO_NEGOCIO);
    }

    /**
     * Recupera la contraseña del dueño con la llave de licencia de este equipo:
     * la llave debe ser igual a la guardada en la instalación. Cierra las
     * sesiones abiertas y reinicia el bloqueo de la cuenta.
     */
    @Transactional
    public void recuperarContrasena(LocalDtos.RecuperarContrasenaRequest req) {
        InstalacionLocalRepository.Instalacion actual = instalacion.obtener()
                .orElseThrow(() -> new ReglaNegocioException(CodigoError.EQUIPO_SIN_ACTIVAR,
                        "WelviTia Local todavía no está activado en este equipo."));
        // The trimmed input must match the stored key text byte for byte. No signature check or
        // online lookup is made here, so possessing the stored key is the whole proof.
        if (!iguales(actual.llave(), req.llave().trim())) {
            throw new ReglaNegocioException(CodigoError.LLAVE_INCORRECTA,
                    "Esa no es la llave de licencia de este equipo.");
        }
        Tenant tenant = tenants.findById(actual.tenantId()).orElseThrow();
        // The account reset is always the tenant's owner account, whoever sends the request.
        Cuenta dueno = cuentas.findById(tenant.getDuenoCuentaId()).orElseThrow();
        dueno.setPasswordHash(encoder.encode(req.contrasenaNueva()));
        dueno.setDebeCambiarContrasena(false); // la eligió él; no hay que reasignarla
        sesiones.cerrarTodas(dueno.getId()); // fuera las sesiones abiertas
        // The lock is reset under the username, or under the email when the account has no
        // username.
        bloqueo.reiniciar(dueno.getUsuario() != null ? dueno.getUsuario() : dueno.getEmail());
        log.info("Contraseña del administrador recuperada con la llave de licencia");
    }

    /** Valida una llave sin aplicarla. */
    public FirmaLicenciaLocal.Datos validarLlave(String llave) {
        // Only the signature, deadline, machine code and name length are checked; there is no
        // online check and no write.
        return validar(llave.trim());
    }

    /**
     * Revisión previa de una llave antes de activar: firma, plazo, código del
     * equipo y vigencia en línea.
     */
    public FirmaLicenciaLocal.Datos revisarParaActivar(String texto) {
        // These are the same checks activar makes before writing, without the already-activated
        // and username checks.
        String llave = texto.trim();
        FirmaLicenciaLocal.Datos datos = validar(llave);
        exigirVigente(llave, SIN_INTERNET_ACTIVAR);
        return datos;
    }

    /** Datos del dueño de la licencia, con la misma regla con la que se activa. */
    public LocalDtos.DuenoLicenciaResponse duenoDeLaLicencia(String texto) {
        String llave = texto.trim();
        // The result of validar is discarded; the call runs for its exceptions, so an invalid or
        // foreign key fails before the online lookup.
        validar(llave);
        LicenciaLocalDtos.VigenciaResponse v = exigirVigente(llave, SIN_INTERNET_ACTIVAR);
        // Either part may be null or blank here; dato resolves that only during activar.
        return new LocalDtos.DuenoLicenciaResponse(v.nombre(), v.apellido());
    }

    /**
     * Confirma en línea que la licencia sigue vigente; si no, dice si se liberó
     * o pasó a otro equipo.
     */
    private LicenciaLocalDtos.VigenciaResponse exigirVigente(String llave, String sinInternet) {
        LicenciaLocalDtos.VigenciaResponse v = enLinea.vigencia(llave, sinInternet);
        if (!v.vigente()) {
            // Any non-valid reason other than the exact text LIBERADA, including a null reason, is
            // reported as moved to another machine.
            throw "LIBERADA".equals(v.motivo())
                    ? new ReglaNegocioException(CodigoError.LICENCIA_LIBERADA, LIBERADA)
                    : new ReglaNegocioException(CodigoError.LICENCIA_EN_OTRO_EQUIPO, EN_OTRO_EQUIPO);
        }
        return v;
    }

    /**
     * Toma el dato de la licencia y, si ella no lo trae, del formulario. Sin
     * ninguno de los dos no se puede crear al dueño.
     */
    private static String dato(String deLicencia, String delFormulario, String que) {
        // The licence value is checked first, then the form. A null or blank value counts as
        // missing, and the one chosen is returned trimmed.
        for (String v : new String[]{deLicencia, delFormulario}) {
            if (v != null && !v.isBlank()) return v.trim();
        }
        throw new SolicitudInvalidaException(CodigoError.VALIDACION,
                "La licencia no trae el " + que + " del dueño: pide a WelviTia que la reemita.");
    }

    /** Valida firma + plazo + código del equipo. */
    private FirmaLicenciaLocal.Datos validar(String llave) {
        // Without a configured public key no key can be read, so every validating path fails here
        // first.
        PublicKey publica = claves.publica().orElseThrow(() -> new ReglaNegocioException(CodigoError.CLAVE_PUBLICA_NO_CONFIGURADA,
                "Esta instalación no puede validar llaves. Reinstala WelviTia Local."));

        // Firma: si no se puede leer, la llave no es válida.
        FirmaLicenciaLocal.Datos datos;
        try {
            // Only an IllegalArgumentException from the reader becomes LLAVE_INVALIDA; other
            // exceptions propagate unchanged.
            datos = firma.leer(llave, publica);
        } catch (IllegalArgumentException e) {
            throw new ReglaNegocioException(CodigoError.LLAVE_INVALIDA, LLAVE_INVALIDA);
        }

        // Código de este equipo.
        String codigo = identidad.codigo().orElseThrow(() -> new ReglaNegocioException(CodigoError.CODIGO_EQUIPO_NO_DISPONIBLE,
                "No se pudo leer el código de este equipo."));
        // The machine code has already been required at this point, so an unreadable code fails
        // validation for review keys as well as normal ones.
        if (datos.esRevision()) {
            // De revisión: sin código de equipo; vale mientras no venza.
            if (!Instant.now().isBefore(datos.revisionHasta())) {
                // A review key expires at revisionHasta itself: with revisionHasta 10:00, a check
                // at exactly 10:00 fails.
                throw new ReglaNegocioException(CodigoError.LLAVE_REVISION_VENCIDA, REVISION_VENCIDA);
            }
        } else {
            // Un código que no se puede normalizar se trata como de otro equipo.
            String codigoLlave;
            try {
                // The key's code is normalized before comparing, while the code from identidad is
                // compared as returned.
                codigoLlave = CodigoEquipo.normalizar(datos.codigoEquipo());
            } catch (SolicitudInvalidaException e) {
                throw new ReglaNegocioException(CodigoError.LLAVE_OTRO_EQUIPO, OTRO_EQUIPO);
            }
            if (!codigoLlave.equals(codigo)) {
                throw new ReglaNegocioException(CodigoError.LLAVE_OTRO_EQUIPO, OTRO_EQUIPO);
            }
        }
        // Un nombre de negocio demasiado largo invalida la llave.
        if (datos.negocio().trim().length() > 120) {
            // The limit counts characters after trimming, so 120 passes and 121 fails, even when
            // the signature is valid.
            throw new ReglaNegocioException(CodigoError.LLAVE_INVALIDA, LLAVE_INVALIDA);
        }
        return datos;
    }

    /**
     * El código que guarda la instalación: el de este equipo si la llave es de
     * revisión; si no, el de la llave.
     */
    private String codigoDeLaInstalacion(FirmaLicenciaLocal.Datos datos) {
        // Callers run this only after validar has succeeded, so identidad.codigo() was present and
        // the key's code already normalized once without error.
        return datos.esRevision()
                ? identidad.codigo().orElseThrow()
                : CodigoEquipo.normalizar(datos.codigoEquipo());
    }

    /**
     * Registra que el dueño aceptó el contrato en la versión dada. Solo el dueño
     * del negocio, con sesión iniciada, puede aceptarlo.
     */
    @Transactional
    public LocalDtos.EstadoLocalResponse aceptarContrato(String version) {
        InstalacionLocalRepository.Instalacion actual = instalacion.obtener()
                .orElseThrow(() -> new ReglaNegocioException(CodigoError.EQUIPO_SIN_ACTIVAR,
                        "WelviTia Local todavía no está activado en este equipo."));
        // The session's account id; null means no authenticated user.
        UUID cuenta = TenantContext.getUsuarioId();
        if (cuenta == null) {
            throw new NoAutenticadoException(CodigoError.NO_AUTENTICADO,
                    "Inicia sesión para aceptar el contrato.");
        }
        Tenant tenant = tenants.findById(actual.tenantId()).orElseThrow();
        // Only the tenant's owner account may accept; any other signed-in user gets SOLO_EL_DUENO.
        if (!cuenta.equals(tenant.getDuenoCuentaId())) {
            throw new AccesoDenegadoException(CodigoError.SOLO_EL_DUENO,
                    "Solo el dueño del negocio acepta el contrato.");
        }
        // The version text is stored as given and isn't checked against anything here.
        instalacion.aceptarContrato(version);
        log.info("Contrato de licencia aceptado (versión {})", version);
        return estado();
    }

    /**
     * MessageDigest.isEqual compares the UTF-8 bytes in time that doesn't depend on where they
     * first differ, and different lengths simply return false.
     */
    private static boolean iguales(String a, String b) {
        return MessageDigest.isEqual(
                a.getBytes(StandardCharsets.UTF_8),
                b.getBytes(StandardCharsets.UTF_8));
    }
}
