/*
 * Keeps the local edition's automatic backups mirrored to a cloud service and remembers the
 * cloud's last answer on disk, so the Copias screen works offline. sincronizar is the only upload
 * path and is shared by the scheduled run, the shutdown hook and the panel button, all serialized
 * by one reentrant lock. Each sync asks the cloud for its state, saves it through guardar, and
 * uploads only when the latest local copy beats what the cloud lists. Cloud failures travel as
 * ErrorNube; comoRegla turns them into ReglaNegocioException for callers that face the user.
 * Restores download to a temp file, hand its path on, then delete it.
 */
package com.welvitia.local.copias;

import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.ReglaNegocioException;
import com.welvitia.licencialocal.FirmaLicenciaLocal;
import com.welvitia.licencialocal.dto.CopiaNubeDtos;
import com.welvitia.local.ActivacionLocalService;
import com.welvitia.local.InstalacionLocalRepository;
import com.welvitia.local.dto.CopiasDtos;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aot.hint.annotation.RegisterReflectionForBinding;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * Sube a la nube las copias automáticas del local y guarda en disco lo último
 * que la nube respondió, para que la pantalla de Copias lo muestre sin red.
 * Solo existe en la edición local ({@code welvitia.edicion=LOCAL}).
 */
@Service
@ConditionalOnProperty(name = "welvitia.edicion", havingValue = "LOCAL")
@RegisterReflectionForBinding({
        CopiaNubeLocal.EstadoGuardado.class,
        CopiaNubeDtos.LlaveRequest.class,
        CopiaNubeDtos.SubidaRequest.class,
        CopiaNubeDtos.CopiaRequest.class,
        CopiaNubeDtos.EstadoNubeResponse.class,
        CopiaNubeDtos.CopiaNube.class,
        CopiaNubeDtos.UrlCopiaResponse.class
})
public class CopiaNubeLocal {

    private static final Logger log = LoggerFactory.getLogger(CopiaNubeLocal.class);

    /** Cada cuánto se revisa, en minutos. */
    static final int MINUTOS = 30;

    /** Con cuántos días o menos de cubierta la pantalla avisa. */
    static final int DIAS_AVISO_VENCIMIENTO = 15;

    // En Bogotá para calcular los días como el cliente los ve, no como salen en
    // UTC.
    private static final ZoneId ZONA = ZoneId.of("America/Bogota");

    // Topes para las llamadas a la API, para subir o bajar un archivo y para
    // la subida al cerrar el local.
    private static final Duration ESPERA_API = java.time.Duration.ofSeconds(20);
    private static final Duration ESPERA_ARCHIVO = java.time.Duration.ofMinutes(30);
    static final Duration ESPERA_AL_CERRAR = java.time.Duration.ofMinutes(2);

    // Cuánto espera el cierre a que se libere el candado.
    static final Duration ESPERA_TURNO_AL_CERRAR = java.time.Duration.ofSeconds(10);

    private static final String SIN_CONEXION =
            "No hay conexión con WelviTia. Se subirá cuando haya internet.";

    private final CopiaLocalService copias;
    private final InstalacionLocalRepository instalacion;
    private final ActivacionLocalService activacion;
    private final ObjectMapper json;
    // Siempre termina en "/", para que resolve agregue la ruta de la API.
    private final URI api;
    // Nulo si no se configuró la raíz de datos: entonces no se toca disco.
    private final Path raiz;

    /** Lo que sobrevive a reiniciar, guardado en copias-nube.json. */
    record EstadoGuardado(
            Instant copiaHasta,
            Instant consultada,
            List<CopiaNubeDtos.CopiaNube> copias,
            Instant errorFecha,
            String errorMensaje) {

        static EstadoGuardado vacio() {
            return new EstadoGuardado(null, null, List.of(), null, null);
        }

        EstadoGuardado conConsulta(CopiaNubeDtos.EstadoNubeResponse respuesta) {
            // Una consulta que sí llegó también borra el error anterior.
            return new EstadoGuardado(respuesta.copiaHasta(), Instant.now(), respuesta.copias(), null, null);
        }

        EstadoGuardado conError(String mensaje) {
            return new EstadoGuardado(copiaHasta, consultada, copias, Instant.now(), mensaje);
        }
    }

