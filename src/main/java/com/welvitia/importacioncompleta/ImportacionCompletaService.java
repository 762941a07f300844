/*
 * Imports a whole business from an exported package, either as a dry-run preview or as a real
 * write. Both paths check the tenant's plan, take the per-tenant turn in enCurso, open the package
 * and run an Importador inside a transaction: the read-only template for the preview, the writing
 * one for the import. The import parses the typed emails and confirms identity before taking the
 * turn, so bad input never holds it. Inside the write transaction guardar locks the tenant,
 * repeats the empty-business and already-imported checks, records the import, runs the Importador,
 * sends invitations, stores a JSON summary, then logs activity, notifies admins and requests a
 * full copy.
 */
package com.welvitia.importacioncompleta;

import com.welvitia.actividad.AccionActividad;
import com.welvitia.actividad.RegistroActividad;
import com.welvitia.common.edicion.Edicion;
import com.welvitia.common.exception.AccesoDenegadoException;
import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.ConflictoException;
import com.welvitia.common.exception.DemasiadasSolicitudesException;
import com.welvitia.common.exception.SolicitudInvalidaException;
import com.welvitia.common.tiempo.Fechas;
import com.welvitia.empleados.EmpleadoService;
import com.welvitia.importacioncompleta.dto.ImportacionCompletaDtos;
import com.welvitia.notificaciones.Notificador;
import com.welvitia.notificaciones.dto.NotificacionDtos;
import com.welvitia.security.cuenta.ConfirmacionIdentidad;
import com.welvitia.security.cuenta.Cuenta;
import com.welvitia.tenant.TenantRepository;
import com.welvitia.tenant.domain.PlanTenant;
import com.welvitia.tenant.domain.Tenant;

import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * Importar toda la información de un negocio desde un paquete exportado.
 *
 * <p>Tres modos (los decide la persona, nunca el archivo): VACIO entra
 * solo a un negocio sin datos; REEMPLAZAR y COMBINAR entran aunque el
 * negocio ya tenga datos.</p>
 *
 * <p>La vista previa lee el archivo en una transacción de solo lectura;
 * la importación confirma la identidad y escribe todo en una sola
 * transacción. Nunca corren dos importaciones a la vez en un negocio.</p>
 */
@Service
public class ImportacionCompletaService {

    private static final Logger log = LoggerFactory.getLogger(ImportacionCompletaService.class);

    /**
     * Size limit of 200 MiB, that is 200 × 1024 × 1024 = 209,715,200 bytes; the long literal keeps
     * the whole product in long arithmetic.
     */
    public static final long TAMANO_MAXIMO = 200L * 1024 * 1024;

    /** Segundos máximos de cada transacción de lectura o escritura. */
    static final int SEGUNDOS_MAXIMOS = 900;

    /**
     * Day-first pattern (two-digit day, two-digit month, four-digit year, slash separated) used by
     * dia for the dates shown in messages.
     */
    private static final DateTimeFormatter DIA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private final ImportacionCompletaRepository repo;
    private final TenantRepository tenants;
    private final ConfirmacionIdentidad identidad;
    private final Notificador notificador;
    private final RegistroActividad actividad;
    private final ObjectMapper json;
    private final EmpleadoService empleados;
    private final org.springframework.security.crypto.password.PasswordEncoder encoder;
    private final Edicion edicion;
    /**
     * Both templates share one transaction manager and the 900-second timeout; only lectura is
     * marked read-only.
     */
    private final TransactionTemplate escritura;
    private final TransactionTemplate lectura;

    /** Un solo turno por negocio: jamás dos importaciones en paralelo. */
    private final Set<UUID> enCurso = ConcurrentHashMap.newKeySet();

    /**
     * The two transaction templates are built here from the injected manager rather than injected
     * themselves, so their timeout and read-only flag are fixed once for the service's life.
     */
    public ImportacionCompletaService(ImportacionCompletaRepository repo, TenantRepository tenants,
                                       ConfirmacionIdentidad identidad, Notificador notificador,
                                       RegistroActividad actividad, ObjectMapper json,
                                       EmpleadoService empleados,
                                       org.springframework.security.crypto.password.PasswordEncoder encoder,
                                       Edicion edicion,
                                       org.springframework.transaction.PlatformTransactionManager transacciones) {
        this.empleados = empleados;
        this.encoder = encoder;
        this.edicion = edicion;
        this.repo = repo;
        this.tenants = tenants;
        this.identidad = identidad;
        this.notificador = notificador;
        this.actividad = actividad;
        this.json = json;
        this.escritura = new TransactionTemplate(transacciones);
        this.escritura.setTimeout(SEGUNDOS_MAXIMOS);
        this.lectura = new TransactionTemplate(transacciones);
        this.lectura.setTimeout(SEGUNDOS_MAXIMOS);
        this.lectura.setReadOnly(true);
    }

