/*
 * Makes, lists and restores encrypted backups of the local Postgres database, and keeps their
 * bookkeeping in copias.json under the data folder. Manual, periodic, on-close and on-start
 * backups all go through crear, which dumps with pg_dump, encrypts with CifradoCopia, writes to
 * the first usable folder and rotates old automatic files. Restores first check the caller, the
 * file header and whether pg_restore can read the file. Then they turn the dump into SQL and
 * replay it with psql in one transaction. One lock object serialises every backup, restore and
 * state write, and estado reports all of it to the UI.
 */
package com.welvitia.local.copias;

import com.welvitia.common.exception.AccesoDenegadoException;
import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.ConflictoException;
import com.welvitia.common.exception.NoAutenticadoException;
import com.welvitia.common.exception.ReglaNegocioException;
import com.welvitia.common.tenant.TenantContext;
import com.welvitia.licencialocal.FirmaLicenciaLocal;
import com.welvitia.local.ActivacionLocalService;
import com.welvitia.local.InstalacionLocalRepository;
import com.welvitia.local.dto.CopiasDtos;
import com.welvitia.local.dto.LocalDtos;
import com.welvitia.tenant.TenantRepository;
import com.welvitia.tenant.domain.Tenant;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aot.hint.annotation.RegisterReflectionForBinding;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import tools.jackson.databind.ObjectMapper;

/**
 * Copias de seguridad de WelviTia Local.
 *
 * Vuelca la base con pg_dump, la cifra con la licencia y la guarda en la carpeta elegida, en la
 * secundaria o, si ninguna está disponible, en la carpeta del equipo. Se hacen a mano, cada diez
 * minutos, al cerrar la app y al arrancar si la sesión anterior no se cerró. La restauración
 * reemplaza la base con psql.
 */
@Service
@ConditionalOnProperty(name = "welvitia.edicion", havingValue = "LOCAL")
// Jackson lee por reflexión el encabezado de la copia y copias.json.
@RegisterReflectionForBinding({CopiaLocalService.Encabezado.class, CopiaLocalService.EstadoArchivo.class})
public class CopiaLocalService {

    private static final Logger log = LoggerFactory.getLogger(CopiaLocalService.class);

    // Tope de tiempo para cada programa de Postgres.
    private static final Duration TOPE_PROGRAMA = Duration.ofMinutes(30);

    // crear calls rotar only for automatic copies, and rotar keeps this many per folder, newest
    // first by file name.
    static final int AUTOMATICAS = 7;         // las automáticas viejas se borran al pasar de acá
    // estado sets its warning flag once the days since the last copy (or since activation) reach
    // this value.
    static final int DIAS_AVISO = 3;
    // Not read by the scheduler below, which hard-codes the same ten minutes in its PT10M strings,
    // so changing this alone changes nothing.
    static final int MINUTOS_AUTOMATICA = 10; // ritmo de la copia automática
    // listar shows a file only if it ends with this extension, so the ".parcial" files escribir
    // leaves during a write never show up.
    static final String EXTENSION = ".welvitia";

    // Every backup name starts with this prefix; listar and esAutomatica ignore any file without
    // it.
    private static final String PREFIJO = "WelviTia-copia-";
    // An automatic name is PREFIJO + day + this suffix, so there is at most one automatic file per
    // day per folder.
    private static final String SUFIJO_AUTOMATICA = "-auto" + EXTENSION;
    // Both the day in file names and the day count in estado use this zone, so "today" does not
    // depend on the machine's clock zone.
    private static final ZoneId ZONA = ZoneId.of("America/Bogota");
    // The yyyy-MM-dd form sorts as plain text in date order, which rotar and ultimaAutomatica rely
    // on when they sort by name.
    private static final DateTimeFormatter DIA = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    // Manual names carry date and time to the second, so two manual copies only share a name when
    // made within the same second.
    private static final DateTimeFormatter MOMENTO = DateTimeFormatter.ofPattern("yyyy-MM-dd-HHmmss");

    // Its obtener returns empty until activation, and crear and restaurar refuse to run in that
    // case.
    private final InstalacionLocalRepository instalacion;
    private final ActivacionLocalService activacion;
    private final TenantRepository tenants;
    private final JdbcTemplate jdbc;
    private final ObjectMapper json;

    // Nulos si no están configurados; sin ellos no se hacen copias.
    private final Path raiz;
    // Folder that programa resolves the Postgres programs (pg_dump, pg_restore, psql) against.
    private final Path pgBin;
    // Kept as given, possibly blank; a blank token makes automaticaAlCerrar reject every call.
    private final String tokenInterno;

    // JDBC URL that conexion splits into host, port and database for the command-line programs.
    private final String urlBase;
    private final String usuarioBase;
    private final String claveBase;

    /** Encabezado legible de cada copia, antes del sobre cifrado. */
    record Encabezado(int formato, Instant creada, String negocio, String licencia, String migracion,
            boolean automatica) {
    }

