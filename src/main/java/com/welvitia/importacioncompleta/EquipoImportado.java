/*
 * Decides what happens with each person in an imported package. The owner is mapped to the
 * importing account, a person imported before reuses that account, a person matched by email or
 * username counts as already on the team, and anyone else gets a new account. ejecutar first reads
 * and checks personas, accesos, roles, permissions and emails, and any of those checks can throw
 * before anything is written. Only after that does its loop create accounts, accesses, roles and
 * permissions, and it writes them only when guardar is true. Every mapping goes to Origenes, and
 * the lists and counters read by the accessors are filled only by ejecutar.
 */
package com.welvitia.importacioncompleta;

import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.SolicitudInvalidaException;
import com.welvitia.importacioncompleta.dto.ImportacionCompletaDtos;
import com.welvitia.security.acceso.Permiso;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.springframework.security.crypto.password.PasswordEncoder;

import tools.jackson.databind.JsonNode;

/**
 * Qué pasa con cada persona del archivo: si queda fuera (ya está en el equipo
 * o no tiene acceso activo), si entra sola por clave temporal o si se le
 * invita. Calcula todo y solo escribe si se va a guardar.
 */
final class EquipoImportado {

    /**
     * Checked against addresses that are already lowercased, so only lowercase letters match, and
     * the final label needs at least two letters.
     */
    private static final Pattern CORREO = Pattern.compile(
            "^[a-z0-9._%+-]+@[a-z0-9-]+(\\.[a-z0-9-]+)*\\.[a-z]{2,}$");
    /**
     * Removes every character other than lowercase letters, digits, dot, underscore, @, plus and
     * hyphen.
     */
    private static final Pattern NO_PERMITIDO_EN_USUARIO =
            Pattern.compile("[^a-z0-9._@+-]");
    /** Sin 0/O ni 1/l/I, que se leen parecido. */
    private static final String MAYUSCULAS = "ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final String MINUSCULAS = "abcdefghijkmnpqrstuvwxyz";
    /**
     * Together the three alphabets give claveTemporal a pool of 24 + 24 + 8 = 56 characters.
     */
    private static final String DIGITOS = "23456789";
    /**
     * One shared generator, used both to pick characters and to shuffle them.
     */
    private static final SecureRandom AZAR = new SecureRandom();

    /** Dónde se anota la correspondencia entre ids del archivo y de aquí. */
    interface Origenes {
        /** Guarda origen -> destino en la correspondencia; existia = el destino ya estaba. */
        void anotar(String tabla, UUID origen, UUID destino, boolean existia);
    }

    private final PaqueteLeido paquete;
    private final ImportacionCompletaRepository repo;
    private final UUID tenant;
    private final UUID cuentaQueImporta;
    /**
     * When false, nothing is written; the loop still computes ids, actions and lists so they can
     * be previewed.
     */
    private final boolean guardar;
    /**
     * Local mode gives temporary passwords instead of invitations, and correosFinales ignores
     * emails entirely.
     */
    private final boolean local;
    /**
     * When true, the owner's account preferences are left as they are.
     */
    private final boolean combinar;
    /** Correos que escribió el usuario, por persona del archivo. */
    private final Map<UUID, String> correosEscritos;
    private final PasswordEncoder encoder;
    /**
     * Accounts from earlier imports, keyed by the person's id in the file.
     */
    private final Map<UUID, ImportacionCompletaRepository.Previo> previos;
    private final Origenes origenes;

    /**
     * File person id to account id here, with one entry per person, including people without
     * access.
     */
    private final Map<UUID, UUID> cuentas = new java.util.HashMap<>();
    /**
     * File access id to access id here; in a preview the ids are random and never stored.
     */
    private final Map<UUID, UUID> accesos = new java.util.HashMap<>();
    private final List<ImportacionCompletaDtos.PersonaEquipo> lista = new ArrayList<>();
    private final List<ImportacionCompletaDtos.ClaveTemporal> claves = new ArrayList<>();
    private final List<String> avisos = new ArrayList<>();
    private final List<InvitacionPorEnviar> invitaciones = new ArrayList<>();
    /**
     * nuevas counts people given a freshly generated account; existentes counts the owner, earlier
     * imports and team matches.
     */
    private long nuevas;
    private long existentes;

