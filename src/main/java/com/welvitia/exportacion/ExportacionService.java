/*
 * Builds a downloadable zip holding all of one business's data and hands it back as a temporary
 * file. exportar runs its steps in a fixed order: the plan check, identity confirmation, and a
 * per-business wait reserved in the in-memory map ultima. The zip is then written by armarZip
 * inside a read-only transaction. Only after that come the admin notification and the activity
 * entry, inside a separate write transaction. A failure while building releases the reserved wait
 * and deletes the partial file, and a failure while recording deletes the finished file. The
 * returned Archivo owns the temporary file, which disappears when the caller closes the stream
 * from abrir.
 */
package com.welvitia.exportacion;

import com.welvitia.actividad.AccionActividad;
import com.welvitia.actividad.RegistroActividad;
import com.welvitia.common.exception.AccesoDenegadoException;
import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.DemasiadasSolicitudesException;
import com.welvitia.common.tiempo.Fechas;
import com.welvitia.notificaciones.Notificador;
import com.welvitia.notificaciones.dto.NotificacionDtos;
import com.welvitia.security.cuenta.ConfirmacionIdentidad;
import com.welvitia.security.cuenta.Cuenta;
import com.welvitia.tenant.TenantRepository;
import com.welvitia.tenant.domain.PlanTenant;
import com.welvitia.tenant.domain.Tenant;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Exportación de todos los datos de un negocio: un zip con el LEEME, un CSV
 * por tabla y el paquete de welvitia/ para volver a importarlo. El zip se
 * arma en un archivo temporal que se borra al cerrarse su lectura.
 */
@Service
public class ExportacionService {

    private static final Logger log = LoggerFactory.getLogger(ExportacionService.class);

    /** Cuánto debe pasar entre una exportación y la siguiente del mismo negocio. */
    static final Duration ESPERA = Duration.ofMinutes(2);

    /** Tiempo máximo, en segundos, de la transacción de lectura que arma el zip. */
    static final int SEGUNDOS_LECTURA = 900;

    private final ExportacionRepository repo;
    private final TenantRepository tenants;
    private final ConfirmacionIdentidad identidad;
    private final Notificador notificador;
    private final RegistroActividad actividad;
    private final PaqueteWelvitia paquete;
    /** Transacción de solo lectura con la que se arma el zip. */
    private final TransactionTemplate lectura;
    /**
     * A transaction with default settings, used only after the zip exists, so the notification and
     * activity writes commit or fail apart from the long read.
     */
    private final TransactionTemplate escritura;

    /** Última exportación reservada por negocio, en la memoria de este proceso. */
    private final Map<UUID, Instant> ultima = new ConcurrentHashMap<>();

    /**
     * Both templates share the one transaction manager but carry different settings.
     */
    public ExportacionService(ExportacionRepository repo, TenantRepository tenants,
                              ConfirmacionIdentidad identidad, Notificador notificador,
                              RegistroActividad actividad, PaqueteWelvitia paquete,
                              PlatformTransactionManager txManager) {
        this.repo = repo;
        this.tenants = tenants;
        this.identidad = identidad;
        this.notificador = notificador;
        this.actividad = actividad;
        this.paquete = paquete;
        // Read-only with a 900-second limit: every query for one zip, CSVs and welvitia/ package
        // alike, runs inside this single transaction, and going over the limit aborts the export.
        this.lectura = new TransactionTemplate(txManager);
        this.lectura.setReadOnly(true);
        this.lectura.setTimeout(SEGUNDOS_LECTURA);
        this.escritura = new TransactionTemplate(txManager);
    }

    /** El zip escrito en un temporal: se lee una sola vez y se borra solo. */
    public record Archivo(String nombre, Path ruta) {

        /** DELETE_ON_CLOSE borra el temporal en cuanto se cierra el flujo. */
        public InputStream abrir() throws IOException {
            // Each call opens a stream that deletes the file once it is closed, so the contents
            // can be read through once; after that close the path no longer exists.
            return Files.newInputStream(ruta, StandardOpenOption.DELETE_ON_CLOSE);
        }
    }

