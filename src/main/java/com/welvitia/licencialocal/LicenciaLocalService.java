/*
 * Issues, reissues and manages signed licence keys for WelviTia Local, storing each licence row,
 * its current key and an event history through the repository. Every write signs a fresh key with
 * the private half of the key pair, saves it, records an event and, for administrator actions, a
 * platform audit entry. Client self-checks verify a presented key with the public half, then
 * compare its data with the stored row, so a stored change takes effect at once. Writing methods
 * fetch the row with the locking flag set; read-only ones pass false.
 */
package com.welvitia.licencialocal;

import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.ConflictoException;
import com.welvitia.common.exception.RecursoNoEncontradoException;
import com.welvitia.common.exception.ReglaNegocioException;
import com.welvitia.common.exception.SolicitudInvalidaException;
import com.welvitia.common.tenant.TenantContext;
import com.welvitia.common.tiempo.Fechas;
import com.welvitia.licencialocal.dto.LicenciaLocalDtos;
import com.welvitia.security.cuenta.Cuenta;
import com.welvitia.security.cuenta.CuentaRepository;
import com.welvitia.superadmin.PlataformaRepository;
import com.welvitia.superadmin.dto.PlataformaDtos;

import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.springframework.aot.hint.annotation.RegisterReflectionForBinding;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Emite licencias de WelviTia Local y guarda cada una, con su llave firmada.
 *
 * <p>Una llave es
 * <ul>
 *   <li><b>de venta</b>: atada al código de un equipo;
 *   <li><b>de revisión</b>: sin equipo, con caducidad ({@link #DURACION_REVISION}).
 * </ul>
 */
@Service
@Transactional
@RegisterReflectionForBinding(FirmaLicenciaLocal.Datos.class)
public class LicenciaLocalService {

    /** Lo que dura una llave de revisión. */
    static final java.time.Duration DURACION_REVISION = java.time.Duration.ofDays(30);

    /**
     * Holds licence rows, the current key of each, and the event log written by registrar.
     */
    private final LicenciaLocalRepository repo;

    private final CuentaRepository cuentas;

    /**
     * Supplies the key pair: the private key signs in emitir and firmar, the public key verifies
     * in leerLlave.
     */
    private final ClavesLicenciaLocal claves;

    /**
     * Built in the constructor from the injected ObjectMapper rather than injected itself.
     */
    private final FirmaLicenciaLocal firma;

    /**
     * Receives platform audit entries through registrarAccion.
     */
    private final PlataformaRepository plataforma;

    /**
     * Source of valid extra codes and their display names.
     */
    private final CatalogoExtras catalogo;

    /** Carpeta de las copias en la nube. */
    static final String CARPETA_NUBE = "welvitia-copias-locales/";

    public LicenciaLocalService(LicenciaLocalRepository repo,
                                CuentaRepository cuentas,
                                ClavesLicenciaLocal claves,
                                tools.jackson.databind.ObjectMapper json,
                                PlataformaRepository plataforma,
                                CatalogoExtras catalogo) {
        this.catalogo = catalogo;
        this.repo = repo;
        this.cuentas = cuentas;
        this.claves = claves;
        this.firma = new FirmaLicenciaLocal(json);
        this.plataforma = plataforma;
    }

    // region Consulta

    @Transactional(readOnly = true)
    public Page<LicenciaLocalDtos.LicenciaResponse> listar(String buscar, String estado, java.util.UUID cuenta,
            LocalDate desde, LocalDate hasta, String orden, Pageable page) {
        // A null or empty estado means no state filter; any other value outside the three states
        // is rejected.
        if (estado != null && !Set.of("", "ACTIVA", "VENCIDA", "SIN_ACTIVAR").contains(estado)) {
            throw new SolicitudInvalidaException(CodigoError.SOLICITUD_INVALIDA, "Estado de copia no válido.");
        }
        if (desde != null && hasta != null && desde.isAfter(hasta)) {
            throw new SolicitudInvalidaException(CodigoError.SOLICITUD_INVALIDA, "Desde no puede ser posterior a hasta.");
        }
        // Only these four exact sort strings reach the repository, so it never receives free sort
        // text.
        if (!Set.of("registro,desc", "registro,asc", "negocio,asc", "copia,asc").contains(orden)) {
            throw new SolicitudInvalidaException(CodigoError.ORDENAMIENTO_NO_PERMITIDO, "Orden no permitido.");
        }
        return repo.listar(buscar, estado, cuenta, desde, hasta, orden, page);
    }

    // endregion

    // region Emisión

    public LicenciaLocalDtos.EmisionResponse emitir(LicenciaLocalDtos.EmitirRequest r) {
        // Blank email becomes null, and a soft-deleted account (getEliminadaEn set) counts as no
        // account.
        String correo = vacioANulo(r.correo());
        Optional<Cuenta> cuenta = correo == null ? Optional.empty()
                : cuentas.buscarPorEmail(correo).filter(c -> c.getEliminadaEn() == null);

        // Sin nombre escrito se usan los de la cuenta del correo; un nombre sin apellido se
        // parte en la primera palabra y el resto.
        String nombre = vacioANulo(r.cliente());
        // A blank name with no matching account fails; the account's names are used only when no
        // name is typed.
        String apellido = vacioANulo(r.apellido());
        if (nombre == null) {
            Cuenta c = cuenta.orElseThrow(() -> new SolicitudInvalidaException(
                    CodigoError.VALIDACION, "Escribe el nombre del cliente."));
            nombre = c.getNombre();
            apellido = c.getApellido();
        } else if (apellido == null) {
            // Splits on the first whitespace run: "Ana María López" gives nombre "Ana" and
            // apellido "María López"; a single word leaves apellido null and fails below.
            String[] partes = nombre.split("\\s+", 2);
            nombre = partes[0];
            apellido = partes.length > 1 ? partes[1] : null;
        }
        if (apellido == null || apellido.isBlank()) {
            throw new SolicitudInvalidaException(CodigoError.VALIDACION, "Escribe el apellido del cliente.");
        }
        // Limits apply after the split, so "Ana María López" is checked as 3 and 11 characters.
        if (nombre.length() > 60 || apellido.length() > 60) {
            throw new SolicitudInvalidaException(CodigoError.VALIDACION,
                    "El nombre y el apellido van de máximo 60 letras.");
        }

        // Apellido is trimmed here because the account's value never passed through vacioANulo;
        // email is lowercased with Locale.ROOT so matching ignores case.
        var comprador = new LicenciaLocalRepository.Comprador(nombre, apellido.trim(),
                vacioANulo(r.telefono()), correo == null ? null : correo.toLowerCase(Locale.ROOT));
        // The id is created before signing because it goes inside the key and is also the row's
        // key.
        java.util.UUID id = java.util.UUID.randomUUID();
        Instant ahora = Instant.now();
        // Una llave de revisión no lleva equipo y caduca tras DURACION_REVISION.
        String equipo = r.esRevision() ? null : CodigoEquipo.normalizar(r.codigoEquipo());
        // Example: a review key issued now expires 30 days later; a sale key keeps null here.
        Instant revisionHasta = r.esRevision() ? ahora.plus(DURACION_REVISION) : null;
        String negocio = r.negocio().trim();

        // Un equipo, una licencia: un código ya licenciado se rechaza antes de firmar la llave.
        if (equipo != null) {
            // The conflict is thrown inside the lambda, so nothing is signed or stored and the
            // message names the business already holding the device.
            repo.negocioDelEquipo(equipo).ifPresent(existente -> {
                throw new ConflictoException(CodigoError.EQUIPO_CON_LICENCIA,
                        "Este equipo ya tiene la licencia de «" + existente
                        + "»: usa Reemitir llave o cambia sus extras.");
            });
        }

        // This six-value form carries no extras; the issue time and expiry are signed into the
        // key.
        String llave = firma.emitir(new FirmaLicenciaLocal.Datos(
                id, equipo, r.versionMayor(), negocio, ahora, revisionHasta), claves.obtener().getPrivate());

        // With no live account for the email, the licence is stored without an account id.
        repo.crear(id, cuenta.map(Cuenta::getId).orElse(null), comprador, negocio, equipo,
                r.versionMayor(), ahora, revisionHasta, llave);
        // The note is set only for review keys; the null actor arguments mirror the other event
        // calls.
        repo.registrar(id, TenantContext.getUsuarioId(), "EMITIDA", equipo,
                r.esRevision() ? "Llave para revisión de la tienda." : null, null, null, llave);
        auditar(PlataformaDtos.AccionSuperAdmin.LICENCIA_LOCAL_EMITIDA, id);

        return new LicenciaLocalDtos.EmisionResponse(id, llave);
    }

    /**
     * Firma otra llave de una licencia de venta para el código de equipo dado, y de paso puede
     * renombrar el negocio.
     *
     * <p>Si el equipo cambia y el anterior no liberó la licencia, hay que confirmarlo
     * ({@code sinLiberar}); el motivo registrado lo deja anotado.
     */
    public LicenciaLocalDtos.EmisionResponse reemitir(java.util.UUID id, LicenciaLocalDtos.ReemitirRequest r) {
        // Review licences are rejected before any comparison, and the row is read with locking
        // set.
        LicenciaLocalDtos.LicenciaResponse l = deVenta(buscar(id, true));
        String equipo = CodigoEquipo.normalizar(r.codigoEquipo());
        // Un nombre vacío o igual al actual deja el negocio como está.
        String nuevo = r.negocio() == null ? "" : r.negocio().trim();
        // Example: current "Tienda Sol" and request " Tienda Sol " trim to equal, so no rename and
        // no name note.
        boolean renombra = !nuevo.isEmpty() && !nuevo.equals(l.negocio());
        String negocio = renombra ? nuevo : l.negocio();
        // Compared after normalizar, so spelling differences that normalizar removes do not count
        // as a device change.
        boolean otroEquipo = !equipo.equals(l.codigoEquipo());

        // A device change needs sinLiberar only while the old device has not released; a null
        // sinLiberar counts as false.
        if (otroEquipo && l.liberadaEn() == null && !Boolean.TRUE.equals(r.sinLiberar())) {
            throw new com.welvitia.common.exception.ConflictoException(CodigoError.LICENCIA_SIN_LIBERAR,
                    "El equipo anterior no ha liberado la licencia. Pide al cliente que la libere "
                    + "desde WelviTia Local, o marca que ese equipo se dañó o se perdió.");
        }
        // Keeps the stored extras and version; firmar gives the new key no expiry.
        String llave = firmar(id, equipo, l.versionMayor(), negocio, l.extras());
        repo.reemitir(id, equipo, negocio, llave);
        // Example: motivo "Cambio" renaming A to B records "Cambio · Nombre: «A» → «B».".
        String motivo = renombra
                ? "%s · Nombre: «%s» → «%s».".formatted(r.motivo().trim(), l.negocio(), negocio)
                : r.motivo().trim();
        // Reaching here with this condition means sinLiberar was confirmed, so the note records
        // it.
        if (otroEquipo && l.liberadaEn() == null) {
            motivo += " · Sin liberar: el equipo anterior se dañó o se perdió.";
        }
        repo.registrar(id, TenantContext.getUsuarioId(), "REEMITIDA", equipo, motivo, null, null, llave);
        auditar(PlataformaDtos.AccionSuperAdmin.LICENCIA_LOCAL_REEMITIDA, id);

        return new LicenciaLocalDtos.EmisionResponse(id, llave);
    }

    // endregion

    // region Extras

    /** Los extras del catálogo. */
    @Transactional(readOnly = true)
    public List<LicenciaLocalDtos.ExtraResponse> catalogo() {
        return catalogo.todos().stream()
                .map(e -> new LicenciaLocalDtos.ExtraResponse(e.codigo(), e.nombre(), e.descripcion()))
                .toList();
    }

    /**
     * Cambia <b>cuáles</b> extras tiene la licencia y firma una llave nueva con ellos.
     */
    public LicenciaLocalDtos.EmisionResponse cambiarExtras(java.util.UUID id, LicenciaLocalDtos.ExtrasRequest r) {
        LicenciaLocalDtos.LicenciaResponse l = deVenta(buscar(id, true));
        // Normalizes the list: [" b", "a", "b"] becomes ["a", "b"], so the same set always signs
        // the same order; an empty list removes all extras.
        List<String> extras = r.extras().stream().map(String::trim).distinct().sorted().toList();
        for (String e : extras) {
            // Every code is checked before signing, so one unknown code leaves the key and row
            // unchanged.
            if (catalogo.buscar(e).isEmpty()) {
                throw new SolicitudInvalidaException(CodigoError.EXTRA_INVALIDO,
                        "El extra «" + e + "» no existe.");
            }
        }
        String llave = firmar(id, l.codigoEquipo(), l.versionMayor(), l.negocio(), extras);
        repo.extras(id, extras, llave);
        // orElseThrow cannot fail here because each code passed the check above.
        String nombres = extras.isEmpty() ? "Sin extras."
                : "Extras: " + String.join(", ", extras.stream()
                        .map(e -> catalogo.buscar(e).orElseThrow().nombre())
                        .toList()) + ".";
        repo.registrar(id, TenantContext.getUsuarioId(), "EXTRAS_CAMBIADOS", l.codigoEquipo(),
                nombres, null, null, llave);
        auditar(PlataformaDtos.AccionSuperAdmin.LICENCIA_LOCAL_EXTRAS, id);
        return new LicenciaLocalDtos.EmisionResponse(id, llave);
    }

    /** Firma una llave nueva, sin caducidad, con los datos dados. */
    private String firmar(java.util.UUID id, String equipo, int version, String negocio, List<String> extras) {
        // The seven-value form adds extras; a null expiry makes the key permanent, and the issue
        // time is always now.
        return firma.emitir(new FirmaLicenciaLocal.Datos(id, equipo, version, negocio, Instant.now(), null, extras),
                claves.obtener().getPrivate());
    }

    // endregion

    // region Auto-consulta del cliente

    /**
     * Si la llave todavía le sirve a WelviTia Local y, si sirve, la llave vigente.
     *
     * <p>Se compara con el estado actual de la licencia: una llave liberada o de otro equipo
     * deja de servir al instante.
     */
    @Transactional(readOnly = true)
    public LicenciaLocalDtos.VigenciaResponse vigencia(String llave) {
        FirmaLicenciaLocal.Datos d = leerLlave(llave);
        // Read without locking; a key for a deleted row is reported as invalid, not missing.
        LicenciaLocalDtos.LicenciaResponse l = deLlave(d, false);
        // Review keys are answered as valid with the client's names but no current key and no
        // device check.
        if (d.esRevision()) {
            // Una llave de revisión no va atada a un equipo ni se libera.
            return new LicenciaLocalDtos.VigenciaResponse(true, null, null,
                    l.clienteNombre(), l.clienteApellido());
        }
        // The row now names a different device, so this key was superseded by a reissue.
        if (!d.codigoEquipo().equals(l.codigoEquipo())) {
            return new LicenciaLocalDtos.VigenciaResponse(false, "OTRO_EQUIPO", null);
        }
        if (l.liberadaEn() != null) {
            return new LicenciaLocalDtos.VigenciaResponse(false, "LIBERADA", null);
        }
        // Returns the stored key, which may be newer than the presented one, for example after an
        // extras change.
        return new LicenciaLocalDtos.VigenciaResponse(true, null, repo.llave(l.id()),
                l.clienteNombre(), l.clienteApellido());
    }

    /**
     * El cliente libera la licencia desde su equipo para usarla en otro.
     *
     * <p>Si la llave no es la del equipo licenciado, se rechaza; si ya estaba liberada, no hace
     * nada.
     */
    public void liberar(String llave) {
        FirmaLicenciaLocal.Datos d = leerLlave(llave);
        // Read with locking so the release and its event are written against the current row.
        LicenciaLocalDtos.LicenciaResponse l = deLlave(d, true);
        if (d.esRevision()) {
            // Una llave de revisión no se ata a ningún equipo, no hay nada que liberar.
            throw new ReglaNegocioException(CodigoError.LICENCIA_DE_REVISION,
                    "Una llave de revisión no se libera.");
        }
        if (!d.codigoEquipo().equals(l.codigoEquipo())) {
            throw new ReglaNegocioException(CodigoError.LICENCIA_EN_OTRO_EQUIPO,
                    "Esta licencia ya está en otro equipo.");
        }
        // Already released: returns without writing, so repeated calls add no events.
        if (l.liberadaEn() != null) {
            return;
        }
        repo.liberar(l.id());
        // The actor is null because the client, not a logged-in user, triggers the release.
        repo.registrar(l.id(), null, "LIBERADA", l.codigoEquipo(),
                "El cliente liberó la licencia desde WelviTia Local.", null, null, null);
    }

    /** Verifica la firma de la llave y lee sus datos; si no es válida, LLAVE_INVALIDA. */
    private FirmaLicenciaLocal.Datos leerLlave(String llave) {
        try {
            // The key is trimmed first; only IllegalArgumentException maps to LLAVE_INVALIDA,
            // other exceptions pass through.
            return firma.leer(llave.trim(), claves.obtener().getPublic());
        } catch (IllegalArgumentException e) {
            throw new ReglaNegocioException(CodigoError.LLAVE_INVALIDA, "La llave de licencia no es válida.");
        }
    }

    /** La licencia detrás de una llave que firmó este servidor. Si no hay fila, la llave no es válida. */
    private LicenciaLocalDtos.LicenciaResponse deLlave(FirmaLicenciaLocal.Datos d, boolean bloquear) {
        // A correctly signed key whose row was deleted gets the same error as a forged one.
        return repo.obtener(d.id(), bloquear).orElseThrow(() ->
                new ReglaNegocioException(CodigoError.LLAVE_INVALIDA, "La llave de licencia no es válida."));
    }

    // endregion

    // region Copia local en la nube

    /**
     * Activa <b>+n meses de copias en la nube</b>, acumulables: si ya tiene copias vigentes, suma
     * desde la fecha de fin; si están vencidas (o nunca), arranca hoy.
     */
    public LicenciaLocalDtos.LicenciaResponse activarCopia(java.util.UUID id, int meses) {
        // Una licencia de revisión no lleva copia en la nube.
        LicenciaLocalDtos.LicenciaResponse l = deVenta(buscar(id, true));
        Instant ahora = Instant.now();
        // Time is added from the later of now and the current end: end 10 March still ahead plus 2
        // months gives 10 May; an expired end starts from now.
        Instant desde = (l.copiaHasta() != null && l.copiaHasta().isAfter(ahora)) ? l.copiaHasta() : ahora;
        // Months are added in Fechas.ZONA, so month length is respected: 31 January plus 1 month
        // ends on the last day of February.
        Instant hasta = desde.atZone(Fechas.ZONA).plusMonths(meses).toInstant();
        repo.copia(id, hasta);
        repo.registrar(id, TenantContext.getUsuarioId(), "COPIA_ACTIVADA", l.codigoEquipo(), null, meses, hasta, null);
        auditar(PlataformaDtos.AccionSuperAdmin.COPIA_LOCAL_ACTIVADA, id);
        // Read again so the response shows the new end date.
        return buscar(id, false);
    }

    // endregion

    // region Eliminación

    /**
     * Borra la fila de la licencia local y registra la acción. <b>No toca el bucket:</b> si había
     * copias, devuelve la carpeta donde quedaron.
     */
    public LicenciaLocalDtos.EliminacionResponse eliminar(java.util.UUID id) {
        // Read before deleting so the audit detail and the response can still use the row's data.
        LicenciaLocalDtos.LicenciaResponse l = buscar(id, true);
        repo.eliminar(id);

        String detalle = "Licencia local %s eliminada · Cliente: %s · Negocio: «%s» · Equipo: %s"
                .formatted(id, l.cliente(), l.negocio(),
                        l.codigoEquipo() == null ? "cualquiera (revisión)" : l.codigoEquipo());
        // The detail is cut to its first 300 characters.
        plataforma.registrarAccion(TenantContext.getUsuarioId(),
                PlataformaDtos.AccionSuperAdmin.LICENCIA_LOCAL_ELIMINADA, null,
                detalle.length() > 300 ? detalle.substring(0, 300) : detalle);

        // A folder is returned whenever copiaHasta was ever set, even if the copies have expired.
        return new LicenciaLocalDtos.EliminacionResponse(id, l.negocio(),
                l.copiaHasta() == null ? null : CARPETA_NUBE + id + "/");
    }

    // endregion

    // region Lectura

    @Transactional(readOnly = true)
    public LicenciaLocalDtos.LicenciaResponse obtener(java.util.UUID id) {
        return buscar(id, false);
    }

    /** La llave guardada de la licencia. */
    @Transactional(readOnly = true)
    public LicenciaLocalDtos.EmisionResponse llave(java.util.UUID id) {
        // Called only for its not-found exception before the stored key is read.
        buscar(id, false); // 404 si no existe
        return new LicenciaLocalDtos.EmisionResponse(id, repo.llave(id));
    }

    @Transactional(readOnly = true)
    public List<LicenciaLocalDtos.EventoResponse> historial(java.util.UUID id) {
        buscar(id, false);
        return repo.historial(id);
    }

    /**
     * Shared not-found path for administrator reads and writes; the flag chooses the locking read.
     */
    private LicenciaLocalDtos.LicenciaResponse buscar(java.util.UUID id, boolean bloquear) {
        return repo.obtener(id, bloquear)
                .orElseThrow(() -> new RecursoNoEncontradoException(CodigoError.RECURSO_NO_ENCONTRADO,
                        "La licencia local no existe."));
    }

    /** Solo deja pasar licencias de venta; las de revisión se rechazan. */
    private static LicenciaLocalDtos.LicenciaResponse deVenta(LicenciaLocalDtos.LicenciaResponse l) {
        // A non-null revisionHasta is what marks a review licence.
        if (l.revisionHasta() != null) {
            throw new ReglaNegocioException(CodigoError.LICENCIA_DE_REVISION,
                    "Una llave de revisión no se reemite ni lleva copia en la nube: emite otra.");
        }
        return l;
    }

    /** Auditoría de plataforma. */
    private void auditar(PlataformaDtos.AccionSuperAdmin accion, java.util.UUID id) {
        plataforma.registrarAccion(TenantContext.getUsuarioId(), accion, null, "Licencia local " + id);
    }

    private static String vacioANulo(String texto) {
        // Blank and null both become null; other text is returned trimmed.
        return texto == null || texto.isBlank() ? null : texto.trim();
    }

    // endregion
}