    EquipoImportado(PaqueteLeido paquete, ImportacionCompletaRepository repo, UUID tenant,
                    UUID cuentaQueImporta, boolean guardar, boolean local, boolean combinar,
                    Map<UUID, String> correosEscritos, PasswordEncoder encoder,
                    Map<UUID, ImportacionCompletaRepository.Previo> previos, Origenes origenes) {
        this.paquete = paquete;
        this.repo = repo;
        this.tenant = tenant;
        this.cuentaQueImporta = cuentaQueImporta;
        this.guardar = guardar;
        this.local = local;
        this.combinar = combinar;
        this.correosEscritos = correosEscritos;
        this.encoder = encoder;
        this.previos = previos;
        this.origenes = origenes;
    }

    /**
     * Returns the live map, unlike the list accessors, which return copies.
     */
    Map<UUID, UUID> cuentas() {
        return cuentas;
    }

    Map<UUID, UUID> accesos() {
        return accesos;
    }

    List<ImportacionCompletaDtos.PersonaEquipo> lista() {
        return List.copyOf(lista);
    }

    List<ImportacionCompletaDtos.ClaveTemporal> claves() {
        return List.copyOf(claves);
    }

    List<String> avisos() {
        return List.copyOf(avisos);
    }

    List<InvitacionPorEnviar> invitaciones() {
        return List.copyOf(invitaciones);
    }

    long nuevas() {
        return nuevas;
    }

    long existentes() {
        return existentes;
    }

    /** Invitación por enviar a una persona del equipo (correo ya validado). */
    record InvitacionPorEnviar(String correo, String nombre, String apellido, String telefono,
                               String documento, String rol, UUID accesoId) {
    }