    /**
     * @param googleIdToken el token de Google con que confirman su identidad
     * las cuentas que entran así
     */
    public Archivo exportar(UUID cuentaId, UUID tenantId, String confirmacion, String googleIdToken) {
        // An unknown tenant id fails here with NoSuchElementException, before any wait is reserved
        // or identity checked.
        Tenant tenant = tenants.findById(tenantId).orElseThrow();
        // Solo los negocios con plan licenciado pueden exportar.
        if (tenant.getPlan() != PlanTenant.LICENCIADO) {
            throw new AccesoDenegadoException(CodigoError.SOLO_CON_PLAN,
                    "Exportar la información está incluido en los planes de WelviTia; " +
                    "en la prueba gratis no está disponible.");
        }
        // Antes que el turno: quien no confirma su identidad no gasta uno.
        Cuenta cuenta = identidad.confirmar(cuentaId, confirmacion, googleIdToken);
        // Turno ANTES de cualquier lectura, y reserva en el mismo paso: si
        // dos pestañas llegaran a la vez, gana una sola.
        Instant turno = Instant.now();
        // Returns 0 when this call won the reservation and stored turno as the last export.
        // Otherwise it returns the positive number of seconds still to wait, for example 91 when
        // the previous reservation was 30 seconds ago.
        long segundos = reservarTurno(tenantId, turno);
        if (segundos > 0) {
            // The remaining seconds travel with the exception; nothing has been read or written
            // yet.
            throw new DemasiadasSolicitudesException(CodigoError.DEMASIADAS_SOLICITUDES,
                    "Ya exportaste hace un momento. Espera un par de minutos para volver a hacerlo.",
                    segundos);
        }
        Path zip;
        try {
            // The Path returned by armarZip becomes the result of execute. Any RuntimeException
            // inside rolls back the read transaction and reaches the catch below after armarZip
            // has already deleted its temporary file.
            zip = lectura.execute(estado -> armarZip(tenant, cuentaId, turno));
        } catch (RuntimeException e) {
            // La descarga no salió: el turno NO se gasta.
            ultima.remove(tenantId, turno);
            // Rethrown after the two-argument remove above, which drops the entry only while it
            // still holds this attempt's instant, so the business can retry at once.
            throw e;
        }
        try {
            // El registro llega DESPUÉS de que el archivo se armó: un zip
            // que no salió jamás escribe en la actividad del negocio.
            escritura.executeWithoutResult(estado -> registrar(tenantId, cuentaId, cuenta));
        } catch (RuntimeException e) {
            // Este archivo nunca se va a entregar: se borra de una vez.
            borrar(zip);
            // The caller gets the recording error and no Archivo, so the deleted path is never
            // handed out.
            throw e;
        }
        log.info("Exportacion del negocio {} por la cuenta {}", tenantId, cuentaId);
        // The download name joins the business slug and the current day from Fechas.hoy() between
        // the welvitia- prefix and the .zip suffix.
        String nombre = "welvitia-" + tenant.getSlug() + "-" + Fechas.hoy() + ".zip";
        // From here the caller owns the file: it is removed only when the stream from abrir is
        // closed.
        return new Archivo(nombre, zip);
    }

    /**
     * Avisa a los administradores del negocio y deja la exportación en su
     * actividad. Solo cuando hubo un zip.
     */
    private void registrar(UUID tenantId, UUID cuentaId, Cuenta cuenta) {
        String quien = cuenta.getNombre() + " " + cuenta.getApellido();
        // Sends the admins an info-toned EXPORTACION notice that points at /negocio, naming the
        // account that exported.
        notificador.aAdmins(tenantId, cuentaId, NotificacionDtos.TipoNotificacion.EXPORTACION,
                NotificacionDtos.TonoNotificacion.INFO,
                quien + " descargó toda la información del negocio.", "/negocio");
        actividad.registrarEn(tenantId, cuentaId, AccionActividad.INFORMACION_EXPORTADA, null,
                quien + " descargó toda la información del negocio "
                + "(clientes, equipo, pedidos, abonos, gastos e inventario).");
    }

