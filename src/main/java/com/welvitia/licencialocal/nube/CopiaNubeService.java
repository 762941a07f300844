/*
 * Runs the cloud backup flow for a local licence. Every public call except ultima and
 * borrarTerminadas first runs autenticar, which verifies the signed key against the public key and
 * checks that it still matches the licence's machine code. Objects live under the key id/name, so
 * listing by the id prefix returns one licence's copies, and ordenadas sorts them newest first.
 * All store access except borrarTerminadas goes through r2, which turns missing settings or a
 * store failure into COPIA_NUBE_NO_DISPONIBLE.
 */
package com.welvitia.licencialocal.nube;

import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.RecursoNoEncontradoException;
import com.welvitia.common.exception.ReglaNegocioException;
import com.welvitia.licencialocal.ClavesLicenciaLocal;
import com.welvitia.licencialocal.FirmaLicenciaLocal;
import com.welvitia.licencialocal.LicenciaLocalRepository;
import com.welvitia.licencialocal.dto.CopiaNubeDtos;
import com.welvitia.licencialocal.dto.LicenciaLocalDtos;

import java.net.URI;
import java.security.PublicKey;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import tools.jackson.databind.ObjectMapper;

/**
 * Organiza la copia automática diaria en la nube.
 *
 * <p>Autentica con la llave firmada de la licencia, verificada contra la llave
 * pública; cada licencia tiene su propio prefijo en el almacén.
 */
@Service
public class CopiaNubeService {

    private static final Logger log = LoggerFactory.getLogger(CopiaNubeService.class);

    /** Copias que se guardan por licencia. */
    static final int COPIAS = 7;

    /** Días que se guardan las copias tras terminar el servicio. */
    static final int DIAS_TRAS_TERMINAR = 90;

    private final LicenciaLocalRepository licencias;
    private final ClavesLicenciaLocal claves;
    private final FirmaLicenciaLocal firma;
    private final AlmacenCopiasNube almacen;

    public CopiaNubeService(LicenciaLocalRepository licencias, ClavesLicenciaLocal claves,
                            ObjectMapper json, AlmacenCopiasNube almacen) {
        this.licencias = licencias;
        this.claves = claves;
        // The key reader is created here instead of being injected, and it needs only the
        // ObjectMapper.
        this.firma = new FirmaLicenciaLocal(json);
        this.almacen = almacen;
    }

    /** Autentica y dice hasta cuándo está contratada y qué copias hay. */
    public CopiaNubeDtos.EstadoNubeResponse estado(String llave) {
        LicenciaLocalDtos.LicenciaResponse l = autenticar(llave);
        return estado(l);
    }

    /** Deja firmada la URL para subir la copia del día. */
    public CopiaNubeDtos.UrlCopiaResponse subida(String llave, String nombre, long bytes) {
        LicenciaLocalDtos.LicenciaResponse l = autenticar(llave);
        // An upload needs a contract that has not expired. The message distinguishes a contract
        // that never existed from one that expired.
        if (!vigente(l)) {
            throw new ReglaNegocioException(CodigoError.COPIA_NUBE_NO_ACTIVA,
                    l.copiaHasta() == null
                            ? "La copia en la nube no está contratada."
                            : "La copia en la nube venció. Renuévala con WelviTia.");
        }
        // clave checks the name against NOMBRE again, so only dated file names under this
        // licence's prefix can be signed.
        return url(() -> almacen.urlSubida(clave(l.id(), nombre)));
    }