    /** Recorre el archivo y decide el plan; escribe solo si se va a guardar. */
    void ejecutar(UUID duenoOrigen) {
        // This order is required: accesses are checked against personas, roles and permissions
        // against access ids, and emails need both, so every reading error is raised before the
        // loop writes.
        Map<UUID, Persona> personas = leerPersonas();
        Map<UUID, AccesoLeido> accesoDe = leerAccesos(personas);
        Map<UUID, List<String>> roles = leerRoles(accesoDe);
        Map<UUID, List<String>> permisos = leerPermisos(accesoDe);
        Map<UUID, String> correos = correosFinales(personas, accesoDe);
        Map<String, UUID> rolesAqui = repo.roles();

        for (Persona p : personas.values()) {
            AccesoLeido acceso = accesoDe.get(p.origen());
            // If duenoOrigen is null, nobody is treated as the owner.
            boolean esDueno = p.origen().equals(duenoOrigen);
            UUID cuenta = null;
            boolean nueva = false;
            ImportacionCompletaDtos.AccionPersona accion;
            ImportacionCompletaRepository.Previo previo = previos.get(p.origen());

            if (esDueno) {
                // No se recrea el dueño: se toma la cuenta de quien importa.
                cuenta = cuentaQueImporta;
                accion = ImportacionCompletaDtos.AccionPersona.DUENO;
                if (guardar && !combinar) {
                    repo.fijarPreferenciasCuenta(cuenta, p.preferencias());
                }
            } else if (previo != null) {
                // Ya se importó antes: se reutiliza la cuenta. Si dejó de ser
                // una cuenta sin acceso, se toma como parte del equipo.
                cuenta = previo.registro();
                // A reused account that still has no access gets the same rules as a new person,
                // with the previous account passed in for the reimport checks; nueva stays false
                // in both branches.
                if (repo.esCuentaSinAcceso(cuenta)) {
                    accion = accionSinCuenta(p, acceso, cuenta);
                } else {
                    accion = ImportacionCompletaDtos.AccionPersona.YA_EN_EQUIPO;
                }
            } else {
                // Se busca por correo y, si no, por usuario.
                cuenta = delEquipo(p);
                if (cuenta != null) {
                    accion = ImportacionCompletaDtos.AccionPersona.YA_EN_EQUIPO;
                } else {
                    nueva = true;
                    // The id is generated even in a preview so the mapping and the list have
                    // something to point at.
                    cuenta = UUID.randomUUID();
                    accion = accionSinCuenta(p, acceso, null);
                    if (guardar) {
                        if (accion == ImportacionCompletaDtos.AccionPersona.CLAVE_TEMPORAL) {
                            crearCuentaLocal(cuenta, p);
                        } else {
                            // Sin clave: la cuenta no puede entrar todavía.
                            repo.crearCuentaSinAcceso(cuenta, usuarioImportado(),
                                    p.nombre(), p.apellido(), p.documento(), p.telefono(),
                                    p.preferencias());
                        }
                    }
                }
            }
            if (nueva) {
                nuevas++;
            } else {
                existentes++;
            }
            cuentas.put(p.origen(), cuenta);
            // existia is the opposite of nueva, so owners, reused accounts and team matches count
            // as already existing.
            origenes.anotar("cuentas", p.origen(), cuenta, !nueva);

            // People without access still get an account and a mapping, but no access, no
            // invitation and no entry in lista.
            if (acceso == null) {
                continue; // persona sin acceso en el archivo
            }
            UUID accesoAqui = repo.accesoDe(tenant, cuenta);
            boolean enEquipo = accesoAqui != null;
            List<String> rolesPersona = roles.getOrDefault(acceso.origen(), List.of());
            List<String> permisosPersona = permisos.getOrDefault(acceso.origen(), List.of());
            // El acceso nuevo queda activo solo para quien entra con clave temporal.
            if (accesoAqui == null) {
                accesoAqui = UUID.randomUUID();
                if (guardar) {
                    boolean activo = accion == ImportacionCompletaDtos.AccionPersona.CLAVE_TEMPORAL;
                    // The access keeps its deletion and creation instants from the file; active is
                    // true only for CLAVE_TEMPORAL.
                    repo.crearAcceso(accesoAqui, cuenta, tenant, activo, acceso.eliminadoEn(), acceso.creadoEn());
                    List<Object[]> filasRoles = new ArrayList<>();
                    for (String rol : rolesPersona) {
                        // leerRoles already rejected any role name missing from repo.roles(), so
                        // every name here has an id.
                        filasRoles.add(new Object[]{accesoAqui, rolesAqui.get(rol)});
                    }
                    repo.agregarRoles(filasRoles);
                    List<Object[]> filasPermisos = new ArrayList<>();
                    for (String permiso : permisosPersona) {
                        filasPermisos.add(new Object[]{accesoAqui, permiso});
                    }
                    repo.agregarPermisos(filasPermisos);
                }
            }
            accesos.put(acceso.origen(), accesoAqui);
            origenes.anotar("accesos", acceso.origen(), accesoAqui, enEquipo);

            String rol = rolPrincipal(rolesPersona);
            String correo = correos.get(p.origen());
            // In local mode correos is empty, so no invitations are made. For PEDIR_CORREO, only
            // an email typed by the user can make correo non-null.
            if ((accion == ImportacionCompletaDtos.AccionPersona.INVITAR
                    || accion == ImportacionCompletaDtos.AccionPersona.PEDIR_CORREO) && correo != null) {
                invitaciones.add(new InvitacionPorEnviar(correo, p.nombre(), p.apellido(),
                        p.telefono(), p.documento(), rol, accesoAqui));
            }
            // Shows the email from the file, not the typed one; the already-on-team flag is false
            // for any new account.
            lista.add(new ImportacionCompletaDtos.PersonaEquipo(p.origen(), p.nombre(), p.apellido(),
                    p.correo(), p.usuario(), rol, permisosPersona, esDueno, enEquipo && !nueva, accion));
        }
    }