    // --- Vista previa: leer, contar y decir. Cero escritura ---

    public ImportacionCompletaDtos.VistaPreviaCompletaResponse vistaPrevia(
            UUID cuentaId, UUID tenantId, Path archivo, ImportacionCompletaDtos.ModoImportacion modo) {
        // The plan is checked before taking the turn, so a tenant without the plan is refused
        // without opening the file or blocking a concurrent attempt.
        conPlan(tenantId);
        return enTurno(tenantId, () -> {
            // The transaction runs inside the try-with-resources, so the package stays open for
            // the whole read and is closed whether the transaction returns or throws.
            try (PaqueteLeido paquete = abrir(archivo)) {
                return lectura.execute(estado -> {
                    PaqueteLeido.Manifiesto m = paquete.manifiesto();
                    // A refusal reason exists only in VACIO mode with existing data; for
                    // REEMPLAZAR and COMBINAR it is always null, which the response reports as
                    // allowed, and the counts are computed either way.
                    String motivo = modo == ImportacionCompletaDtos.ModoImportacion.VACIO
                            && repo.tieneDatos(tenantId) ? motivoConDatos() : null;
                    // The same Importador that guardar uses, but with the flag false, no import id
                    // and an empty email map; guardar passes true, the new id and the typed
                    // emails.
                    Importador.Resultado r = new Importador(paquete, repo, tenantId,
                            cuentaId, modo, false, null, edicion.esLocal(), java.util.Map.of(), encoder).ejecutar();
                    // The last field is the instant of an earlier import of this same export, or
                    // null if there was none.
                    return new ImportacionCompletaDtos.VistaPreviaCompletaResponse(
                            m.negocio(), m.exportadoEn(), m.edicion(), modo,
                            motivo == null, motivo, r.conteos(), r.pedidosDesde(),
                            r.comprobantesDesde(), r.personas(),
                            repo.yaImportado(tenantId, m.exportacionId()));
                });
            }
        });
    }

    // --- Importar: confirma, escribe y avisa ---

    public ImportacionCompletaDtos.ImportacionCompletaResponse importar(
            UUID cuentaId, UUID tenantId, Path archivo,
            ImportacionCompletaDtos.ModoImportacion modo,
            String confirmacion, String googleIdToken, boolean aunAsi, String personas) {
        // Order matters: plan, then emails, then identity, and only then the turn, so every cheap
        // rejection happens before the tenant is marked busy.
        conPlan(tenantId);
        // Los correos se leen ANTES de confirmar y de escribir: un JSON
        // roto o una persona repetida aborta sin tocar nada.
        java.util.Map<java.util.UUID, String> correos = correosEscritos(personas);
        // Identidad confirmada antes de escribir.
        Cuenta cuenta = identidad.confirmar(cuentaId, confirmacion, googleIdToken);
        return enTurno(tenantId, () -> {
            try (PaqueteLeido paquete = abrir(archivo)) {
                // Any exception thrown inside execute rolls back everything guardar wrote,
                // including the import record and summary.
                return escritura.execute(estado -> guardar(paquete, cuenta, tenantId,
                        modo, aunAsi, correos));
            } catch (DataIntegrityViolationException e) {
                // El archivo trajo datos que la base rechaza (llaves
                // ajenas, únicos): nada se guardó y el turno queda libre.
                log.warn("Importación rechazada por la base en el negocio {}", tenantId, e);
                // The integrity error arrives here after the rollback; the enTurno finally still
                // frees the turn once this new exception leaves the supplier.
                throw PaqueteLeido.invalido("El archivo trae datos que WelviTia no acepta: "
                        + "puede estar dañado o modificado. No se guardó nada.");
            }
        });
    }