    /** Estado de las copias, guardado en copias.json. */
    record EstadoArchivo(
            String destino,
            Instant ultimaFecha,
            String ultimoArchivo,
            long ultimoTamano,
            String ultimaCarpeta,
            boolean ultimaEnRespaldo,
            Instant errorFecha,
            String errorMensaje,
            boolean sesionAbierta,
            String destinoSecundario) {

        /**
         * All empty: no folders, no last copy, no error and session closed. Used when copias.json
         * is missing or unreadable.
         */
        static EstadoArchivo vacio() {
            return new EstadoArchivo(null, null, null, 0, null, false, null, null, false, null);
        }

        /**
         * Copy-with-one-change methods: each returns a new record that differs from this one only
         * in the named field, so callers save the result with guardarEstado.
         */
        EstadoArchivo conDestino(String ruta) {
            return new EstadoArchivo(ruta, ultimaFecha, ultimoArchivo, ultimoTamano, ultimaCarpeta,
                    ultimaEnRespaldo, errorFecha, errorMensaje, sesionAbierta, destinoSecundario);
        }

        EstadoArchivo conSecundario(String ruta) {
            return new EstadoArchivo(destino, ultimaFecha, ultimoArchivo, ultimoTamano, ultimaCarpeta,
                    ultimaEnRespaldo, errorFecha, errorMensaje, sesionAbierta, ruta);
        }

        EstadoArchivo conSesion(boolean abierta) {
            return new EstadoArchivo(destino, ultimaFecha, ultimoArchivo, ultimoTamano, ultimaCarpeta,
                    ultimaEnRespaldo, errorFecha, errorMensaje, abierta, destinoSecundario);
        }

        /**
         * Records a finished copy. With a null aviso it also clears any earlier error, so a
         * successful copy wipes the error shown in estado. A non-null aviso is stored as the error
         * message with the current time.
         */
        EstadoArchivo conCopia(Path archivo, long tamano, boolean respaldo, String aviso) {
            return new EstadoArchivo(destino, Instant.now(), archivo.getFileName().toString(), tamano,
                    archivo.getParent().toString(), respaldo,
                    aviso == null ? null : Instant.now(), aviso, sesionAbierta, destinoSecundario);
        }

        /**
         * Keeps the last successful copy's data and only replaces the error time and message.
         */
        EstadoArchivo conError(String motivo) {
            return new EstadoArchivo(destino, ultimaFecha, ultimoArchivo, ultimoTamano, ultimaCarpeta,
                    ultimaEnRespaldo, Instant.now(), motivo, sesionAbierta, destinoSecundario);
        }
    }

    // Una sola copia, restauración o cambio de estado a la vez.
    private final Object candado = new Object();

    // Blank data or pg-bin settings become null fields, which turn periodic backups off and make
    // crear fail with a clear message.
    public CopiaLocalService(
            InstalacionLocalRepository instalacion,
            ActivacionLocalService activacion,
            TenantRepository tenants,
            JdbcTemplate jdbc,
            ObjectMapper json,
            @Value("${welvitia.local.datos:}") String raiz,
            @Value("${welvitia.local.pg-bin:}") String pgBin,
            @Value("${welvitia.local.token-interno:}") String tokenInterno,
            @Value("${spring.datasource.url}") String urlBase,
            @Value("${spring.datasource.username}") String usuarioBase,
            @Value("${spring.datasource.password}") String claveBase) {
        this.instalacion = instalacion;
        this.activacion = activacion;
        this.tenants = tenants;
        this.jdbc = jdbc;
        this.json = json;
        this.raiz = raiz.isBlank() ? null : Path.of(raiz);
        this.pgBin = pgBin.isBlank() ? null : Path.of(pgBin);
        this.tokenInterno = tokenInterno;
        this.urlBase = urlBase;
        this.usuarioBase = usuarioBase;
        this.claveBase = claveBase;
    }

    // ESTADO ------------------------------------------------------------------------------------

    public CopiasDtos.EstadoCopiasResponse estado() {
        // Every call re-reads copias.json from disk rather than using a cached copy, so it
        // reflects writes from any earlier call.
        EstadoArchivo e = leerEstado();
        Path respaldo = carpetaRespaldo();
        // A folder counts as available only if a test file can be created in it, not just if it
        // exists.
        boolean disponible = e.destino() != null && disponible(Path.of(e.destino()));
        boolean secundario = e.destinoSecundario() != null && disponible(Path.of(e.destinoSecundario()));

        CopiasDtos.UltimaCopia ultima = e.ultimaFecha() == null ? null
                : new CopiasDtos.UltimaCopia(e.ultimaFecha(), e.ultimoArchivo(), e.ultimoTamano(),
                        e.ultimaCarpeta(), e.ultimaEnRespaldo());
        CopiasDtos.ErrorCopia fallo = e.errorMensaje() == null ? null
                : new CopiasDtos.ErrorCopia(e.errorFecha(), e.errorMensaje());

        // Sin copia ninguna, los días cuentan desde que se activó.
        Instant referencia = Optional.ofNullable(e.ultimaFecha())
                .or(() -> instalacion.obtener().map(InstalacionLocalRepository.Instalacion::activadaEn))
                .orElse(null);
        // Counts calendar days in ZONA, not 24-hour spans: a copy at 23:50 seen at 00:10 the next
        // day already gives 1, and 3 or more sets the warning flag.
        Integer dias = referencia == null ? null
                : (int) ChronoUnit.DAYS.between(
                        referencia.atZone(ZONA).toLocalDate(), LocalDate.now(ZONA));

        List<CopiasDtos.ArchivoCopia> archivos = new ArrayList<>();
        if (e.destino() != null && disponible) {
            archivos.addAll(listar(Path.of(e.destino())));
        }
        // Si la secundaria es la misma carpeta que el destino, no se lista dos veces.
        if (secundario && !e.destinoSecundario().equalsIgnoreCase(e.destino())) {
            // The comparison ignores case on the path text, so two spellings of the same path
            // differing only in case count as one folder.
            archivos.addAll(listar(Path.of(e.destinoSecundario())));
        }
        // La carpeta del equipo, salvo que ya sea una de las anteriores.
        if (respaldo != null
                && !respaldo.toString().equalsIgnoreCase(e.destino())
                && !respaldo.toString().equalsIgnoreCase(e.destinoSecundario())) {
            // Files are gathered from up to three folders, each one only once.
            archivos.addAll(listar(respaldo));
        }
        // Newest first by last-modified time, across all folders together.
        archivos.sort(Comparator.comparing(CopiasDtos.ArchivoCopia::fecha).reversed());

        return new CopiasDtos.EstadoCopiasResponse(
                e.destino(), disponible, e.destinoSecundario(), secundario,
                respaldo == null ? null : respaldo.toString(), ultima, fallo, dias,
                dias != null && dias >= DIAS_AVISO, archivos, null);
    }