    /**
     * Qué hacer con quien no tiene cuenta en el equipo: en modo local, clave
     * temporal; si no, invitación o pedir el correo. Sin acceso vigente, nada.
     */
    private ImportacionCompletaDtos.AccionPersona accionSinCuenta(Persona p, AccesoLeido acceso, UUID cuentaPrevia) {
        // For example, an access that is active but has eliminado_en set is not vigente and gets
        // NINGUNA.
        if (acceso == null || !acceso.vigente()) {
            // Accesos inactivos o eliminados: se dejan fuera.
            return ImportacionCompletaDtos.AccionPersona.NINGUNA;
        }
        if (local) {
            // A reused account that still has no access gets no second temporary password in local
            // mode.
            return cuentaPrevia == null
                    ? ImportacionCompletaDtos.AccionPersona.CLAVE_TEMPORAL
                    : ImportacionCompletaDtos.AccionPersona.NINGUNA;
        }
        if (cuentaPrevia != null) {
            // Reimportación: si la invitación vinculada sigue vigente, no se reenvía.
            UUID accesoPrevio = repo.accesoDe(tenant, cuentaPrevia);
            // With no access for the previous account, or no vigente invitation, the person is
            // invited or asked for an email again.
            if (accesoPrevio != null && repo.invitacionVinculadaVigente(tenant, accesoPrevio)) {
                return ImportacionCompletaDtos.AccionPersona.NINGUNA;
            }
        }
        return p.correo() != null
                ? ImportacionCompletaDtos.AccionPersona.INVITAR
                : ImportacionCompletaDtos.AccionPersona.PEDIR_CORREO;
    }

    /** La cuenta de esta persona en el equipo, por correo y, si no, por usuario. */
    private UUID delEquipo(Persona p) {
        // The email is tried first; the username is tried only when the email finds nothing, using
        // the same lookup.
        UUID cuenta = p.correo() == null ? null : repo.cuentaDelEquipo(tenant, p.correo());
        if (cuenta == null && p.usuario() != null) {
            cuenta = repo.cuentaDelEquipo(tenant, p.usuario());
        }
        return cuenta;
    }

    // ----- lectura del paquete, con las defensas de quien abre el archivo -----

    private Map<UUID, Persona> leerPersonas() {
        // LinkedHashMap keeps file order, so the loop, the list and the generated usernames follow
        // the file.
        Map<UUID, Persona> personas = new LinkedHashMap<>();
        for (JsonNode fila : paquete.lineas("personas.jsonl")) {
            UUID origen = uuid(fila.get("id"), "personas");
            if (origen == null || personas.containsKey(origen)) {
                throw PaqueteLeido.invalido("El archivo está dañado: personas trae un registro repetido o sin id.");
            }
            // Email and username are trimmed and lowercased, with blanks turned into null; each
            // preference is true only if it is a JSON boolean true.
            personas.put(origen, new Persona(origen,
                    minusculas(fila.get("email")), minusculas(fila.get("usuario")),
                    obligatorio(fila.get("nombre")), obligatorio(fila.get("apellido")),
                    texto(fila.get("numero_documento")), texto(fila.get("telefono")),
                    new ImportacionCompletaRepository.PreferenciasCuenta(
                            siNo(fila.get("enter_siguiente_campo")),
                            siNo(fila.get("nombre_un_campo")),
                            siNo(fila.get("enter_crear_imprimir")))));
        }
        return personas;
    }