    private ImportacionCompletaDtos.ImportacionCompletaResponse guardar(
            PaqueteLeido paquete, Cuenta cuenta, UUID tenantId,
            ImportacionCompletaDtos.ModoImportacion modo, boolean aunAsi,
            java.util.Map<java.util.UUID, String> correos) {
        // The lock is taken first so the checks and all writes that follow run under it.
        repo.bloquearNegocio(tenantId);
        PaqueteLeido.Manifiesto m = paquete.manifiesto();
        // La misma guarda que en la vista previa, ya con el negocio bloqueado.
        if (modo == ImportacionCompletaDtos.ModoImportacion.VACIO && repo.tieneDatos(tenantId)) {
            throw new ConflictoException(CodigoError.IMPORTACION_NEGOCIO_CON_DATOS,
                    motivoConDatos());
        }
        // yaImportado returns the earlier import instant or null; a repeat only goes ahead when
        // aunAsi is true, otherwise the conflict message shows the earlier day.
        Instant antes = repo.yaImportado(tenantId, m.exportacionId());
        if (antes != null && !aunAsi) {
            throw new ConflictoException(CodigoError.IMPORTACION_YA_HECHA,
                    "Este archivo ya se importó el " + dia(antes) + ". Si quieres importarlo "
                            + "otra vez, confírmalo: solo entra lo que falte, nada se duplica.");
        }
        // A fresh id is recorded with an empty JSON object as summary; the same id is handed to
        // the Importador and the summary is filled in by actualizarResumen once the results exist.
        UUID importacionId = UUID.randomUUID();
        repo.registrarImportacion(importacionId, tenantId, m, modo.name(),
                cuenta.getId(), "{}");
        Importador.Resultado r = new Importador(paquete, repo, tenantId, cuenta.getId(),
                modo, true, importacionId, edicion.esLocal(), correos, encoder).ejecutar();
        // Invitaciones al equipo importado; se cuentan las que sí salieron.
        int invitaciones = 0;
        // Each invitation is attempted in turn; one that returns false is just not counted and
        // does not abort the import, so three invitations with one false yield 2.
        for (EquipoImportado.InvitacionPorEnviar inv : r.invitaciones()) {
            if (empleados.invitarImportada(inv.correo(), inv.nombre(), inv.apellido(),
                    inv.telefono(), inv.documento(), inv.rol(), inv.accesoId())) {
                invitaciones++;
            }
        }
        repo.actualizarResumen(importacionId, resumen(r));
        // Display name built as first name, a space, then surname, reused by both the activity
        // entry and the notification.
        String quien = cuenta.getNombre() + " " + cuenta.getApellido();
        // Deja constancia en la actividad y avisa a los admins.
        actividad.registrarEn(tenantId, cuenta.getId(), AccionActividad.INFORMACION_IMPORTADA, null,
                quien + " importó la información de «" + m.negocio() + "» (exportada el " + dia(m.exportadoEn())
                        + " en " + edicion(m.edicion()) + ") en modo " + nombreModo(modo) + ".");
        // Admins get an informational notification whose link points to the path "/negocio".
        notificador.aAdmins(tenantId, cuenta.getId(), NotificacionDtos.TipoNotificacion.EXPORTACION,
                NotificacionDtos.TonoNotificacion.INFO,
                quien + " importó la información de «" + m.negocio() + "».", "/negocio");
        // Pide una copia completa del negocio tras importar.
        repo.pedirCopiaCompleta(tenantId);
        log.info("Importación {} ({}) en el negocio {} por la cuenta {}",
                importacionId, modo, tenantId, cuenta.getId());
        // The response carries the successful invitation count computed above, plus the keys and
        // warnings the Importador produced.
        return new ImportacionCompletaDtos.ImportacionCompletaResponse(
                importacionId, m.negocio(), modo, r.conteos(), r.pedidosDesde(),
                r.comprobantesDesde(), r.personas(), invitaciones, r.claves(), r.avisos());
    }

    /** Correos que la persona escribe para cada persona del archivo.
     *  Fuera los que no traen correo; repetidos o malformados, aborta
     *  antes de escribir nada. */
    private java.util.Map<java.util.UUID, String> correosEscritos(String personas) {
        java.util.Map<java.util.UUID, String> correos = new java.util.HashMap<>();
        // No emails sent is not an error: the import proceeds with an empty map.
        if (personas == null || personas.isBlank()) {
            return correos;
        }
        try {
            JsonNode lista = json.readTree(personas);
            // The top level must be a JSON array; an object or a bare value is rejected.
            if (!lista.isArray()) {
                throw personasInvalidas();
            }
            for (JsonNode p : lista) {
                // A missing origenId reads as the empty string, which UUID.fromString rejects with
                // IllegalArgumentException, caught below as invalid input.
                UUID origen = UUID.fromString(p.path("origenId").asString(""));
                String correo = EquipoImportado.normalizarCorreo(p.path("correo").asString(""));
                // Only ids already stored count as repeated: since entries whose email normalizes
                // to null are not stored, an id whose earlier entry had no email is accepted
                // again.
                if (correos.containsKey(origen)) {
                    throw personasInvalidas();
                }
                if (correo != null) {
                    correos.put(origen, correo);
                }
            }
            return correos;
        } catch (JacksonException | IllegalArgumentException e) {
            throw personasInvalidas();
        }
    }