    /**
     * Devuelve cuántos segundos faltan si el último intento está fresco, y 0
     * (reservando el turno) si no. Todo dentro del mismo {@code compute}: dos
     * clics a la vez no pueden pasar la misma validación.
     */
    long reservarTurno(UUID tenantId, Instant ahora) {
        // Lets the compute lambda report the wait to the caller; it stays 0 when the reservation
        // is taken.
        AtomicLong faltan = new AtomicLong();
        // ConcurrentHashMap.compute runs this function atomically for the key, so the check and
        // the write cannot interleave with another request for the same business.
        ultima.compute(tenantId, (id, anterior) -> {
            if (anterior != null && anterior.plus(ESPERA).isAfter(ahora)) {
                // Example: the previous reservation was at t and now is t+30s, so t+120s is still
                // ahead; between gives 90 seconds and the +1 makes it 91. The +1 also keeps the
                // result positive when under a second remains (0.4 s truncates to 0, plus 1 gives
                // 1), because 0 would read as success.
                faltan.set(Duration.between(ahora, anterior.plus(ESPERA)).toSeconds() + 1);
                // Keeping the previous instant means a rejected attempt does not push the wait
                // further out.
                return anterior;
            }
            // Either there is no entry, or the one stored is at least two minutes old, so this
            // attempt takes the reservation.
            return ahora;
        });
        return faltan.get();
    }

    /**
     * Arma el zip en un archivo temporal: el LEEME, un CSV por tabla y el
     * paquete de welvitia/. Si algo falla, el temporal se borra.
     */
    private Path armarZip(Tenant tenant, UUID cuentaId, Instant ahora) {
        // Starts null so that a failure inside createTempFile reaches borrar with nothing to
        // delete.
        Path archivo = null;
        try {
            archivo = Files.createTempFile("welvitia-exportacion-", ".zip");
            // UTF-8 here sets how entry names are encoded in the zip.
            try (ZipOutputStream zip = new ZipOutputStream(
                    new BufferedOutputStream(Files.newOutputStream(archivo)), StandardCharsets.UTF_8)) {
                // LEEME.txt is always the first entry, with the business name and today's date
                // filled in.
                agregar(zip, "LEEME.txt", Leeme.texto(tenant.getNombre(), Fechas.hoy()));
                // repo.tablas hands each table to this callback, and each becomes one CSV entry
                // named by tabla.archivo().
                repo.tablas(tenant.getId(), tabla -> {
                    try {
                        // An IOException from building or adding the CSV is wrapped so it can
                        // leave the lambda. The RuntimeException branch below then deletes the
                        // file.
                        agregar(zip, tabla.archivo(), ArchivoCsv.escribir(tabla));
                    } catch (IOException e) {
                        // El Consumer no declara IOException.
                        throw new UncheckedIOException(e);
                    }
                });
                // El paquete para volver a importar el negocio, antes de cerrar el zip.
                paquete.agregar(zip, tenant.getId(), cuentaId, ahora);
            }
        } catch (IOException e) {
            borrar(archivo); // el try-with-resources ya cerró el zip a medias
            // Rethrown unchecked so it passes through TransactionTemplate.execute.
            throw new UncheckedIOException(e);
        } catch (RuntimeException e) {
            // Un fallo de la lectura a mitad también deja un temporal a medias.
            borrar(archivo);
            // Covers failures from the table callback and from the package alike; they propagate
            // unchanged once the file is gone.
            throw e;
        }
        // Reached only when the zip stream closed normally, so the file is complete on disk.
        return archivo;
    }

    /**
     * Borra el temporal de una exportación que no va a llegar al navegador.
     * El fallo se anota y se sigue: no tiene por qué tapar el error real que
     * lo originó.
     */
    private static void borrar(Path archivo) {
        // Null when the temporary file was never created.
        if (archivo == null) {
            return;
        }
        try {
            // deleteIfExists makes it harmless if the path is already gone.
            Files.deleteIfExists(archivo);
        } catch (IOException e) {
            log.warn("No se pudo borrar la exportacion temporal {}", archivo, e);
        }
    }

    /**
     * Writes one complete entry from an in-memory byte array, opening and closing it so the next
     * putNextEntry starts a fresh entry.
     */
    private static void agregar(ZipOutputStream zip, String nombre, byte[] contenido)
            throws IOException {
        zip.putNextEntry(new ZipEntry(nombre));
        zip.write(contenido);
        zip.closeEntry();
    }
}