    /**
     * Cambia la carpeta principal o la secundaria de las copias; la secundaria en blanco se quita.
     *
     * La carpeta tiene que existir y dejar escribir en ella.
     */
    public CopiasDtos.EstadoCopiasResponse cambiarDestino(String ruta, boolean secundario) {
        // Only the secondary folder can be removed with a blank path; a blank primary path is
        // rejected below.
        if (secundario && (ruta == null || ruta.isBlank())) {
            synchronized (candado) {
                guardarEstado(leerEstado().conSecundario(null));
            }
            log.info("Carpeta secundaria de las copias quitada");
            return estado();
        }
        if (ruta == null || ruta.isBlank()) {
            throw carpetaInvalida();
        }
        Path donde;
        try {
            // Stored as an absolute, normalised path. Path.of throws a runtime exception on
            // characters the file system rejects, which becomes the same folder error.
            donde = Path.of(ruta.trim()).toAbsolutePath().normalize();
        } catch (RuntimeException e) {
            throw carpetaInvalida();
        }
        // The check runs outside the lock, and only the read-modify-write of copias.json runs
        // inside it.
        if (Files.isDirectory(donde) && disponible(donde)) {
            synchronized (candado) {
                EstadoArchivo e = leerEstado();
                guardarEstado(secundario ? e.conSecundario(donde.toString())
                        : e.conDestino(donde.toString()));
            }
            log.info(secundario ? "Carpeta secundaria de las copias cambiada"
                    : "Destino de las copias cambiado");
            return estado();
        }
        throw carpetaInvalida();
    }

    // One message for missing, unwritable and malformed folders alike.
    private static ReglaNegocioException carpetaInvalida() {
        return new ReglaNegocioException(CodigoError.CARPETA_COPIAS_INVALIDA,
                "No se puede guardar en esa carpeta. Revisa que exista y que el USB esté conectado.");
    }

    // COPIAR ------------------------------------------------------------------------------------

    public CopiasDtos.EstadoCopiasResponse copiarAhora() {
        // Manual copy with a timestamped name; any failure comes out of crear as a
        // ReglaNegocioException after being saved in copias.json.
        crear(false, null);
        return estado();
    }

    /** La pide la app de este equipo al cerrarse, con el token interno. */
    public void automaticaAlCerrar(String token) {
        // MessageDigest.isEqual compares the byte arrays without stopping at the first difference,
        // so response time does not reveal how much of the token matched.
        if (tokenInterno.isBlank() || token == null
                || !MessageDigest.isEqual(tokenInterno.getBytes(StandardCharsets.UTF_8),
                        token.getBytes(StandardCharsets.UTF_8))) {
            throw new NoAutenticadoException(CodigoError.NO_AUTENTICADO,
                    "Solo la app de este equipo pide esta copia.");
        }
        try {
            // An installation that is not activated is not backed up, but the session is still
            // marked closed below.
            if (activacion.estadoInstalacion() == LocalDtos.EstadoInstalacion.ACTIVADO) {
                crear(true, null);
            }
        } finally {
            // Runs even when the copy fails, so the next start does not make another catch-up copy
            // because of this close.
            synchronized (candado) {
                // La sesión queda cerrada: al arrancar no falta ninguna copia.
                guardarEstado(leerEstado().conSesion(false));
            }
        }
    }

    /**
     * La copia automática periódica.
     *
     * Fixed-delay, no fixed-rate: si un volcado se demorara más que el ritmo, el siguiente
     * no se solapa con él.
     */
    @Scheduled(initialDelayString = "PT10M", fixedDelayString = "PT10M")
    public void periodica() {
        // Quietly does nothing on installations without a data folder or Postgres folder, instead
        // of logging an error every ten minutes.
        if (raiz == null || pgBin == null) {
            return;
        }
        if (activacion.estadoInstalacion() != LocalDtos.EstadoInstalacion.ACTIVADO) {
            return;
        }
        // crear has already saved the failure in copias.json; here it is only logged so the
        // scheduled method returns normally.
        try {
            crear(true, null);
        } catch (RuntimeException e) {
            log.warn("No se hizo la copia periódica: {}", e.getMessage());
        }
    }

    /**
     * Al arrancar: si la sesión anterior no se cerró, hace en segundo plano la copia que faltó.
     */
    public void alArrancar() {
        // Without a data folder there is no copias.json, so nothing can be learned about the
        // previous session.
        if (raiz == null) {
            return;
        }
        boolean faltaba;
        // Reads the previous flag and sets it to true in one locked step, so a concurrent close
        // cannot slip in between.
        synchronized (candado) {
            EstadoArchivo e = leerEstado();
            faltaba = e.sesionAbierta();
            // La sesión queda abierta hasta que la app pida la copia al cerrar.
            guardarEstado(e.conSesion(true));
        }
        // faltaba is true only if the previous run never reached automaticaAlCerrar, for example
        // after a crash or power loss.
        if (faltaba && activacion.estadoInstalacion() == LocalDtos.EstadoInstalacion.ACTIVADO) {
            // Runs on a virtual thread so this method returns without waiting for the dump.
            Thread.ofVirtual().name("copia-al-arrancar").start(() -> {
                try {
                    crear(true, null);
                } catch (RuntimeException e) {
                    log.warn("No se hizo la copia pendiente: {}", e.getMessage());
                }
            });
        }
    }