    /**
     * Confirma que la copia llegó y deja solo las últimas {@link #COPIAS}.
     * Devuelve el estado ya actualizado.
     */
    public CopiaNubeDtos.EstadoNubeResponse confirmar(String llave, String nombre) {
        LicenciaLocalDtos.LicenciaResponse l = autenticar(llave);
        // The key is built before the store is called, so a bad name fails with SOLICITUD_INVALIDA
        // without contacting R2.
        String clave = clave(l.id(), nombre);
        r2(() -> {
            List<AlmacenCopiasNube.Objeto> objetos = ordenadas(l.id());
            Optional<AlmacenCopiasNube.Objeto> subida =
                    objetos.stream().filter(o -> o.clave().equals(clave)).findFirst();
            if (subida.isEmpty()) {
                throw new RecursoNoEncontradoException(CodigoError.RECURSO_NO_ENCONTRADO,
                        "La copia no llegó a la nube. Se intentará de nuevo.");
            }
            // Una copia más grande de lo permitido se borra antes de hacer nada más.
            if (subida.get().bytes() > CopiaNubeDtos.MAXIMO_BYTES) {
                almacen.borrar(clave);
                throw new ReglaNegocioException(CodigoError.SOLICITUD_INVALIDA,
                        "La copia pesa demasiado.");
            }
            // Keeps the seven newest names; with nine listed copies, the two oldest are deleted.
            // The confirmed copy is deleted too if seven copies with later dates already exist.
            objetos.stream().skip(COPIAS).forEach(o -> almacen.borrar(o.clave()));
            return null;
        });
        log.info("Copia en la nube recibida para la licencia {}", l.id());
        // Lists the store again, so the response reflects the deletions.
        return estado(l);
    }

    /** Deja firmada la URL para bajar una copia concreta del listado. */
    public CopiaNubeDtos.UrlCopiaResponse descarga(String llave, String nombre) {
        LicenciaLocalDtos.LicenciaResponse l = autenticar(llave);
        String clave = clave(l.id(), nombre);
        // Solo se firma lo que de verdad está en la nube.
        boolean existe = l.copiaHasta() != null
                && r2(() -> ordenadas(l.id()).stream()).anyMatch(o -> o.clave().equals(clave));
        // existe is false without querying the store when copiaHasta is null. An expired contract
        // still allows downloading the copies that remain.
        if (!existe) {
            throw new RecursoNoEncontradoException(CodigoError.RECURSO_NO_ENCONTRADO,
                    "Esa copia ya no está en la nube.");
        }
        return url(() -> almacen.urlDescarga(clave));
    }

    /**
     * Resumen de la última copia en la nube de una licencia: fecha, tamaño y
     * cuántas hay. Lanza COPIA_NUBE_NO_DISPONIBLE si la nube no responde.
     */
    public CopiaNubeDtos.UltimaCopiaNubeResponse ultima(UUID licencia) {
        List<AlmacenCopiasNube.Objeto> objetos = r2(() -> ordenadas(licencia));
        // bytes is a Long, so the empty case can report null next to a null date and a count of
        // zero.
        return objetos.isEmpty()
                ? new CopiaNubeDtos.UltimaCopiaNubeResponse(null, null, 0)
                : new CopiaNubeDtos.UltimaCopiaNubeResponse(
                objetos.getFirst().fecha(), objetos.getFirst().bytes(), objetos.size());
    }

    /**
     * Borra las copias de los servicios terminados hace más de
     * {@link #DIAS_TRAS_TERMINAR} días. Devuelve cuántas borró.
     */
    public int borrarTerminadas(Instant ahora) {
        // Unlike the other methods, missing settings here return zero instead of failing. The loop
        // calls almacen directly, so a store failure propagates as IllegalStateException after any
        // deletions already made.
        if (!almacen.configurado()) {
            // Sin nube no hay nada que borrar.
            return 0;
        }
        int borradas = 0;
        // Licences whose backup ended before ahora minus 90 days; for example, ahora on day 100
        // gives a cutoff of day 10.
        for (UUID id : licencias.copiaTerminadaAntes(
                ahora.minus(DIAS_TRAS_TERMINAR, ChronoUnit.DAYS))) {
            // Every object under the licence's prefix is deleted, whatever its name.
            for (AlmacenCopiasNube.Objeto o : almacen.listar(id + "/")) {
                almacen.borrar(o.clave());
                borradas++;
            }
        }
        if (borradas > 0) {
            log.info("Copias en la nube borradas por servicio terminado: {}", borradas);
        }
        return borradas;
    }