    private static SolicitudInvalidaException personasInvalidas() {
        return new SolicitudInvalidaException(CodigoError.VALIDACION,
                "Los correos de las personas no se entienden: vuelve a escribirlos.");
    }

    // --- Reglas comunes ---

    private Tenant conPlan(UUID tenantId) {
        // orElseThrow with no argument throws NoSuchElementException when the tenant does not
        // exist.
        var tenant = tenants.findById(tenantId).orElseThrow();
        // Only the LICENCIADO plan passes; every other plan value is refused.
        if (tenant.getPlan() != PlanTenant.LICENCIADO) {
            throw new AccesoDenegadoException(CodigoError.SOLO_CON_PLAN,
                    "Importar toda la información está incluido en los planes de WelviTia; "
                            + "en la prueba gratis no está disponible.");
        }
        return tenant;
    }

    /** Un turno por negocio. Cualquier segundo intento cae en la
     *  puerta con tiempo para reintentar, sin abrir el archivo. */
    private <T> T enTurno(UUID tenantId, Supplier<T> trabajo) {
        // Set.add is atomic and returns false when the tenant is already present, so of two
        // simultaneous calls exactly one proceeds; the other gets the exception carrying 30 as its
        // retry wait.
        if (!enCurso.add(tenantId)) {
            throw new DemasiadasSolicitudesException(CodigoError.DEMASIADAS_SOLICITUDES,
                    "Ya se está importando información en este negocio. Espera a que termine.",
                    30L);
        }
        try {
            return trabajo.get();
        } finally {
            // The turn is released on success and on any exception, so a failed preview or import
            // never leaves the tenant blocked.
            enCurso.remove(tenantId);
        }
    }

    private PaqueteLeido abrir(Path archivo) {
        // The package is opened against the schema version reported by the repository.
        return PaqueteLeido.abrir(archivo, json, repo.versionEsquema());
    }

    /**
     * Builds the stored summary: each of the thirteen types becomes an object with total, nuevos
     * and existentes, e.g. "clientes":{"total":5,"nuevos":3,"existentes":2}, and the two "desde"
     * values are added only when not null.
     */
    private String resumen(Importador.Resultado r) {
        ObjectNode nodo = json.createObjectNode();
        ImportacionCompletaDtos.Conteos c = r.conteos();
        conteo(nodo, "clientes", c.clientes());
        conteo(nodo, "tiposPrenda", c.tiposPrenda());
        conteo(nodo, "abreviaturas", c.abreviaturas());
        conteo(nodo, "pedidos", c.pedidos());
        conteo(nodo, "prendas", c.prendas());
        conteo(nodo, "abonos", c.abonos());
        conteo(nodo, "gastos", c.gastos());
        conteo(nodo, "comprobantes", c.comprobantes());
        conteo(nodo, "materiales", c.materiales());
        conteo(nodo, "movimientos", c.movimientos());
        conteo(nodo, "garantias", c.garantias());
        conteo(nodo, "actividad", c.actividad());
        conteo(nodo, "personas", c.personas());
        if (r.pedidosDesde() != null) {
            nodo.put("pedidosDesde", r.pedidosDesde());
        }
        if (r.comprobantesDesde() != null) {
            nodo.put("comprobantesDesde", r.comprobantesDesde());
        }
        return json.writeValueAsString(nodo);
    }

    private static void conteo(ObjectNode n, String tipo, ImportacionCompletaDtos.Conteo c) {
        ObjectNode conteo = n.putObject(tipo);
        conteo.put("total", c.total());
        conteo.put("nuevos", c.nuevos());
        conteo.put("existentes", c.existentes());
    }

    private static String motivoConDatos() {
        return "Tu negocio ya tiene datos: usa «Reemplazar todo» o «Combinar».";
    }

    /**
     * The instant is converted to a date in Fechas.ZONA, so near midnight the shown day follows
     * that zone, not UTC.
     */
    private static String dia(Instant i) {
        return LocalDate.ofInstant(i, Fechas.ZONA).format(DIA);
    }

    private static String edicion(String codigo) {
        // Any code other than "LOCAL", null included, is labelled as the cloud edition.
        return "LOCAL".equals(codigo) ? "WelviTia Local" : "WelviTia en la nube";
    }

    private static String nombreModo(ImportacionCompletaDtos.ModoImportacion modo) {
        // Exhaustive switch over the enum without a default: a new mode must get a label here or
        // this stops compiling.
        return switch (modo) {
            case VACIO -> "negocio vacío";
            case REEMPLAZAR -> "reemplazar todo";
            case COMBINAR -> "combinar";
        };
    }
}