    /**
     * El núcleo: vuelca la base, la cifra y la guarda.
     *
     * Va al destino, si no a la secundaria y si no a la carpeta del equipo. Con nombre propio va
     * directo a la carpeta del equipo y no cambia el estado.
     */
    Path crear(boolean automatica, String conNombre) {
        // Checked before the lock so a missing install fails fast. Callers already holding the
        // lock (restaurar) re-enter it, since synchronized is reentrant.
        exigirComponentes();
        InstalacionLocalRepository.Instalacion inst = instalacion.obtener()
                .orElseThrow(() -> new ReglaNegocioException(CodigoError.EQUIPO_SIN_ACTIVAR,
                        "WelviTia Local todavía no está activado."));
        synchronized (candado) {
            EstadoArchivo e = leerEstado();
            // Declared outside the try so the finally can delete the plain-text dump whatever
            // happens.
            Path volcado = null;
            try {
                // Writes a pg_dump custom-format dump to a temp file under temporal(), before any
                // destination is chosen.
                volcado = volcar();
                // Format 1, the business name (empty if the tenant is missing), a hash of the
                // licence id from CifradoCopia.huella rather than the id, and the current
                // migration. revisar later checks the last two.
                Encabezado encabezado = new Encabezado(1, Instant.now(),
                        tenants.findById(inst.tenantId()).map(Tenant::getNombre).orElse(""),
                        CifradoCopia.huella(inst.licenciaId()), migracionActual(), automatica);
                // Las automáticas llevan el día (una por día, la del mismo día se pisa); las
                // manuales, el momento exacto.
                String archivo = (conNombre != null)
                        ? conNombre
                        : automatica
                                ? PREFIJO + LocalDate.now(ZONA).format(DIA) + SUFIJO_AUTOMATICA
                                : PREFIJO + Instant.now().atZone(ZONA).format(MOMENTO) + EXTENSION;

                // Destino is re-read from the state loaded at the start of this call, so a
                // destination change made meanwhile waits for the lock and applies to the next
                // copy.
                Path destino = e.destino() == null ? null : Path.of(e.destino());
                Path escrito = null;
                String aviso = null;

                // Primero al destino elegido si la carpeta está presente.
                if (conNombre == null && destino != null && disponible(destino)) {
                    // An IOException here only moves on to the next folder. A failure in the dump
                    // or encryption setup outside these writes goes to the outer catch.
                    try {
                        escrito = escribir(volcado, destino.resolve(archivo), inst.licenciaId(), encabezado);
                    } catch (IOException ex) {
                        log.warn("No se pudo escribir la copia en el destino: {}", ex.getMessage());
                    }
                }

                // Si el principal no respondió, cae a la secundaria.
                Path extra = e.destinoSecundario() == null ? null : Path.of(e.destinoSecundario());
                // Tried only if the primary was skipped or failed; a named copy never goes to
                // either user folder.
                if (escrito == null && conNombre == null && extra != null && disponible(extra)) {
                    try {
                        escrito = escribir(volcado, extra.resolve(archivo), inst.licenciaId(), encabezado);
                        // The warning is set only when a primary folder exists; with no primary
                        // configured, writing to the secondary is normal.
                        if (destino != null) {
                            aviso = "No se encontró la carpeta principal de las copias (¿el USB está "
                                    + "desconectado?). La copia quedó en la secundaria.";
                        }
                    } catch (IOException ex) {
                        log.warn("No se pudo escribir la copia en la secundaria: {}", ex.getMessage());
                    }
                }

                // Sin carpeta disponible, la copia queda en la carpeta del equipo.
                boolean respaldo = escrito == null;
                // The fallback has no inner catch: if the local folder also fails, the IOException
                // goes to the outer handler and the whole copy fails.
                if (respaldo) {
                    Path carpeta = carpetaRespaldo();
                    Files.createDirectories(carpeta);
                    escrito = escribir(volcado, carpeta.resolve(archivo), inst.licenciaId(), encabezado);
                    // No warning when no folder was ever chosen, or for named copies, which always
                    // go here on purpose.
                    if (conNombre == null && (destino != null || extra != null)) {
                        aviso = "No se encontró la carpeta de las copias (¿el USB está desconectado?). "
                                + "La copia quedó en este equipo.";
                    }
                }
                // Las automáticas se rotan en la carpeta donde quedó esta.
                if (automatica) {
                    // Rotation covers only the folder just written. If the copy fell back to the
                    // local folder, the USB folder's automatic files are left as they were.
                    rotar(escrito.getParent());
                }

                // Medido después de escribir: es el tamaño del archivo cifrado.
                long tamano = Files.size(escrito);
                // Named copies (the pre-restore one) leave the last-copy fields as they were, so
                // estado keeps showing the user's own last copy.
                if (conNombre == null) {
                    // ultimaEnRespaldo is true only for an unplanned fallback, that is, when some
                    // folder was configured but none could be used.
                    guardarEstado(e.conCopia(escrito, tamano, respaldo && (destino != null || extra != null), aviso));
                }
                log.info("Copia {} creada ({} KB{})",
                        automatica ? "automática" : "manual", tamano / 1024,
                        respaldo ? ", en la carpeta del equipo" : "");

                return escrito;
            } catch (IOException | RuntimeException ex) {
                // Business-rule messages, for example from exigirComponentes' checks or the state,
                // reach the user as they are; anything else gets a generic text and the
                // COPIA_FALLIDA code.
                String mensaje = ex instanceof ReglaNegocioException r ? r.getMessage()
                        : "No se pudo hacer la copia de seguridad.";
                log.error("Falló la copia de seguridad", ex);
                guardarEstado(e.conError(mensaje));
                if (ex instanceof ReglaNegocioException r) {
                    throw r;
                }
                throw new ReglaNegocioException(CodigoError.COPIA_FALLIDA, mensaje);
            } finally {
                // Runs on success and failure alike, so a dump of the database in the clear never
                // stays in the cache folder.
                borrar(volcado); // el volcado en claro no se conserva
            }
        }
    }