    private Map<UUID, AccesoLeido> leerAccesos(Map<UUID, Persona> personas) {
        Map<UUID, AccesoLeido> porPersona = new java.util.HashMap<>();
        Set<UUID> vistos = new java.util.HashSet<>();
        for (JsonNode fila : paquete.lineas("accesos.jsonl")) {
            UUID origen = uuid(fila.get("id"), "accesos");
            UUID persona = uuid(fila.get("cuenta_id"), "accesos");
            // At most one access per person, so a second access row for the same cuenta_id makes
            // the file invalid.
            if (origen == null || !vistos.add(origen) || porPersona.containsKey(persona)) {
                throw PaqueteLeido.invalido("El archivo está dañado: accesos trae un registro repetido.");
            }
            // A null or unknown cuenta_id is treated as a reference to a record missing from the
            // file.
            if (persona == null || !personas.containsKey(persona)) {
                throw roto("accesos");
            }
            JsonNode activo = fila.get("activo");
            porPersona.put(persona, new AccesoLeido(origen, persona,
                    activo == null || !activo.isBoolean() || activo.booleanValue(),
                    instante(fila.get("eliminado_en")), instante(fila.get("creado_en"))));
        }
        return porPersona;
    }

    private Map<UUID, List<String>> leerRoles(Map<UUID, AccesoLeido> accesoDe) {
        Set<UUID> conocidos = origenesDeAccesos(accesoDe);
        Set<String> rolesAqui = repo.roles().keySet();
        Map<UUID, List<String>> roles = new java.util.HashMap<>();
        for (JsonNode fila : paquete.lineas("acceso_roles.jsonl")) {
            UUID acceso = uuid(fila.get("acceso_id"), "acceso_roles");
            String rol = texto(fila.get("rol"));
            // A null role, or a role name that doesn't exist here, makes the whole file invalid;
            // repeated roles are kept.
            if (acceso == null || !conocidos.contains(acceso) || !rolesAqui.contains(rol)) {
                throw roto("acceso_roles");
            }
            roles.computeIfAbsent(acceso, a -> new ArrayList<>()).add(rol);
        }
        return roles;
    }

    private Map<UUID, List<String>> leerPermisos(Map<UUID, AccesoLeido> accesoDe) {
        Set<UUID> conocidos = origenesDeAccesos(accesoDe);
        Map<UUID, List<String>> permisos = new java.util.HashMap<>();
        for (JsonNode fila : paquete.lineas("acceso_permisos.jsonl")) {
            UUID acceso = uuid(fila.get("acceso_id"), "acceso_permisos");
            String permiso = texto(fila.get("permiso"));
            if (acceso == null || !conocidos.contains(acceso) || !esPermiso(permiso)) {
                throw roto("acceso_permisos");
            }
            permisos.computeIfAbsent(acceso, a -> new ArrayList<>()).add(permiso);
        }
        // Permissions are sorted alphabetically; roles keep file order, and rolPrincipal depends
        // on that order.
        permisos.values().forEach(Collections::sort);
        return permisos;
    }

    private static Set<UUID> origenesDeAccesos(Map<UUID, AccesoLeido> accesoDe) {
        Set<UUID> origenes = new java.util.HashSet<>();
        accesoDe.values().forEach(a -> origenes.add(a.origen()));
        return origenes;
    }