    /** Un fallo del otro lado, con el código si la nube lo mandó. */
    static final class ErrorNube extends RuntimeException {
        /**
         * Error code sent by the cloud, or null; comoRegla maps it onto a CodigoError.
         */
        private final String codigo;

        ErrorNube(String codigo, String mensaje) {
            super(mensaje);
            this.codigo = codigo;
        }
    }

    // Only the connect timeout is set here; each request sets its own total timeout (ESPERA_API,
    // the upload wait or ESPERA_ARCHIVO).
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(java.time.Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    // Una sola sincronización a la vez: la periódica, la del cierre y la del
    // botón comparten este candado.
    private final ReentrantLock candado = new ReentrantLock();

    // Used for downloads, where the user retries by hand; the upload message instead promises a
    // later automatic retry.
    private static final String SIN_CONEXION_BAJAR =
            "No hay conexión con WelviTia. Revisa el internet e intenta de nuevo.";

    public CopiaNubeLocal(
            CopiaLocalService copias,
            InstalacionLocalRepository instalacion,
            ActivacionLocalService activacion,
            ObjectMapper json,
            @Value("${welvitia.local.nube-url:https://api.nube.example}") String api,
            @Value("${welvitia.local.datos:}") String raiz) {
        this.copias = copias;
        this.instalacion = instalacion;
        this.activacion = activacion;
        this.json = json;
        // A base such as ".../base" becomes ".../base/", so resolving "api/v1/copias-nube/estado"
        // appends to "base" instead of replacing it.
        this.api = URI.create(api.endsWith("/") ? api : api + "/");
        // A blank value disables both the saved state and sincronizar, which returns at once when
        // raiz is null.
        this.raiz = raiz.isBlank() ? null : Path.of(raiz);
    }

    /**
     * Lo que lee la pantalla de Copias, armado desde el estado guardado. Los
     * días se cuentan en hora de Colombia con el reloj del equipo. Sin
     * instalación o con una llave de revisión devuelve null.
     */
    public CopiasDtos.NubeResponse estado() {
        Optional<InstalacionLocalRepository.Instalacion> inst = instalacion.obtener();
        // Null tells the screen there is no cloud section to show.
        if (inst.isEmpty() || inst.get().esRevision()) return null;
        EstadoGuardado e = leer();
        Instant ahora = Instant.now();
        // Strictly after now: a cover ending exactly now already counts as expired.
        boolean vigente = e.copiaHasta() != null && e.copiaHasta().isAfter(ahora);
        // Counts calendar dates in ZONA, not 24-hour blocks: a cover ending ten dates after today
        // gives 10, which is at most DIAS_AVISO_VENCIMIENTO, so the warning flag is true.
        Integer dias = vigente
                ? (int) ChronoUnit.DAYS.between(
                LocalDate.now(ZONA),
                e.copiaHasta().atZone(ZONA).toLocalDate())
                : null;
        // Values in order: whether any cover date is known, that date, whether it is current,
        // remaining days, the warning flag, when the cloud last answered, whether a local copy is
        // still pending, the last error, and the cloud's copy list.
        return new CopiasDtos.NubeResponse(
                e.copiaHasta() != null,
                e.copiaHasta(),
                vigente,
                dias,
                dias != null && dias <= DIAS_AVISO_VENCIMIENTO,
                e.consultada(),
                vigente && pendiente(e.copias()),
                e.errorMensaje() == null
                        ? null
                        : new CopiasDtos.ErrorCopia(e.errorFecha(), e.errorMensaje()),
                e.copias() == null ? List.of() : e.copias());
    }

    /**
     * Corre cada 30 minutos en su hilo. Una falla no se propaga: solo va al
     * log de depuración.
     */
    @Scheduled(initialDelayString = "PT2M", fixedDelayString = "PT30M")
    public void periodica() {
        // fixedDelay counts from the end of the previous run, so a long upload pushes the next run
        // back instead of overlapping it.
        try {
            sincronizar(ESPERA_ARCHIVO);
        } catch (RuntimeException e) {
            // Only runtime exceptions are swallowed; the ErrorNube message is already stored for
            // the screen by sincronizar.
            log.debug("Copia en la nube pendiente: {}", e.getMessage());
        }
    }

    /**
     * Al cerrar el local: espera un rato por el candado y sincroniza con un
     * tope corto. Si no alcanza el turno o algo falla, queda para la próxima vez.
     */
    public void alCerrar() {
        try {
            // Waits at most ten seconds; holding the lock here means sincronizar's own lock() just
            // raises the hold count.
            if (!candado.tryLock(ESPERA_TURNO_AL_CERRAR.toMillis(), TimeUnit.MILLISECONDS)) {
                log.info("La copia en la nube queda para la próxima vez: hay una subida en curso");
                return;
            }
            try {
                sincronizar(ESPERA_AL_CERRAR);
            } finally {
                // Releases the outer hold; sincronizar has already released its own.
                candado.unlock();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the shutdown code sees the interruption.
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            log.info("La copia en la nube queda para la próxima vez: {}", e.getMessage());
        }
    }

    /**
     * Lo de "subir ahora" del panel. A diferencia de la periódica, el error
     * llega a quien lo pidió como regla de negocio.
     */
    public void sincronizarAhora() {
        // Only ErrorNube is converted; any other runtime exception reaches the caller unchanged.
        comoRegla(() -> {
            sincronizar(ESPERA_ARCHIVO);
            return null;
        });
    }

    /**
     * Consulta la nube y sube la última copia automática si es más nueva que
     * las de allá. Un ErrorNube se guarda donde la pantalla lo lee y se vuelve
     * a lanzar.
     */
    void sincronizar(Duration esperaArchivo) {
        Optional<InstalacionLocalRepository.Instalacion> inst = instalacion.obtener();
        // These cases return quietly without asking the cloud or recording an error.
        if (raiz == null || inst.isEmpty() || inst.get().esRevision()) return;
        String llave = inst.get().llave();

        // Toma el turno; si el cierre ya lo tiene, el candado es reentrante.
        candado.lock();
        try {
            CopiaNubeDtos.EstadoNubeResponse estado =
                    pedir("estado", new CopiaNubeDtos.LlaveRequest(llave), CopiaNubeDtos.EstadoNubeResponse.class);
            // Se guarda antes de subir, por si la subida falla.
            guardar(leer().conConsulta(estado));
            // An expired cover stops here, after its state was recorded.
            if (!estado.vigente()) return;

            Optional<Path> local = copias.ultimaAutomatica();
            // No automatic copy, or one the cloud already has: nothing to upload.
            if (local.isEmpty() || !esMasNueva(local.get(), estado.copias())) return;
            subir(llave, local.get(), esperaArchivo);
        } catch (ErrorNube e) {
            // conError keeps the last good cover date and list and only adds the failure;
            // exceptions other than ErrorNube are not recorded.
            guardar(leer().conError(e.getMessage()));
            throw e;
        } finally {
            // Paired with the lock() above, not with any hold taken by alCerrar.
            candado.unlock();
        }
    }

    /**
     * Pide la URL de subida con el tamaño, sube por PUT una copia temporal del
     * archivo y confirma. El temporal evita que el archivo cambie o desaparezca
     * mientras sube.
     */
    private void subir(String llave, Path archivo, Duration espera) {
        // The local file name is the name the cloud stores, sends in the confirmation and that
        // esMasNueva later compares.
        String nombre = archivo.getFileName().toString();
        Path copia = null;
        try {
            // The copy is made first, so the declared size and the PUT body come from the same
            // bytes.
            copia = Files.createTempFile(this.copias.temporal(), "subir-", ".welvitia");
            Files.copy(archivo, copia, StandardCopyOption.REPLACE_EXISTING);
            CopiaNubeDtos.UrlCopiaResponse url = pedir("subida",
                    new CopiaNubeDtos.SubidaRequest(llave, nombre, Files.size(copia)),
                    CopiaNubeDtos.UrlCopiaResponse.class);
            HttpResponse<Void> r = http.send(
                    HttpRequest.newBuilder(URI.create(url.url()))
                            .timeout(espera)
                            .PUT(HttpRequest.BodyPublishers.ofFile(copia))
                            .build(),
                    HttpResponse.BodyHandlers.discarding());
            // Integer division keeps only the status class: 204 gives 2 and passes, 403 gives 4
            // and fails.
            if (r.statusCode() / 100 != 2) {
                // El almacenamiento rechazó la subida.
                throw new ErrorNube(null,
                        "La nube no aceptó la copia (" + r.statusCode() + ").");
            }
            // The confirmation answers with the cloud's new state, so saving it lists the new copy
            // and clears the pending flag without another query.
            CopiaNubeDtos.EstadoNubeResponse estado = pedir("confirmacion",
                    new CopiaNubeDtos.CopiaRequest(llave, nombre), CopiaNubeDtos.EstadoNubeResponse.class);
            guardar(leer().conConsulta(estado));
            // Integer kilobytes: 1,536,000 bytes logs as 1500.
            log.info("Copia subida a la nube ({} KB)", Files.size(copia) / 1024);
        } catch (IOException e) {
            // Failures in creating or copying the temp file are also reported as a lost
            // connection.
            throw new ErrorNube(null, SIN_CONEXION);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ErrorNube(null, SIN_CONEXION);
        } finally {
            // Runs on success and failure; copia is still null if the temp file was never created,
            // which borrar accepts.
            borrar(copia);
        }
    }

    // Decides whether a local file should go up, comparing it with the cloud list by name and
    // date.
    private static boolean esMasNueva(Path archivo, List<CopiaNubeDtos.CopiaNube> enNube) {
        String nombre = archivo.getFileName().toString();
        final Instant modificada;
        try {
            modificada = Files.getLastModifiedTime(archivo).toInstant();
        } catch (IOException e) {
            // An unreadable date counts as not newer, so nothing is uploaded.
            return false;
        }
        Optional<CopiaNubeDtos.CopiaNube> igual = (enNube == null ? List.<CopiaNubeDtos.CopiaNube>of() : enNube).stream()
                .filter(c -> c.nombre().equals(nombre)).findFirst();
        // Same name: it goes up again only if modified after the date the cloud records.
        if (igual.isPresent()) return modificada.isAfter(igual.get().fecha());
        // Si no está en la nube, es más nueva cuando su nombre ordena después
        // de todas las de allá.
        return enNube == null || enNube.stream()
                .allMatch(c -> nombre.compareTo(c.nombre()) > 0);
    }

    /** Si hay una copia local que la nube no tenga. Pura lectura: sin red ni estado. */
    private boolean pendiente(List<CopiaNubeDtos.CopiaNube> enNube) {
        // With no automatic copy there is nothing pending.
        return copias.ultimaAutomatica()
                .map(p -> esMasNueva(p, enNube))
                .orElse(false);
    }

    /** Baja la copia de la nube y la restaura; el temporal se borra al final. */
    public CopiasDtos.RestauradaResponse restaurar(String nombre, String llave) {
        // A restore needs an activated installation, since the cloud key comes from it.
        InstalacionLocalRepository.Instalacion inst = instalacion.obtener().orElseThrow(() ->
                new ReglaNegocioException(CodigoError.EQUIPO_SIN_ACTIVAR, "WelviTia Local todavía no está activado."));
        // Runs before any download, so a refusal costs no transfer.
        copias.permisoRestaurar(inst, llave);
        // The cloud is asked with the installation's key; the llave argument only goes on to the
        // local permission and restore calls.
        Path archivo = bajar(inst.llave(), nombre);
        try {
            return copias.restaurar(archivo.toString(), llave);
        } finally {
            // The downloaded file is removed whether the restore succeeds or throws.
            borrar(archivo);
        }
    }

    /** Consulta la nube con una llave antes de activar el equipo. */
    public CopiaNubeDtos.EstadoNubeResponse inicial(String llave) {
        // Checks the key without activating; a rejected key throws before any network call.
        FirmaLicenciaLocal.Datos datos = activacion.revisarParaActivar(llave);
        if (datos.esRevision()) {
            throw new ReglaNegocioException(
                    CodigoError.LICENCIA_DE_REVISION,
                    "Una llave de revisión no lleva copia en la nube.");
        }
        // Trimmed so surrounding spaces from pasting do not reach the cloud.
        return comoRegla(() -> pedir("estado", new CopiaNubeDtos.LlaveRequest(llave.trim()),
                CopiaNubeDtos.EstadoNubeResponse.class));
    }

    /** Restaura desde la nube antes de activar, después de revisar la llave. */
    public CopiasDtos.RestauradaResponse restaurarInicial(String nombre, String llave) {
        // The returned data is not used; the call is there for its checks before the download.
        activacion.revisarParaActivar(llave);
        // The cloud gets the trimmed key while restaurarInicial receives the key as typed.
        Path archivo = bajar(llave.trim(), nombre);
        try {
            return copias.restaurarInicial(archivo.toString(), llave);
        } finally {
            borrar(archivo);
        }
    }

    private Path bajar(String llave, String nombre) {
        return comoRegla(() -> {
            CopiaNubeDtos.UrlCopiaResponse url = pedir("descarga",
                    new CopiaNubeDtos.CopiaRequest(llave, nombre), CopiaNubeDtos.UrlCopiaResponse.class);
            // Va a un temporal y no a memoria, porque una copia puede pesar mucho.
            Path destino = null;
            try {
                // Created in the same temp folder subir uses.
                destino = Files.createTempFile(this.copias.temporal(), "nube-", ".welvitia");
                HttpResponse<Path> r = http.send(
                        HttpRequest.newBuilder(URI.create(url.url()))
                                .timeout(ESPERA_ARCHIVO)
                                .GET()
                                .build(),
                        HttpResponse.BodyHandlers.ofFile(destino));
                // A body may already be on disk; the RuntimeException branch below deletes it.
                if (r.statusCode() / 100 != 2) {
                    throw new ErrorNube(null, "No se pudo bajar la copia de la nube.");
                }
                // From here the caller owns the file and must delete it.
                return destino;
            } catch (IOException e) {
                // destino is null when createTempFile failed; borrar accepts that.
                borrar(destino);
                throw new ErrorNube(null, SIN_CONEXION_BAJAR);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                borrar(destino);
                throw new ErrorNube(null, SIN_CONEXION_BAJAR);
            } catch (RuntimeException e) {
                // Covers the status error thrown above, so no partial file is left behind.
                borrar(destino);
                throw e;
            }
        });
    }

    /**
     * Convierte un ErrorNube en una regla de negocio. Si la nube mandó un
     * código conocido, es ese el que viaja; si no, queda el genérico.
     */
    private static <T> T comoRegla(Supplier<T> accion) {
        try {
            return accion.get();
        } catch (ErrorNube e) {
            var codigo = CodigoError.COPIA_NUBE_NO_DISPONIBLE;
            if (e.codigo != null) {
                try {
                    // valueOf needs the exact constant name; any other text falls back to the
                    // generic code.
                    codigo = CodigoError.valueOf(e.codigo);
                } catch (IllegalArgumentException ignorado) {
                    // Código desconocido: se queda el genérico.
                }
            }
            throw new ReglaNegocioException(codigo, e.getMessage());
        }
    }

    /** Habla en JSON y entiende el "code" y el "detail" de los errores. */
    private <T> T pedir(String ruta, Object cuerpo, Class<T> tipo) {
        try {
            // Every cloud call is a JSON POST under api/v1/copias-nube/ plus the route.
            HttpResponse<String> r = http.send(
                    HttpRequest.newBuilder(api.resolve("api/v1/copias-nube/" + ruta))
                            .timeout(ESPERA_API)
                            .header("Content-Type", "application/json")
                            .header("Accept", "application/json")
                            .POST(HttpRequest.BodyPublishers.ofByteArray(json.writeValueAsBytes(cuerpo)))
                            .build(),
                    HttpResponse.BodyHandlers.ofString());
            // The same status-class test as uploads: anything outside 200 to 299 is a failure.
            if (r.statusCode() / 100 != 2) {
                String codigo = null;
                String mensaje = "La copia en la nube no está disponible en este momento.";
                try {
                    JsonNode error = json.readTree(r.body());
                    // hasNonNull skips missing or null fields, so a partial error body keeps the
                    // defaults for the rest.
                    if (error.hasNonNull("code")) codigo = error.get("code").asString();
                    if (error.hasNonNull("detail")) mensaje = error.get("detail").asString();
                } catch (RuntimeException ignorado) {
                    // No vino JSON: se queda el mensaje genérico.
                }
                // This ErrorNube is not caught by the IOException branch below, so the cloud's
                // code and text survive.
                throw new ErrorNube(codigo, mensaje);
            }
            // Only success bodies are read into the expected type.
            return json.readValue(r.body(), tipo);
        } catch (IOException e) {
            throw new ErrorNube(null, SIN_CONEXION);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ErrorNube(null, SIN_CONEXION);
        }
    }

    private Path archivoEstado() {
        // Only called when raiz is set; leer and guardar check that first.
        return raiz.resolve("datos").resolve("copias-nube.json");
    }

    /** Si el archivo viene dañado, se advierte y se empieza de cero. */
    private EstadoGuardado leer() {
        // A missing file, as on first run, reads as an empty state without a warning.
        if (raiz == null || !Files.isRegularFile(archivoEstado())) return EstadoGuardado.vacio();
        try {
            // An unreadable or malformed file surfaces as a runtime exception and is caught below.
            return json.readValue(archivoEstado().toFile(), EstadoGuardado.class);
        } catch (RuntimeException e) {
            log.warn("copias-nube.json ilegible; se empieza de cero: {}", e.getMessage());
            return EstadoGuardado.vacio();
        }
    }

    private void guardar(EstadoGuardado estado) {
        // Without a data root nothing is written and callers continue normally.
        if (raiz == null) return;
        try {
            Path destino = archivoEstado();
            Files.createDirectories(destino.getParent());
            // Parcial + move, para que no quede un json a la mitad.
            Path parcial = destino.resolveSibling("copias-nube.json.parcial");
            // A leftover partial file from an earlier failed write is simply overwritten.
            Files.write(parcial, json.writeValueAsBytes(estado));
            Files.move(parcial, destino, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Que no se guarde el estado no cambia lo que pasó con la copia.
            log.warn("No se pudo guardar copias-nube.json: {}", e.getMessage());
        }
    }

    // Shared by temp uploads, downloads and restores; a failed delete is only logged and the file
    // stays.
    private static void borrar(Path p) {
        if (p == null) return;
        try {
            Files.deleteIfExists(p);
        } catch (IOException e) {
            log.warn("No se pudo borrar {}: {}", p.getFileName(), e.getMessage());
        }
    }
}