    /**
     * Escribe primero a un ".parcial" y luego lo mueve al nombre final, para no dejar una copia a
     * medias con ese nombre.
     */
    private Path escribir(Path volcado, Path destino, UUID licencia, Encabezado encabezado) throws IOException {
        // The ".parcial" name does not end with EXTENSION, so listar and rotar never see a
        // half-written file.
        Path parcial = destino.resolveSibling(destino.getFileName() + ".parcial");
        try (InputStream in = new BufferedInputStream(Files.newInputStream(volcado));
                OutputStream out = new BufferedOutputStream(Files.newOutputStream(parcial))) {
            // The JSON header bytes are passed with the licence id, and revisar reads them back
            // through CifradoCopia.encabezado.
            CifradoCopia.cifrar(in, out, licencia, json.writeValueAsBytes(encabezado));
        } catch (IOException e) {
            borrar(parcial);
            throw e;
        }
        // REPLACE_EXISTING makes a second automatic copy on the same day overwrite that day's
        // file.
        return Files.move(parcial, destino, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Deja solo las automáticas más recientes de la carpeta. Las manuales no se tocan.
     */
    private void rotar(Path carpeta) {
        // A listing error only logs, because the new copy has already been written.
        try (Stream<Path> archivos = Files.list(carpeta)) {
            // Sorting names in reverse puts the newest day first, since the day is in yyyy-MM-dd
            // form. With 9 automatic files, skip(7) leaves the 2 oldest to delete.
            List<Path> viejas = archivos.filter(CopiaLocalService::esAutomatica)
                    .sorted(Comparator.comparing((Path p) -> p.getFileName().toString()).reversed())
                    .toList();
            viejas.stream().skip(AUTOMATICAS).forEach(CopiaLocalService::borrar);
        } catch (IOException e) {
            log.warn("No se pudieron borrar las copias viejas: {}", e.getMessage());
        }
    }

    // RESTAURAR ---------------------------------------------------------------------------------

    /**
     * Reemplaza la base del equipo con una copia.
     *
     * Antes guarda una copia de lo actual y, si la restauración falla, vuelve a ella.
     */
    public CopiasDtos.RestauradaResponse restaurar(String ruta, String llaveActual) {
        // Checks run in this order before the database is touched: installation, owner and key,
        // file exists, header, pg_restore can read it.
        InstalacionLocalRepository.Instalacion inst = instalacion.obtener()
                .orElseThrow(() -> new ReglaNegocioException(CodigoError.EQUIPO_SIN_ACTIVAR,
                        "WelviTia Local todavía no está activado."));
        // Throws before any file is opened if the caller is not the owner or the key is for
        // another licence.
        FirmaLicenciaLocal.Datos lic = permisoRestaurar(inst, llaveActual);

        Path archivo = archivoCopia(ruta);
        // Also runs exigirComponentes, so a missing pg_dump stops the restore here.
        Encabezado encabezado = revisar(archivo, lic.id());
        exigirLegible(archivo, lic.id());

        // The lock covers both the safety copy and the replace, so no periodic copy can dump a
        // half-restored database.
        synchronized (candado) {
            // La copia de lo que se reemplaza va a la carpeta del equipo: si la restauración sale
            // mal, el camino de vuelta existe.
            Path seguro = crear(false, PREFIJO + Instant.now().atZone(ZONA).format(MOMENTO)
                    + "-antes-de-restaurar" + EXTENSION);
            // The safety copy is taken before the replace and goes to the local folder under a
            // "-antes-de-restaurar" name.
            try {
                reemplazarBase(archivo, lic.id());
            } catch (RuntimeException e) {
                log.error("Falló la restauración; se vuelve a lo de antes", e);
                // Puts back the state saved just above. If this second replace also throws, that
                // exception replaces e and leaves this method.
                reemplazarBase(seguro, inst.licenciaId());
                throw e;
            }
        }
        log.info("Copia restaurada ({})", encabezado.creada());
        return new CopiasDtos.RestauradaResponse(encabezado.negocio(), encabezado.creada(), true);
    }

    /**
     * Solo el dueño, con la llave de esta licencia, restaura una copia.
     *
     * Se comprueba antes de tocar cualquier archivo.
     */
    FirmaLicenciaLocal.Datos permisoRestaurar(InstalacionLocalRepository.Instalacion inst,
            String llaveActual) {
        // Holds the current user's id from TenantContext, compared below with the owner account of
        // the installed tenant.
        UUID tenantId = TenantContext.getUsuarioId();
        Tenant tenant = tenants.findById(inst.tenantId()).orElseThrow();
        // A request with no user in context (null id) is treated the same as a non-owner.
        if (tenantId == null || !tenantId.equals(tenant.getDuenoCuentaId())) {
            throw new AccesoDenegadoException(CodigoError.SOLO_EL_DUENO,
                    "Solo el dueño del negocio restaura una copia.");
        }
        // The key is validated by ActivacionLocalService and must also belong to the licence this
        // machine was activated with.
        FirmaLicenciaLocal.Datos lic = activacion.validarLlave(llaveActual);
        if (!lic.id().equals(inst.licenciaId())) {
            throw new ReglaNegocioException(CodigoError.LLAVE_OTRO_NEGOCIO, "Esta llave es de otro negocio.");
        }
        return lic;
    }

    /**
     * Restaura una copia en un equipo que todavía no está activado.
     */
    public CopiasDtos.RestauradaResponse restaurarInicial(String ruta, String llaveActual) {
        // Only for machines with no installation record; an activated machine must use restaurar,
        // which checks the owner and makes a safety copy.
        if (instalacion.obtener().isPresent()) {
            throw new ConflictoException(CodigoError.EQUIPO_YA_ACTIVADO,
                    "WelviTia Local ya está activado en este equipo. Restaura desde Ajustes.");
        }
        // No safety copy here: on a machine that is not activated there is nothing of the user's
        // to lose.
        FirmaLicenciaLocal.Datos lic = activacion.revisarParaActivar(llaveActual);
        Path archivo = archivoCopia(ruta);
        Encabezado encabezado = revisar(archivo, lic.id());
        exigirLegible(archivo, lic.id());
        // No rollback on failure: psql's single transaction leaves the database as it was before.
        synchronized (candado) {
            reemplazarBase(archivo, lic.id());
        }
        log.info("Copia restaurada al activar ({})", encabezado.creada());
        return new CopiasDtos.RestauradaResponse(encabezado.negocio(), encabezado.creada(), true);
    }

    // LIBERAR -----------------------------------------------------------------------------------

    /**
     * Borra toda la información de la base al liberar la licencia.
     */
    public void borrarTodo() {
        // Drops every object in public, Flyway's history table included, and leaves an empty
        // schema.
        synchronized (candado) {
            jdbc.execute("DROP SCHEMA public CASCADE");
            jdbc.execute("CREATE SCHEMA public");
        }
        log.info("Información de WelviTia Local borrada al liberar la licencia");
    }

    // BIBLIOTECA --------------------------------------------------------------------------------

    private Path archivoCopia(String ruta) {
        Path p;
        try {
            // Trims the path and makes it absolute and normal; paths the file system cannot parse
            // get the same "not found" message as missing files.
            p = Path.of(ruta.trim()).toAbsolutePath().normalize();
        } catch (RuntimeException e) {
            throw copiaInvalida("No se encontró el archivo de la copia.");
        }
        // Directories and unreadable files are turned away here, before any decryption.
        if (!Files.isRegularFile(p) || !Files.isReadable(p)) {
            throw copiaInvalida("No se encontró el archivo de la copia.");
        }
        return p;
    }

    /**
     * Revisa el encabezado: que sea una copia, de este negocio y no de una versión más nueva.
     * Si algo falla, la base no se tocó.
     */
    private Encabezado revisar(Path archivo, UUID licenciaLocal) {
        // Needs the Postgres programs later in the restore, so a broken install is reported before
        // reading the file.
        exigirComponentes();
        Encabezado e;
        // Reads only the readable header, not the encrypted body. A header that is not valid JSON
        // falls into the generic "not a backup" case.
        try (InputStream in = new BufferedInputStream(Files.newInputStream(archivo))) {
            e = json.readValue(CifradoCopia.encabezado(in), Encabezado.class);
        } catch (CifradoCopia.CopiaIlegibleException ex) {
            throw copiaInvalida(ex.getMessage());
        } catch (IOException | RuntimeException ex) {
            throw copiaInvalida("El archivo no es una copia de WelviTia Local.");
        }
        // Compares hashes: the header holds CifradoCopia.huella of the licence id, never the id
        // itself.
        if (!CifradoCopia.huella(licenciaLocal).equals(e.licencia())) {
            throw new ReglaNegocioException(CodigoError.COPIA_OTRO_NEGOCIO, "Esta copia es de otro negocio.");
        }
        // Older or equal migrations pass: compararVersion("9", "10") is negative, so a backup at
        // migration 9 restores on an app at 10.
        if (compararVersion(e.migracion(), migracionActual()) > 0) {
            throw new ReglaNegocioException(CodigoError.COPIA_MAS_NUEVA,
                    "Esta copia es de una versión más nueva de WelviTia Local. Actualiza la app.");
        }
        return e;
    }

    private static ReglaNegocioException copiaInvalida(String mensaje) {
        return new ReglaNegocioException(CodigoError.COPIA_INVALIDA, mensaje);
    }

    /** Descifra la copia, vacía el schema y lo repone todo con una sola orden de psql. */
    private void reemplazarBase(Path archivo, UUID licenciaLocal) {
        // All three temp files are deleted in the finally, whatever happens, because the first two
        // hold the database in the clear.
        Path dump = null;
        Path sql = null;
        Path trampa = null;
        try {
            // Decryption with the given licence id goes to a temp file, since pg_restore needs a
            // file path.
            dump = Files.createTempFile(temporal(), "restaurar-", ".dump");
            try (InputStream in = new BufferedInputStream(Files.newInputStream(archivo));
                    OutputStream out = new BufferedOutputStream(Files.newOutputStream(dump))) {
                CifradoCopia.descifrar(in, out, licenciaLocal);
            }

            sql = Files.createTempFile(temporal(), "restaurar-", ".sql");
            // pg_restore with -f turns the custom-format dump into a plain SQL script, without
            // ownership or GRANT statements, so it runs under this app's database user.
            ejecutar(List.of(programa("pg_restore"), "--no-owner", "--no-privileges",
                    "-f", sql.toString(), dump.toString()), "preparar la copia");

            trampa = Files.createTempFile(temporal(), "vaciar-", ".sql");
            // Runs in the same psql call before the dump script, so dropping the old schema is
            // part of the same transaction.
            Files.writeString(trampa, """
                    SET client_min_messages = warning;
                    DROP SCHEMA public CASCADE;
                    CREATE SCHEMA public;
                    """);

            // Connection details come from the JDBC URL; the password goes through the environment
            // in ejecutar.
            Conexion cx = conexion();
            // --single-transaction: o vuelve la base completa o no vuelve nada.
            ejecutar(List.of(programa("psql"), "-X", "-q", "-v", "ON_ERROR_STOP=1",
                    "--single-transaction", "-h", cx.host(), "-p", cx.puerto(), "-U", usuarioBase,
                    "-d", cx.base(), "-f", trampa.toString(), "-f", sql.toString()), "restaurar la copia");
        } catch (CifradoCopia.CopiaIlegibleException e) {
            throw copiaInvalida(e.getMessage());
        } catch (IOException e) {
            throw new ReglaNegocioException(CodigoError.COPIA_FALLIDA, "No se pudo leer el archivo de la copia.");
        } finally {
            borrar(dump);
            borrar(sql);
            borrar(trampa);
        }
    }

    /**
     * Descifra la copia y le pide a pg_restore que la lea; avisa si es de otra versión de
     * Postgres.
     */
    private void exigirLegible(Path archivo, UUID licenciaLocal) {
        // Only decrypts into a temp file and lists the archive; the database is not touched.
        Path dump = null;
        try {
            dump = Files.createTempFile(temporal(), "revisar-", ".dump");
            try (InputStream in = new BufferedInputStream(Files.newInputStream(archivo));
                    OutputStream out = new BufferedOutputStream(Files.newOutputStream(dump))) {
                CifradoCopia.descifrar(in, out, licenciaLocal);
            }
            // pg_restore -l only prints the archive's table of contents, which is enough to tell
            // if this pg_restore can read the format.
            ejecutar(List.of(programa("pg_restore"), "-l", dump.toString()), "leer la copia");
        } catch (CifradoCopia.CopiaIlegibleException e) {
            throw copiaInvalida(e.getMessage());
        } catch (IOException e) {
            // Needs English program messages, which ejecutar sets with LC_MESSAGES=C.
            if (deOtraVersionDePostgres(e.getMessage())) {
                throw new ReglaNegocioException(CodigoError.COPIA_INVALIDA, COPIA_DE_WINDOWS_NUEVO);
            }
            throw new ReglaNegocioException(CodigoError.COPIA_FALLIDA, "No se pudo leer el archivo de la copia.");
        } finally {
            borrar(dump);
        }
    }

    /** Mensaje para una copia que el pg_restore de este equipo no sabe leer. */
    static final String COPIA_DE_WINDOWS_NUEVO = "Esta copia se hizo en WelviTia Local para Windows 10 u 11 "
            + "y no se puede abrir en este Windows. Trae tu información con el archivo .zip de "
            + "Mi negocio → Exportar información de ese computador: aquí se carga en Mi negocio "
            + "→ Importar datos (al activar, WelviTia te lo ofrece al entrar).";

    // Matches on text: a null or empty message gives false.
    static boolean deOtraVersionDePostgres(String salida) {
        return salida != null && salida.contains("unsupported version");
    }

    private Path volcar() throws IOException {
        // The caller (crear) must delete this file; here it is only created and filled.
        Path dump = Files.createTempFile(temporal(), "copia-", ".dump");
        Conexion cx = conexion();
        // Formato propio de pg_dump, comprimido.
        ejecutar(List.of(programa("pg_dump"), "-h", cx.host(), "-p", cx.puerto(), "-U", usuarioBase,
                "-d", cx.base(), "-Fc", "-Z", "6", "-f", dump.toString()), "volcar la base");
        // Format -Fc is what both pg_restore calls above expect; -Z 6 is the compression level
        // passed to pg_dump.
        return dump;
    }

    private record Conexion(String host, String puerto, String base) {
    }

    /** Saca host, puerto y base de la URL JDBC. */
    private Conexion conexion() {
        URI uri = URI.create(urlBase.substring("jdbc:".length()));
        // Drops the leading slash of the path, so "/db" gives "db".
        String base = uri.getPath().substring(1);
        // The port is passed on as text because it goes straight into the command line.
        return new Conexion(uri.getHost(), String.valueOf(uri.getPort() < 0 ? 5432 : uri.getPort()), base);
    }

    /**
     * Corre un programa de Postgres con la clave por entorno y un tope de tiempo.
     */
    private void ejecutar(List<String> orden, String que) throws IOException {
        // Arguments are passed as a list, not a shell string, so paths with spaces reach the
        // programs unchanged.
        ProcessBuilder pb = new ProcessBuilder(orden);
        // The password goes in the child process environment as PGPASSWORD, not on the command
        // line.
        pb.environment().put("PGPASSWORD", claveBase);
        // Mensajes en inglés: deOtraVersionDePostgres los lee por su texto.
        pb.environment().put("LC_MESSAGES", "C");

        // The run is limited by TOPE_PROGRAMA; the "que" text names the step for ProcesoConTope.
        ProcesoConTope.ejecutar(pb, TOPE_PROGRAMA, que);
    }

    private String programa(String nombre) {
        // Always adds ".exe", so this only finds Windows builds of the programs.
        return pgBin.resolve(nombre + ".exe").toString();
    }

    /**
     * Sin carpeta de datos ni programas de Postgres no se hacen copias: un mensaje claro en vez
     * de un NullPointerException.
     */
    private void exigirComponentes() {
        // Only pg_dump is checked on disk; pg_restore and psql are assumed to sit in the same
        // folder.
        if (raiz == null || pgBin == null || !Files.isRegularFile(pgBin.resolve("pg_dump.exe"))) {
            throw new ReglaNegocioException(CodigoError.COPIA_FALLIDA,
                    "Esta instalación no puede hacer copias. Reinstala WelviTia Local.");
        }
    }

    /** La última migración de Flyway aplicada con éxito. */
    private String migracionActual() {
        // Takes the successful migration with the highest installed_rank; rows with a null version
        // are skipped. queryForObject throws if no row matches.
        return jdbc.queryForObject("""
                SELECT version FROM flyway_schema_history
                 WHERE success AND version IS NOT NULL
                 ORDER BY installed_rank DESC LIMIT 1
                """, String.class);
    }

    /** Comparación por números: como texto, el “10” saldría antes del “9”. */
    static int compararVersion(String a, String b) {
        // Each dot-separated part is read as a number, so "1.10" vs "1.9" compares 10 to 9 and is
        // positive.
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        // Missing parts count as zero: "2" and "2.0" compare equal.
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // Parts that are not plain numbers make Long.parseLong throw NumberFormatException.
            long p = i < x.length ? Long.parseLong(x[i]) : 0;
            long q = i < y.length ? Long.parseLong(y[i]) : 0;
            if (p != q) {
                return Long.compare(p, q);
            }
        }
        return 0;
    }

    // RUTAS Y ARCHIVOS --------------------------------------------------------------------------

    private Path carpetaRespaldo() {
        // Returns null when there is no data folder; callers use that to skip the local folder.
        return raiz == null ? null : raiz.resolve("copias");
    }

    /**
     * La copia automática más reciente entre el destino, la secundaria y la carpeta del equipo.
     */
    Optional<Path> ultimaAutomatica() {
        // Unlike estado, folders here only need to exist, not be writable, because the files are
        // only read.
        EstadoArchivo e = leerEstado();
        List<Path> carpetas = new ArrayList<>();
        if (e.destino() != null && Files.isDirectory(Path.of(e.destino()))) {
            carpetas.add(Path.of(e.destino()));
        }
        if (e.destinoSecundario() != null && Files.isDirectory(Path.of(e.destinoSecundario()))) {
            carpetas.add(Path.of(e.destinoSecundario()));
        }
        // Always included, even if the same path is also the primary or secondary, which can list
        // a file twice.
        if (carpetaRespaldo() != null) {
            carpetas.add(carpetaRespaldo());
        }
        // Picks by name first, since the name holds the day; on equal names across folders the
        // later modified time wins.
        return carpetas.stream()
                .flatMap(c -> listar(c).stream())
                .filter(CopiasDtos.ArchivoCopia::automatica)
                .max(Comparator.comparing(CopiasDtos.ArchivoCopia::nombre)
                        .thenComparing(CopiasDtos.ArchivoCopia::fecha))
                .map(a -> Path.of(a.ruta()));
    }

    // Los temporales van dentro de la carpeta de datos de la app.
    Path temporal() throws IOException {
        // Creates the cache folder on every call if it is missing; raiz must not be null here.
        return Files.createDirectories(raiz.resolve("datos").resolve("cache"));
    }

    private Path archivoEstado() {
        // Kept under the app's data folder, not the backup folder, so the state stays readable
        // even when the USB is removed.
        return raiz.resolve("datos").resolve("copias.json");
    }

    private EstadoArchivo leerEstado() {
        // No data folder or no file means a fresh empty state, not an error.
        if (raiz == null || !Files.isRegularFile(archivoEstado())) {
            return EstadoArchivo.vacio();
        }
        try {
            // Any parse failure is caught as a runtime exception, and the state starts over as
            // empty.
            return json.readValue(archivoEstado().toFile(), EstadoArchivo.class);
        } catch (RuntimeException e) {
            // Un copias.json roto no debe bloquear las copias.
            log.warn("copias.json ilegible; se empieza de cero: {}", e.getMessage());
            return EstadoArchivo.vacio();
        }
    }

    private void guardarEstado(EstadoArchivo e) {
        // Without a data folder state changes are dropped quietly, matching leerEstado's empty
        // result.
        if (raiz == null) {
            return;
        }
        try {
            Path destino = archivoEstado();
            Files.createDirectories(destino.getParent());
            // Writes to a sibling and moves it over the old file, so a crash mid-write leaves the
            // previous copias.json whole.
            Path parcial = destino.resolveSibling("copias.json.parcial");
            Files.write(parcial, json.writeValueAsBytes(e));
            // REPLACE_EXISTING is needed because the file usually already exists.
            Files.move(parcial, destino, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            // El registro no justifica tumbar una copia que ya está a salvo en su archivo.
            log.warn("No se pudo guardar copias.json: {}", ex.getMessage());
        }
    }

    /**
     * Destino: escribir un archivo de prueba, no solo consultar que exista.
     *
     * Una carpeta de solo lectura existe igual: sin probar, las copias fallarían en silencio.
     */
    private static boolean disponible(Path carpeta) {
        // A folder that is missing or is a regular file fails here, before the write test.
        if (!Files.isDirectory(carpeta)) {
            return false;
        }
        try {
            // The test file is deleted right away; any failure in create or delete counts as not
            // available.
            Path prueba = Files.createTempFile(carpeta, ".welvitia-prueba-", ".tmp");
            Files.delete(prueba);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private static boolean esAutomatica(Path p) {
        // Manual and "-antes-de-restaurar" names end in plain EXTENSION, so rotar never deletes
        // them.
        String n = p.getFileName().toString();
        return n.startsWith(PREFIJO) && n.endsWith(SUFIJO_AUTOMATICA);
    }

    // Missing folders and listing errors both give an empty list, so estado still answers when a
    // USB is removed.
    private static List<CopiasDtos.ArchivoCopia> listar(Path carpeta) {
        if (!Files.isDirectory(carpeta)) {
            return List.of();
        }
        // Keeps only names with the backup prefix and extension, and reads each file's time and
        // size.
        try (Stream<Path> archivos = Files.list(carpeta)) {
            return archivos
                    .filter(p -> p.getFileName().toString().startsWith(PREFIJO)
                            && p.getFileName().toString().endsWith(EXTENSION))
                    .map(p -> {
                        try {
                            return new CopiasDtos.ArchivoCopia(p.getFileName().toString(), p.toString(),
                                    Files.getLastModifiedTime(p).toInstant(), Files.size(p), esAutomatica(p));
                        } catch (IOException ex) {
                            return null; // archivo que se fue en el medio: no es razón para tumbar la lista
                        }
                    })
                    .filter(a -> a != null)
                    .toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    private static void borrar(Path p) {
        // Null is accepted so finally blocks can pass paths that were never created.
        if (p == null) {
            return;
        }
        try {
            // A failed delete is only logged; a file already gone is not an error.
            Files.deleteIfExists(p);
        } catch (IOException e) {
            log.warn("No se pudo borrar {}: {}", p.getFileName(), e.getMessage());
        }
    }
}