    /**
     * El correo de cada persona con acceso: el que escribió el usuario o, si
     * no hay, el del archivo. Se valida y no puede repetirse antes de crear
     * nada. En modo local no se usan correos.
     */
    private Map<UUID, String> correosFinales(Map<UUID, Persona> personas, Map<UUID, AccesoLeido> accesoDe) {
        Map<UUID, String> correos = new java.util.HashMap<>();
        if (local) {
            return correos;
        }
        // Every typed entry must belong to a person with access in the file, even if the typed
        // value is blank.
        for (Map.Entry<UUID, String> escrito : correosEscritos.entrySet()) {
            Persona p = personas.get(escrito.getKey());
            if (p == null || !accesoDe.containsKey(p.origen())) {
                throw new SolicitudInvalidaException(CodigoError.VALIDACION,
                        "Una de las personas a las que les escribiste el correo no está en el equipo del archivo.");
            }
        }
        Map<String, Persona> usados = new java.util.HashMap<>();
        for (Persona p : personas.values()) {
            if (!accesoDe.containsKey(p.origen())) {
                continue; // sin acceso: no se invita
            }
            // A typed blank normalizes to null and overrides the file's email, so that person gets
            // no address.
            String correo = correosEscritos.containsKey(p.origen())
                    ? normalizarCorreo(correosEscritos.get(p.origen()))
                    : p.correo();
            if (correo == null) {
                continue; // sin correo
            }
            // Addresses longer than 120 characters are rejected before the pattern is checked.
            if (correo.length() > 120 || !CORREO.matcher(correo).matches()) {
                throw new SolicitudInvalidaException(CodigoError.VALIDACION,
                        "El correo de " + nombre(p) + " no es válido: revísalo.");
            }
            // Duplicates are caught across file and typed addresses alike, after both are
            // normalized.
            Persona otra = usados.putIfAbsent(correo, p);
            if (otra != null) {
                throw new SolicitudInvalidaException(CodigoError.VALIDACION,
                        "El correo " + correo + " está repetido: es de " + nombre(otra)
                                + " y de " + nombre(p) + ".");
            }
            correos.put(p.origen(), correo);
        }
        return correos;
    }

    /**
     * Crea la cuenta que entrará sola con una clave temporal. El usuario sale
     * del archivo o, si falta, de su nombre; si ya está en uso se le suma un
     * número antes del @ en vez de frenar toda la importación.
     */
    private void crearCuentaLocal(UUID cuenta, Persona p) {
        String base = usuarioBase(p);
        String usuario = base;
        int i = 2;
        while (!repo.usuarioLibre(usuario)) {
            usuario = conSufijo(base, i++);
        }
        if (!usuario.equals(base)) {
            avisos.add("El usuario «" + base + "» ya estaba en uso: "
                    + nombre(p) + " entra con «" + usuario + "».");
        }
        // The plain password stays only in claves for display; the repository receives the encoded
        // value.
        String clave = claveTemporal();
        repo.crearCuentaLocal(cuenta, usuario, encoder.encode(clave),
                p.nombre(), p.apellido(), p.documento(), p.telefono(), p.preferencias());
        claves.add(new ImportacionCompletaDtos.ClaveTemporal(p.nombre(), p.apellido(), usuario, clave));
    }

    private static String usuarioBase(Persona p) {
        // Uses the username first, then the email, then name.surname lowercased. For example, "Ana
        // María" "Pérez" becomes "anamara.prez" after stripping the space and the accented
        // letters.
        String texto = p.usuario() != null ? p.usuario() : p.correo();
        if (texto == null) {
            texto = (p.nombre() + "." + p.apellido()).toLowerCase(Locale.ROOT);
        }
        String limpio = NO_PERMITIDO_EN_USUARIO.matcher(texto).replaceAll("");
        if (limpio.length() < 3) {
            // For example, an empty result becomes "usuario" and "ab" becomes "abusuario".
            limpio = limpio + "usuario";
        }
        // The cut to 110 characters happens before any numeric suffix is added by
        // crearCuentaLocal.
        return limpio.length() > 110 ? limpio.substring(0, 110) : limpio;
    }

    static String conSufijo(String base, int numero) {
        int arroba = base.indexOf('@');
        // The number goes right before the first @, or at the end when there is none or it is the
        // first character: ("pepe", 3) gives "pepe3".
        return arroba > 0 ? base.substring(0, arroba) + numero + base.substring(arroba) : base + numero;
    }

    /** Nueve caracteres con al menos una mayúscula, una minúscula y un dígito; guion tras el cuarto. */
    static String claveTemporal() {
        List<Character> letras = new ArrayList<>();
        // The first three picks guarantee one uppercase letter, one lowercase letter and one
        // digit; the shuffle then moves them to random positions.
        letras.add(MAYUSCULAS.charAt(AZAR.nextInt(MAYUSCULAS.length())));
        letras.add(MINUSCULAS.charAt(AZAR.nextInt(MINUSCULAS.length())));
        letras.add(DIGITOS.charAt(AZAR.nextInt(DIGITOS.length())));
        String todas = MAYUSCULAS + MINUSCULAS + DIGITOS;
        while (letras.size() < 9) {
            letras.add(todas.charAt(AZAR.nextInt(todas.length())));
        }
        Collections.shuffle(letras, AZAR);
        StringBuilder clave = new StringBuilder();
        letras.forEach(clave::append);
        // Inserting at index 4 gives ten characters in the form XXXX-XXXXX.
        return clave.insert(4, '-').toString();
    }