    /**
     * The order matters. The signature is checked before the database is read, and the machine
     * code is compared last, so a key for a licence that moved to another computer gets
     * LLAVE_REEMPLAZADA instead of LLAVE_INVALIDA.
     */
    private LicenciaLocalDtos.LicenciaResponse autenticar(String llave) {
        PublicKey publica = claves.publica()
                .orElseThrow(() -> new ReglaNegocioException(CodigoError.COPIA_NUBE_NO_DISPONIBLE,
                        "La copia en la nube no está disponible."));
        FirmaLicenciaLocal.Datos datos;
        try {
            // Only IllegalArgumentException is translated here, and surrounding whitespace is
            // removed first.
            datos = firma.leer(llave.trim(), publica);
        } catch (IllegalArgumentException e) {
            throw new ReglaNegocioException(CodigoError.LLAVE_INVALIDA, "La llave de licencia no es válida.");
        }
        // Una llave de revisión no abre la copia en la nube.
        if (datos.esRevision()) {
            throw new ReglaNegocioException(CodigoError.LICENCIA_DE_REVISION,
                    "Una llave de revisión no lleva copia en la nube.");
        }
        // A correctly signed key whose licence is not found gets the same error as a bad
        // signature.
        LicenciaLocalDtos.LicenciaResponse l = licencias.obtener(datos.id(), false)
                .orElseThrow(() -> new ReglaNegocioException(CodigoError.LLAVE_INVALIDA, "La llave de licencia no es válida."));
        // The key's machine code must equal the code stored now, so once the stored code changes,
        // older keys are refused.
        if (!datos.codigoEquipo().equals(l.codigoEquipo())) {
            throw new ReglaNegocioException(CodigoError.LLAVE_REEMPLAZADA,
                    "Esta licencia ahora es de otro computador: solo ese usa la copia en la nube.");
        }
        return l;
    }

    private CopiaNubeDtos.EstadoNubeResponse estado(LicenciaLocalDtos.LicenciaResponse l) {
        // Never-contracted licences skip the store. Otherwise each key is cut after its first '/',
        // which turns id/WelviTia-copia-… into the bare name the client sends back.
        List<CopiaNubeDtos.CopiaNube> copias = l.copiaHasta() == null ? List.of()
                : r2(() -> ordenadas(l.id())).stream()
                .map(o -> new CopiaNubeDtos.CopiaNube(
                        o.clave().substring(o.clave().indexOf('/') + 1), o.fecha(), o.bytes()))
                .toList();
        return new CopiaNubeDtos.EstadoNubeResponse(l.copiaHasta(), vigente(l), copias);
    }

    /** Contratada y sin vencer. */
    private static boolean vigente(LicenciaLocalDtos.LicenciaResponse l) {
        // A contract that ends exactly now already counts as expired, because isAfter is strict.
        return l.copiaHasta() != null && l.copiaHasta().isAfter(Instant.now());
    }

    /** Más reciente primero: el nombre lleva la fecha. */
    private List<AlmacenCopiasNube.Objeto> ordenadas(UUID licencia) {
        // The keys share the prefix and differ only in the four-two-two digit date of NOMBRE, so
        // reversed string order puts the newest first.
        return almacen.listar(licencia + "/").stream()
                .sorted(Comparator.comparing(AlmacenCopiasNube.Objeto::clave).reversed())
                .toList();
    }

    /** Clave del objeto: id de la licencia como prefijo y el nombre validado. */
    private static String clave(UUID licencia, String nombre) {
        // A name that matches NOMBRE contains no '/', so the key always sits exactly one level
        // under the licence prefix.
        if (nombre == null || !nombre.matches(CopiaNubeDtos.NOMBRE)) {
            throw new ReglaNegocioException(CodigoError.SOLICITUD_INVALIDA, "Nombre de copia no válido.");
        }
        return licencia + "/" + nombre;
    }

    private CopiaNubeDtos.UrlCopiaResponse url(Supplier<URI> url) {
        URI u = r2(url);
        // vence is computed here from the same one-hour VIGENCIA the store uses when signing.
        return new CopiaNubeDtos.UrlCopiaResponse(u.toString(), Instant.now().plus(AlmacenR2.VIGENCIA));
    }

    /**
     * Ejecuta una acción contra R2. Si no está configurado o falla, lanza
     * COPIA_NUBE_NO_DISPONIBLE.
     */
    private <T> T r2(Supplier<T> accion) {
        if (!almacen.configurado()) {
            throw noDisponible();
        }
        try {
            return accion.get();
        } catch (IllegalStateException | DateTimeParseException e) {
            log.warn("R2: {}", e.getMessage());
            throw noDisponible();
        }
    }

    private static ReglaNegocioException noDisponible() {
        return new ReglaNegocioException(CodigoError.COPIA_NUBE_NO_DISPONIBLE,
                "La copia en la nube no está disponible en este momento. Intenta más tarde.");
    }
}