    private String usuarioImportado() {
        String usuario;
        do {
            // The first eight hex characters of a random UUID are used, and the loop retries until
            // the username is free.
            usuario = "importado." + UUID.randomUUID().toString().substring(0, 8);
        } while (!repo.usuarioLibre(usuario));
        return usuario;
    }

    private static String rolPrincipal(List<String> roles) {
        // ADMINISTRADOR wins wherever it appears; with no roles the result is EMPLEADO, otherwise
        // the first role in file order, so ["X", "Y"] gives "X".
        return roles.contains("ADMINISTRADOR") ? "ADMINISTRADOR" : roles.isEmpty() ? "EMPLEADO" : roles.getFirst();
    }

    private static boolean esPermiso(String nombre) {
        // The match is exact and case-sensitive against the names of Permiso.
        return nombre != null && Arrays.stream(Permiso.values()).anyMatch(p -> p.name().equals(nombre));
    }

    private static String nombre(Persona p) {
        return p.nombre() + " " + p.apellido();
    }

    static String normalizarCorreo(String correo) {
        return correo == null || correo.isBlank() ? null : correo.trim().toLowerCase(Locale.ROOT);
    }

    private record Persona(UUID origen, String correo, String usuario, String nombre,
                           String apellido, String documento, String telefono,
                           ImportacionCompletaRepository.PreferenciasCuenta preferencias) {
    }

    private record AccesoLeido(UUID origen, UUID persona, boolean activo, Instant eliminadoEn,
                               Instant creadoEn) {
        boolean vigente() {
            return activo && eliminadoEn == null;
        }
    }

    // ----- conversión de valores del paquete -----

    private static UUID uuid(JsonNode valor, String archivo) {
        // A missing value or JSON null gives null, and the caller decides whether that is allowed.
        if (valor == null || valor.isNull()) {
            return null;
        }
        try {
            return UUID.fromString(valor.asString());
        } catch (IllegalArgumentException e) {
            // Malformed text is reported as a broken reference in the given file.
            throw roto(archivo);
        }
    }

    private static Instant instante(JsonNode valor) {
        if (valor == null || valor.isNull()) {
            return null;
        }
        try {
            // Expects ISO-8601 instant text ending in Z; any other form makes the whole file
            // invalid.
            return Instant.parse(valor.asString());
        } catch (DateTimeParseException e) {
            throw PaqueteLeido.invalido("El archivo está dañado: una fecha no se entiende.");
        }
    }

    private static String texto(JsonNode valor) {
        return valor == null || valor.isNull() ? null : valor.asString();
    }

    private static boolean siNo(JsonNode valor) {
        // Only a JSON boolean true counts; the string "true" gives false.
        return valor != null && valor.isBoolean() && valor.booleanValue();
    }

    private static String obligatorio(JsonNode valor) {
        String texto = texto(valor);
        if (texto == null || texto.isBlank()) {
            throw PaqueteLeido.invalido("El archivo está dañado: a una persona le falta el nombre.");
        }
        return texto;
    }

    private static String minusculas(JsonNode valor) {
        // Used for both emails and usernames, so both are trimmed and lowercased, with blanks
        // turned into null.
        return normalizarCorreo(texto(valor));
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw roto(...).
     */
    private static RuntimeException roto(String archivo) {
        return PaqueteLeido.invalido(
                "El archivo está dañado: un registro de " + archivo + " apunta a otro que no viene en el archivo.");
    }
}
