/*
 * Imports a read package into the tenant's tables in reference order, keeping per-table maps from
 * file ids to ids here so that each child row can point at a parent placed earlier. ejecutar first
 * empties or trims existing data when the mode asks for it. It then runs the team import to fill
 * the account and access maps, and calls tabla for each file with that file's parent relations, an
 * optional matcher that reuses records already here, and an optional adjuster that rewrites values
 * before insert. Rows are sent in batches, and an origin trail entry is queued for every placed or
 * reused record; the trail is flushed after table batches and in full at the end. When guardar is
 * false the same pass still validates references and counts rows but writes nothing.
 */
package com.welvitia.importacioncompleta;

import com.welvitia.actividad.AccionActividad;
import com.welvitia.common.consecutivo.TipoConsecutivo;
import com.welvitia.common.tiempo.OrigenCambio;
import com.welvitia.importacioncompleta.dto.ImportacionCompletaDtos;

import java.math.BigDecimal;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.security.crypto.password.PasswordEncoder;

import tools.jackson.databind.JsonNode;

/**
 * Coloca lo leído en la base, tabla por tabla, y mientras avanza va
 * recordando qué id del archivo quedó en qué id de esta información
 * (origenes por tabla). Así un registro ya traído se reconoce si se
 * vuelve a subir el archivo.
 *
 * Al combinar, además, se comparan contra lo que hay las llaves con
 * significado de negocio: el teléfono del cliente, el nombre de un tipo
 * de prenda, la clave de una abreviatura y el nombre de un material.
 */
final class Importador {

    /**
     * Batch size for every multi-row insert: a batch is sent as soon as it reaches this size, and
     * the remainder is sent at the end.
     */
    private static final int LOTE = 500;

    /**
     * These authorship columns are translated through the account map, not through the table maps,
     * so an author who was not imported leaves the column null.
     */
    private static final Set<String> AUTORIA = Set.of(
            "creado_por", "actualizado_por", "usuario_id", "anulado_por");

    /** Columna cuyo valor se traduce con los ids ya colocados de la tabla padre. */
    private record Relacion(String columna, String padre, boolean obligatoria) {}

    /** Busca, en la información actual, el registro que un registro del archivo representa. */
    private interface Coincidencia { UUID buscar(JsonNode fila); }

    /** Toques que la tabla le hace al registro antes de guardarlo. */
    private interface Ajuste { void aplicar(JsonNode fila, UUID origen, Map<String, Object> valores); }

    /**
     * Shorthand for a required relation: a missing value in the file makes the row broken instead
     * of leaving it null.
     */
    private static Relacion rel(String columna, String padre) {
        return new Relacion(columna, padre, true);
    }

    /**
     * Per-type counts; total always equals nuevos plus existentes, because tabla raises total once
     * per row and then adds to exactly one of the other two.
     */
    private static final class Contador {
        long total, nuevos, existentes;
        ImportacionCompletaDtos.Conteo conteo() {
            return new ImportacionCompletaDtos.Conteo(total, nuevos, existentes);
        }
    }

    /**
     * pedidosDesde and comprobantesDesde stay null unless combining assigned at least one new
     * number of that kind.
     */
    record Resultado(
            ImportacionCompletaDtos.Conteos conteos,
            Long pedidosDesde,
            Long comprobantesDesde,
            List<ImportacionCompletaDtos.PersonaEquipo> personas,
            List<EquipoImportado.InvitacionPorEnviar> invitaciones,
            List<ImportacionCompletaDtos.ClaveTemporal> claves,
            List<String> avisos) {}

    // ---- Estado de la ejecución --------------------------------------

    /**
     * Keyed by table name, not by count type. accesos is pre-filled from the team import so that
     * prendas and pagos_persona can resolve it, and a repeated id within one table file is caught
     * because it would already be in that table's map.
     */
    private final Map<String, Map<UUID, UUID>> ids = new HashMap<>();
    /** La cuenta de aquí según la cuenta de origen. */
    private final Map<UUID, UUID> cuentas = new HashMap<>();
    /** Lo recordado de importaciones anteriores, leído una vez por tabla. */
    private final Map<String, Map<UUID, ImportacionCompletaRepository.Previo>> previos = new HashMap<>();

    /** Conteos por tipo. */
    private final Map<String, Contador> conteos = new LinkedHashMap<>();

    /** Pendientes: el rastro de origen (tenant, importación, tabla, id de
     *  origen, id aquí, reutilizado), las cantidades a sumar y los pedidos
     *  renumerados. */
    private final List<Object[]> origenes = new ArrayList<>();
    /**
     * Pairs of a material id here and a quantity from the file, queued while matching materials
     * and applied only in terminar.
     */
    private final List<Object[]> sumas = new ArrayList<>();
    /**
     * Pairs of new and old order number, kept index-aligned with pedidosRenumerados so that
     * anotarRenumerados can pair each summary with its order id.
     */
    private final List<long[]> renumerados = new ArrayList<>();
    private final List<UUID> pedidosRenumerados = new ArrayList<>();
    /**
     * Highest number placed per sequence; outside combining, terminar uses it so the sequence
     * never trails a number that was actually stored.
     */
    private final Map<TipoConsecutivo, Long> mayorNumero = new HashMap<>();

    /** Número asignado a cada pedido o comprobante nuevo, por su id del
     *  archivo. Vacías fuera de combinar. */
    private Map<UUID, Long> numerosPedidos = Map.of();
    private Map<UUID, Long> numerosComprobantes = Map.of();

    /** Desde qué número se numeraron los pedidos y los comprobantes nuevos. */
    private Long pedidosDesde;
    private Long comprobantesDesde;

    private final PaqueteLeido paquete;
    private final ImportacionCompletaRepository repo;
    private final UUID tenant;
    private final UUID cuentaQueImporta;
    private final ImportacionCompletaDtos.ModoImportacion modo;
    /**
     * When false, the whole pass still runs to validate references and count rows, but emptying,
     * inserts, the origin trail and terminar are all skipped.
     */
    private final boolean guardar;
    private final UUID importacionId;
    private final String negocioOrigen;
    /**
     * local and correosEscritos are only passed on to EquipoImportado; this class does not read
     * them itself.
     */
    private final boolean local;
    private final Map<UUID, String> correosEscritos;
    private final PasswordEncoder encoder;
    /**
     * Created by equipo(); ejecutar reads its lists when building the result, so equipo() must run
     * first.
     */
    private EquipoImportado equipo;

    Importador(PaqueteLeido paquete, ImportacionCompletaRepository repo, UUID tenant,
               UUID cuentaQueImporta, ImportacionCompletaDtos.ModoImportacion modo,
               boolean guardar, UUID importacionId, boolean local,
               Map<UUID, String> correosEscritos, PasswordEncoder encoder) {
        this.paquete = paquete;
        this.local = local;
        this.correosEscritos = correosEscritos;
        this.encoder = encoder;
        this.repo = repo;
        this.tenant = tenant;
        this.cuentaQueImporta = cuentaQueImporta;
        this.modo = modo;
        this.guardar = guardar;
        this.importacionId = importacionId;
        this.negocioOrigen = paquete.manifiesto().negocio();
        // Every count type is registered up front so that conteo() never looks up a missing key;
        // these names must match the ones passed to tabla.
        for (String tipo : List.of("clientes", "tiposPrenda", "abreviaturas",
                "pedidos", "prendas", "abonos", "gastos", "comprobantes",
                "materiales", "movimientos", "garantias", "actividad", "personas")) {
            conteos.put(tipo, new Contador());
        }
    }

    Resultado ejecutar() {
        JsonNode negocio = paquete.negocio();
        // The source owner's account id, possibly null, handed on to the team import.
        UUID duenoOrigen = uuidONulo(negocio.get("dueno_cuenta_id"), "negocio.json");

        // Emptying happens before any maps are filled: REEMPLAZAR clears the tenant, VACIO only
        // drops the starter catalogue, and COMBINAR keeps everything.
        if (guardar) {
            if (modo == ImportacionCompletaDtos.ModoImportacion.REEMPLAZAR) {
                repo.vaciar(tenant);
            } else if (modo == ImportacionCompletaDtos.ModoImportacion.VACIO) {
                repo.quitarCatalogoInicial(tenant);
            }
        }

        // El orden sigue las referencias entre tablas.

        // Primero el equipo: las demás tablas traducen sus cuentas y accesos.
        equipo(duenoOrigen);

        // Al combinar, estas tablas se reconocen también por su llave de negocio.
        tabla("clientes", "clientes", List.of(), coincidenciaClientes(), null);
        // When combining, garment type codes are checked against the codes in use here, so a clash
        // is resolved before the insert.
        tabla("tipos_prenda", "tiposPrenda", List.of(), coincidenciaTipos(), ajusteCodigos());
        tabla("abreviaturas", "abreviaturas", List.of(), coincidenciaAbreviaturas(), null);

        // Al combinar, los pedidos y comprobantes nuevos no conservan el número
        // del archivo: toman los siguientes libres de esta información.
        if (modo == ImportacionCompletaDtos.ModoImportacion.COMBINAR) {
            // Numbers are assigned before pedidos is imported because the numeracion adjuster
            // looks them up by file id; comprobantes are numbered from the pagos_persona rows.
            numerosPedidos = numerar("pedidos", TipoConsecutivo.PEDIDO);
            numerosComprobantes = numerar("pagos_persona",
                    TipoConsecutivo.COMPROBANTE_PAGO);
        }
        // Orders need their client already mapped; the adjuster records renumbering only for
        // orders, which is what the true flag selects.
        tabla("pedidos", "pedidos", List.of(rel("cliente_id", "clientes")), null,
                numeracion(TipoConsecutivo.PEDIDO, true));
        // Logged right after pedidos, while renumerados holds only order entries.
        anotarRenumerados();
        // responsable_id is optional: a null stays null, but a given id must be a known access.
        tabla("prendas", "prendas",
                List.of(rel("pedido_id", "pedidos"), rel("tipo_prenda_id", "tipos_prenda"),
                        new Relacion("responsable_id", "accesos", false)),
                null, null);
        // History rows have no count type, so they are imported but not counted.
        tabla("estado_prenda_historial", null,
                List.of(rel("prenda_id", "prendas")), null, null);
        tabla("garantias", "garantias", List.of(rel("pedido_id", "pedidos")), null, null);
        // Runs after both garantias and prendas, so both sides of each link can be translated.
        garantiaPrendas();
        tabla("abonos", "abonos", List.of(rel("pedido_id", "pedidos")), null, null);
        tabla("gastos", "gastos", List.of(), null, null);
        tabla("gasto_cambios", null, List.of(rel("gasto_id", "gastos")), null, null);
        // Un comprobante comparte el id de su gasto.
        tabla("pagos_persona", "comprobantes",
                List.of(rel("id", "gastos"), rel("acceso_id", "accesos")), null,
                numeracion(TipoConsecutivo.COMPROBANTE_PAGO, false));
        // Matching a material by name also queues its file quantity to be added to the existing
        // stock.
        tabla("materiales", "materiales", List.of(), coincidenciaMateriales(), null);
        tabla("material_movimientos", "movimientos",
                List.of(rel("material_id", "materiales")), null, null);
        // Activity goes last so that its entity ids can be looked up in every table already
        // mapped.
        tabla("actividad", "actividad", List.of(), null, ajusteActividad());

        // Sequences, preferences and the logo are touched only when saving.
        if (guardar) {
            terminar(negocio);
        }

        return new Resultado(
                new ImportacionCompletaDtos.Conteos(
                        conteo("clientes"), conteo("tiposPrenda"), conteo("abreviaturas"),
                        conteo("pedidos"), conteo("prendas"), conteo("abonos"),
                        conteo("gastos"), conteo("comprobantes"), conteo("materiales"),
                        conteo("movimientos"), conteo("garantias"), conteo("actividad"),
                        conteo("personas")),
                pedidosDesde, comprobantesDesde, equipo.lista(),
                equipo.invitaciones(), equipo.claves(), equipo.avisos());
    }

    /**
     * Never null here, because the constructor registers every type used.
     */
    private ImportacionCompletaDtos.Conteo conteo(String tipo) {
        return conteos.get(tipo).conteo();
    }

    // ---- Equipo -------------------------------------------------------

    private void equipo(UUID duenoOrigen) {
        // The team import shares this run's origin trail through anotarOrigen and reads the
        // remembered accounts. It returns the account and access maps that the later tables rely
        // on.
        equipo = new EquipoImportado(paquete, repo, tenant, cuentaQueImporta, guardar, local, combinar(), correosEscritos, encoder,
                previos("cuentas"), this::anotarOrigen);
        equipo.ejecutar(duenoOrigen);
        cuentas.putAll(equipo.cuentas());
        mapa("accesos").putAll(equipo.accesos());
        // People counts come from the team import rather than from tabla.
        Contador contador = conteos.get("personas");
        contador.nuevos = equipo.nuevas();
        contador.existentes = equipo.existentes();
        contador.total = contador.nuevos + contador.existentes;
    }

    // ---- Combinar ------------------------------------------------------

    private boolean combinar() {
        return modo == ImportacionCompletaDtos.ModoImportacion.COMBINAR;
    }

    private Coincidencia coincidenciaClientes() {
        if (!combinar()) return null;
        // Phone numbers are compared exactly as given, with no trimming or case folding; a row
        // marked deleted in the file never matches.
        Map<String, UUID> porTelefono = repo.clientesPorTelefono(tenant);
        return fila -> eliminado(fila) ? null : porTelefono.get(texto(fila.get("telefono")));
    }

    private Coincidencia coincidenciaTipos() {
        if (!combinar()) return null;
        // Names are compared lowercased, and trimmed on the file side; a blank name maps to null
        // and so never matches.
        Map<String, UUID> porNombre = enMinusculas(repo.tiposPorNombre(tenant));
        return fila -> eliminado(fila) ? null : porNombre.get(minusculas(fila.get("nombre")));
    }

    private Coincidencia coincidenciaAbreviaturas() {
        if (!combinar()) return null;
        Map<String, UUID> porClave = enMinusculas(repo.abreviaturasPorClave(tenant));
        // Unlike clients, types and materials, abbreviations match even when the file row is
        // marked deleted.
        return fila -> porClave.get(minusculas(fila.get("clave")));
    }

    private Coincidencia coincidenciaMateriales() {
        if (!combinar()) return null;
        Map<String, UUID> porNombre = enMinusculas(repo.materialesPorNombre(tenant));
        return fila -> {
            if (eliminado(fila)) return null;
            UUID aqui = porNombre.get(minusculas(fila.get("nombre")));
            if (aqui != null) {
                // The file quantity is queued for addition to the matched material, so 4 here plus
                // 3 from the file ends as 7; a zero or missing quantity queues nothing.
                BigDecimal cantidad = decimal(fila.get("cantidad"), "materiales");
                if (cantidad != null && cantidad.signum() != 0) {
                    sumas.add(new Object[]{aqui, cantidad});   // se suma, NO se reemplaza
                }
            }
            return aqui;
        };
    }

    /** Al combinar, un código ya en uso se cambia por el siguiente libre, o
     *  se quita si el siguiente pasa de 999999. */
    private Ajuste ajusteCodigos() {
        if (!combinar()) return null;
        // Codes in use here; every code kept or assigned is added to the set, so later rows in the
        // same file also avoid it.
        Set<Integer> usados = new HashSet<>(repo.codigosEnUso(tenant));
        return (fila, origen, valores) -> {
            // Deleted rows, and rows without an integer code, keep their value unchanged.
            if (Boolean.TRUE.equals(valores.get("eliminado"))) return;
            Object valorCodigo = valores.get("codigo");
            if (!(valorCodigo instanceof Integer codigo)) return;
            if (usados.contains(codigo)) {
                // The replacement is one above the highest code taken so far, not the lowest gap.
                // With 3 and 7 taken, an incoming 3 becomes 8; if the result passes 999999, the
                // code becomes null.
                int siguiente = usados.stream().max(Integer::compare).orElse(0) + 1;
                Integer libre = siguiente <= 999999 ? siguiente : null;
                valores.put("codigo", libre);
                if (libre != null) usados.add(libre);
            } else {
                usados.add(codigo);
            }
        };
    }

    /** Número para los registros nuevos de una tabla numerada (pedidos,
     *  pagos_persona), por su id del archivo, en orden del número del
     *  archivo y luego del id, a partir del último número en uso. */
    private Map<UUID, Long> numerar(String tabla, TipoConsecutivo tipo) {
        // Rows imported earlier are skipped: they map to their old record and keep that record's
        // number.
        Map<UUID, ImportacionCompletaRepository.Previo> anteriores = previos(tabla);
        List<Object[]> nuevos = new ArrayList<>();
        for (JsonNode fila : paquete.lineas(tabla + ".jsonl")) {
            UUID origen = uuid(fila, "id", tabla);
            if (anteriores.containsKey(origen)) continue;
            // A missing or non-integral number makes the file unreadable.
            nuevos.add(new Object[]{entero(fila.get("numero"), tabla), origen});
        }
        // Sorting by file number and then by id makes the assignment repeatable. With last number
        // 120 and new rows numbered 5, 2 and 2, the two 2s get 121 and 122 in id order, and the 5
        // gets 123.
        nuevos.sort(Comparator.comparing((Object[] n) -> (Long) n[0])
                .thenComparing(n -> (UUID) n[1]));
        long base = repo.ultimoNumero(tenant, tipo.name(), tabla);
        Map<UUID, Long> numeros = new HashMap<>();
        for (int i = 0; i < nuevos.size(); i++) {
            numeros.put((UUID) nuevos.get(i)[1], base + i + 1);
        }
        // The start stays null when nothing is new, and then terminar leaves that sequence alone.
        if (!nuevos.isEmpty()) {
            if (tipo == TipoConsecutivo.PEDIDO) pedidosDesde = base + 1;
            else comprobantesDesde = base + 1;
        }
        return numeros;
    }

    /** Al combinar pone el número asignado y, en los pedidos, anota la
     *  renumeración. Siempre recuerda el mayor número por tipo. */
    private Ajuste numeracion(TipoConsecutivo tipo, boolean anotar) {
        return (fila, origen, valores) -> {
            // Reads the row's converted number, which outside combining is also the number stored.
            long antes = (Long) valores.get("numero");
            long numero = antes;
            if (combinar()) {
                Map<UUID, Long> numeros =
                        tipo == TipoConsecutivo.PEDIDO ? numerosPedidos : numerosComprobantes;
                // Only new rows reach an adjuster, and numerar gave every new row of this file a
                // number, so the lookup finds one.
                numero = numeros.get(origen);
                valores.put("numero", numero);
                // Only orders whose number actually changed are logged; the number pair and the
                // record id are appended together so both lists stay aligned.
                if (anotar && numero != antes) {
                    renumerados.add(new long[]{numero, antes});
                    pedidosRenumerados.add((UUID) valores.get("id"));
                }
            }
            // Tracked in every mode, but terminar uses it only when not combining.
            mayorNumero.merge(tipo, numero, Math::max);
        };
    }

    /** Una línea en la bitácora de cada pedido al que la importación le
     *  cambió el número. */
    private void anotarRenumerados() {
        // Nothing is written on a dry pass or when no order changed number.
        if (!guardar || renumerados.isEmpty()) return;
        // The channel of the current change, if there is one, is stored by name; every row shares
        // one UTC timestamp.
        String canal = OrigenCambio.canal() != null ? OrigenCambio.canal().name() : null;
        OffsetDateTime ahora = OffsetDateTime.now(ZoneOffset.UTC);
        List<Object[]> filas = new ArrayList<>();
        for (int i = 0; i < renumerados.size(); i++) {
            long[] numeros = renumerados.get(i);
            // Values follow the column order of insertarActividad; the summary shows the new
            // number, the old one and the source business name.
            filas.add(new Object[]{
                    UUID.randomUUID(), tenant, cuentaQueImporta,
                    AccionActividad.INFORMACION_IMPORTADA.categoria().name(),
                    AccionActividad.INFORMACION_IMPORTADA.name(), pedidosRenumerados.get(i),
                    "Pedido #" + numeros[0] + " importado (antes #" + numeros[1]
                            + " en «" + negocioOrigen + "»)",
                    canal, ahora});
            // A full batch is sent at once and the buffer is reused.
            if (filas.size() == LOTE) { insertarActividad(filas); filas.clear(); }
        }
        // The remainder is sent even when it is smaller than a batch.
        insertarActividad(filas);
    }

    private void insertarActividad(List<Object[]> filas) {
        // Types.OTHER lets the driver bind UUIDs to the id, tenant, account and entity columns.
        repo.insertar("""
                INSERT INTO actividad (id, tenant_id, cuenta_id, categoria, accion, entidad_id,
                                       resumen, canal, creado_en)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
                """, filas, new int[]{Types.OTHER, Types.OTHER, Types.OTHER, Types.VARCHAR,
                Types.VARCHAR, Types.OTHER, Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP_WITH_TIMEZONE});
    }

    /** Traduce la entidad y la cuenta de cada entrada de la bitácora; queda
     *  null si no se conocen. */
    private Ajuste ajusteActividad() {
        return (fila, origen, valores) -> {
            // Entity ids are translated through any table map or the accounts; an id that none of
            // them knows becomes null.
            Object valorEntidad = valores.get("entidad_id");
            if (valorEntidad instanceof UUID entidad) {
                valores.put("entidad_id", traducirCualquiera(entidad));
            }
            // Only when the column is present: the raw file account is translated, and an account
            // that was not imported leaves the column null.
            if (valores.containsKey("cuenta_id")) {
                UUID cuenta = uuidONulo(fila.get("cuenta_id"), "actividad");
                valores.put("cuenta_id", cuenta == null ? null : cuentas.get(cuenta));
            }
        };
    }

    /** Busca el id en todas las tablas ya traducidas y, al final, en las cuentas. */
    private UUID traducirCualquiera(UUID origen) {
        // Table maps are searched in no fixed order and the first hit wins; accounts are tried
        // last.
        for (Map<UUID, UUID> mapa : ids.values()) {
            UUID aqui = mapa.get(origen);
            if (aqui != null) return aqui;
        }
        return cuentas.get(origen);
    }

    private void garantiaPrendas() {
        Map<UUID, UUID> garantias = mapa("garantias");
        Map<UUID, UUID> prendas = mapa("prendas");
        List<Object[]> lote = new ArrayList<>();
        for (JsonNode fila : paquete.lineas("garantia_prendas.jsonl")) {
            // Both ends must already be mapped or the file counts as broken; this check also runs
            // on a dry pass.
            UUID garantia = garantias.get(uuid(fila, "garantia_id", "garantia_prendas"));
            UUID prenda = prendas.get(uuid(fila, "prenda_id", "garantia_prendas"));
            if (garantia == null || prenda == null) throw roto("garantia_prendas");
            // A dry pass stops after validating.
            if (!guardar) continue;
            lote.add(new Object[]{garantia, prenda});
            if (lote.size() == LOTE) {
                insertarGarantiaPrendas(lote);
                lote.clear();
            }
        }
        // Sends the remainder, which may be smaller than a batch.
        insertarGarantiaPrendas(lote);
    }

    private void insertarGarantiaPrendas(List<Object[]> lote) {
        // A pair that already exists is skipped instead of failing the batch, for example when
        // both the warranty and the garment were reused from this tenant.
        repo.insertar("INSERT INTO garantia_prendas (garantia_id, prenda_id) VALUES (?, ?)"
                + " ON CONFLICT DO NOTHING", lote, new int[]{Types.OTHER, Types.OTHER});
    }

    /** Inserta una tabla completa. Las columnas de destino se consultan; una
     *  que el archivo no trae queda en su valor por defecto. */
    private void tabla(String tabla, String tipoConteo, List<Relacion> relaciones,
                       Coincidencia coincidencia, Ajuste ajuste) {
        // Each table has its own map; parents must have been imported earlier in ejecutar, or the
        // lookup below fails.
        Map<UUID, UUID> mapa = mapa(tabla);
        // Records placed by earlier imports; empty when this mode ignores them.
        Map<UUID, ImportacionCompletaRepository.Previo> anteriores = previos(tabla);
        Contador contador = tipoConteo == null ? null : conteos.get(tipoConteo);
        Insercion insercion = null;

        for (JsonNode fila : paquete.lineas(tabla + ".jsonl")) {
            UUID origen = uuid(fila, "id", tabla);
            if (mapa.containsKey(origen)) throw duplicado(tabla);

            Map<String, UUID> padres = new HashMap<>();
            for (Relacion r : relaciones) {
                // A null parent value is allowed only for optional relations, and then it
                // overrides whatever the column would otherwise hold.
                UUID valor = uuidONulo(fila.get(r.columna()), tabla);
                if (valor == null) {
                    if (r.obligatoria()) throw roto(tabla);
                    padres.put(r.columna(), null);
                    continue;
                }
                // A non-null parent id that was never mapped means the row references a record the
                // file does not contain.
                UUID aqui = mapa(r.padre()).get(valor);
                if (aqui == null) throw roto(tabla);
                padres.put(r.columna(), aqui);
            }

            if (contador != null) contador.total++;

            // Ya traído antes, equivalente a uno de aquí, o nuevo.
            ImportacionCompletaRepository.Previo previo = anteriores.get(origen);
            // Priority order: a record remembered from an earlier import, then a business-key
            // match, and otherwise a new record.
            UUID existente = previo != null ? previo.registro()
                    : (coincidencia == null ? null : coincidencia.buscar(fila));
            if (existente != null) {
                // The file id is mapped to the existing record so that children attach to it;
                // nothing is inserted.
                mapa.put(origen, existente);
                if (contador != null) contador.existentes++;
                // Solo se anota si no venía de una importación anterior.
                if (previo == null) anotarOrigen(tabla, origen, existente, true);
                continue;
            }

            // Si la relación es el propio id, el registro toma el id de su padre.
            UUID nuevo = padres.containsKey("id") ? padres.get("id") : UUID.randomUUID();
            // The new id is mapped even on a dry pass so that children still resolve.
            // pagos_persona rows take their gasto's id, so a comprobante and its gasto share one
            // id.
            mapa.put(origen, nuevo);
            if (contador != null) contador.nuevos++;
            // Queued with reutilizado false; anotarOrigen ignores it on a dry pass.
            anotarOrigen(tabla, origen, nuevo, false);
            if (!guardar) continue;

            // The INSERT is built from the first new row's fields, so that row fixes the column
            // list for the whole table.
            if (insercion == null) insercion = new Insercion(tabla, fila);
            Map<String, Object> valores = insercion.valores(fila, nuevo, padres);
            // Adjusters run after conversion, so they see converted values and may replace them.
            if (ajuste != null) ajuste.aplicar(fila, origen, valores);
            insercion.agregar(valores);
        }
        // Runs only when at least one row was new and saving is on; this table's trail entries may
        // stay queued until a later flush.
        if (insercion != null) insercion.terminar();
    }

    /** Prepara el INSERT de una tabla con las columnas que trae el archivo,
     *  más id y tenant_id. */
    private final class Insercion {
        private final String tabla;
        /**
         * The columns bound by placeholders, in the order used both for tipos and for each row
         * array.
         */
        private final List<ImportacionCompletaRepository.Columna> columnas = new ArrayList<>();
        private final String sql;
        private final int[] tipos;
        private final List<Object[]> lote = new ArrayList<>();

        Insercion(String tabla, JsonNode ejemplo) {
            this.tabla = tabla;
            Set<String> enArchivo = new LinkedHashSet<>();
            // The field names present in the sample row.
            ejemplo.properties().forEach(p -> enArchivo.add(p.getKey()));

            List<String> nombres = new ArrayList<>();
            List<String> marcas = new ArrayList<>();
            // Target columns come from the database: a file field with no matching column is
            // dropped, and a column the file lacks keeps its default.
            for (ImportacionCompletaRepository.Columna c : repo.columnas(tabla)) {
                // No se lleva el sello de cambio del archivo.
                if (c.nombre().equals("cambio_en")) continue;
                // Se toma de la secuencia global.
                if (c.nombre().equals("numero_global")) {
                    nombres.add(c.nombre());
                    // This column is not bound; it always draws from the sequence, so its place in
                    // nombres has no entry in columnas.
                    marcas.add("nextval('pedidos_numero_global_seq')");
                    continue;
                }
                // id and tenant_id are always included, even when the row lacks them, because this
                // run fills them.
                if (!enArchivo.contains(c.nombre())
                        && !c.nombre().equals("id") && !c.nombre().equals("tenant_id")) continue;
                columnas.add(c);
                nombres.add(c.nombre());
                marcas.add("?");
            }
            // Built once per table, with names joined in the same order as the placeholders.
            this.sql = "INSERT INTO " + tabla + " (" + String.join(", ", nombres)
                    + ") VALUES (" + String.join(", ", marcas) + ")";
            // Bind types follow the column types in the same order as the placeholders.
            this.tipos = columnas.stream().mapToInt(c -> tipoSql(c.tipo())).toArray();
        }

        Map<String, Object> valores(JsonNode fila, UUID nuevo, Map<String, UUID> padres) {
            // Each column is filled in priority order: the new id, the tenant, a translated
            // parent, a translated author, a fresh idempotence key, and otherwise the converted
            // file value.
            Map<String, Object> valores = new HashMap<>();
            for (ImportacionCompletaRepository.Columna c : columnas) {
                String nombre = c.nombre();
                Object valor;
                if (nombre.equals("id")) {
                    valor = nuevo;
                } else if (nombre.equals("tenant_id")) {
                    valor = tenant;
                } else if (padres.containsKey(nombre)) {
                    // A translated parent, or null for an optional relation the file left empty.
                    valor = padres.get(nombre);
                } else if (AUTORIA.contains(nombre)) {
                    UUID persona = uuidONulo(fila.get(nombre), tabla);
                    // An author who is not among the imported accounts is stored as null.
                    valor = persona == null ? null : cuentas.get(persona);
                } else if (nombre.equals("clave_idempotencia")) {
                    // Clave nueva en cada registro importado.
                    valor = UUID.randomUUID();
                } else {
                    // Everything else is converted from the file value to the column type; a null
                    // or missing value stays null.
                    valor = convertir(fila.get(nombre), c, tabla);
                }
                valores.put(nombre, valor);
            }
            return valores;
        }

        void agregar(Map<String, Object> valores) {
            // Values are laid out in columnas order to match the placeholders; a key the adjuster
            // removed reads as null.
            Object[] fila = new Object[columnas.size()];
            for (int i = 0; i < fila.length; i++) {
                fila[i] = valores.get(columnas.get(i).nombre());
            }
            lote.add(fila);
            // When a batch fills it is sent, and the trail is then written only if at least 2000
            // entries are queued.
            if (lote.size() == LOTE) {
                repo.insertar(sql, lote, tipos);
                lote.clear();
                guardarOrigenes(false);   // primero la tabla, después el rastro
            }
        }

        void terminar() {
            // Sends the last partial batch, which may be empty.
            repo.insertar(sql, lote, tipos);
            lote.clear();
        }
    }

    // ---- Final: consecutivos, preferencias, logo ------------------------

    private void terminar(JsonNode negocio) {
        guardarOrigenes(true);   // el rastro va antes de sumar el inventario
        // Each quantity queued during material matching is added to the stock here.
        repo.sumarCantidades(tenant, sumas);

        // Al combinar, el consecutivo queda en el último número asignado.
        if (combinar()) {
            // The sequence is set to the last number assigned: with pedidosDesde at 121 and three
            // new orders, it becomes 123.
            if (pedidosDesde != null) {
                repo.fijarConsecutivo(tenant, TipoConsecutivo.PEDIDO.name(),
                        pedidosDesde - 1 + numerosPedidos.size(), true);
            }
            if (comprobantesDesde != null) {
                repo.fijarConsecutivo(tenant, TipoConsecutivo.COMPROBANTE_PAGO.name(),
                        comprobantesDesde - 1 + numerosComprobantes.size(), true);
            }
            // Combining stops here, so this business's preferences and logo are left as they are.
            return;
        }
        // Si no, el mayor entre el del archivo y el mayor número colocado.
        Map<String, Long> delArchivo = new HashMap<>();
        // A missing consecutivos node iterates as empty; an entry without a tipo lands under an
        // empty key that no sequence matches.
        for (JsonNode c : negocio.path("consecutivos")) {
            delArchivo.put(c.path("tipo").asString(""), c.path("ultimo").asLong(0));
        }
        for (TipoConsecutivo tipo : TipoConsecutivo.values()) {
            // Takes the larger of the file's last number and the highest number placed: file 40
            // and placed 45 gives 45, and a result of zero leaves the sequence untouched.
            long ultimo = Math.max(delArchivo.getOrDefault(tipo.name(), 0L),
                    mayorNumero.getOrDefault(tipo, 0L));
            if (ultimo > 0) {
                repo.fijarConsecutivo(tenant, tipo.name(), ultimo, false);
            }
        }

        // Preferencias del negocio del archivo.
        Map<String, Object> preferencias = new HashMap<>();
        // Absent text fields are stored as null.
        preferencias.put("tipo_negocio", texto(negocio.get("tipo_negocio")));
        for (String campo : List.of("nit", "direccion", "telefono", "condiciones_ticket")) {
            preferencias.put(campo, texto(negocio.get(campo)));
        }
        for (String campo : List.of("inicio_caja_min", "fin_caja_min", "dias_garantia")) {
            // Integer preferences must be integral JSON numbers; they are narrowed to int.
            Long valor = enteroONulo(negocio.get(campo), "negocio.json");
            preferencias.put(campo, valor == null ? null : valor.intValue());
        }
        JsonNode automatico = negocio.get("finalizado_automatico");
        // Anything other than a JSON boolean is stored as null.
        preferencias.put("finalizado_automatico",
                automatico != null && automatico.isBoolean() ? automatico.booleanValue() : null);
        repo.fijarPreferencias(tenant, preferencias);

        // The logo is optional; when absent, the stored logo is not touched.
        byte[] logo = paquete.logo();
        if (logo != null) {
            // Solo se revisa la cabecera PNG.
            if (!esPng(logo)) throw PaqueteLeido.invalido(
                    "El logo del archivo no es una imagen PNG.");
            repo.guardarLogo(tenant, logo);
        }
    }

    private static boolean esPng(byte[] bytes) {
        // Requires more than eight bytes and checks only the first four bytes of the PNG
        // signature.
        return bytes.length > 8 && (bytes[0] & 0xFF) == 0x89
                && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
    }

    // ---- Traducciones y rastro ------------------------------------------

    /** Traducción del id del archivo al nuevo id, por archivo. */
    private Map<UUID, UUID> mapa(String tabla) {
        // Created on first use, so an unknown table yields an empty map rather than null.
        return ids.computeIfAbsent(tabla, t -> new HashMap<>());
    }

    private Map<UUID, ImportacionCompletaRepository.Previo> previos(String tabla) {
        // Decides whether records remembered from earlier imports apply: always for people, for
        // catalogue tables only when combining, and for every other table unless replacing.
        boolean usar = switch (tabla) {
            // Las personas siempre miran lo recordado.
            case "cuentas", "accesos" -> true;
            // El catálogo, solo al combinar.
            case "tipos_prenda", "abreviaturas" -> combinar();
            default -> modo != ImportacionCompletaDtos.ModoImportacion.REEMPLAZAR;
        };
        if (!usar) return Map.of();
        // Read once per table and cached; pedidos and pagos_persona are first read by numerar, and
        // tabla reuses the cached result.
        return previos.computeIfAbsent(tabla, t -> repo.origenes(tenant, t));
    }

    /** Anota el rastro de un registro colocado o reutilizado. */
    private void anotarOrigen(String tabla, UUID origen, UUID registro, boolean reutilizado) {
        // A dry pass queues nothing.
        if (!guardar) return;
        origenes.add(new Object[]{tenant, importacionId, tabla, origen, registro, reutilizado});
    }

    private void guardarOrigenes(boolean todos) {
        // Partial flushes wait for at least 2000 entries; a full flush sends whatever is queued.
        if (!todos && origenes.size() < 2000) return;
        repo.guardarOrigenes(origenes);
        origenes.clear();
    }

    private static Map<String, UUID> enMinusculas(Map<String, UUID> mapa) {
        Map<String, UUID> resultado = new HashMap<>();
        // If two names differ only in case, only one of them keeps its id.
        mapa.forEach((k, v) -> resultado.put(k.toLowerCase(Locale.ROOT), v));
        return resultado;
    }

    private static boolean eliminado(JsonNode fila) {
        JsonNode eliminado = fila.get("eliminado");
        // Only a JSON true counts; a string or a missing value is not treated as deleted.
        return eliminado != null && eliminado.isBoolean() && eliminado.booleanValue();
    }

    // ---- Lectura del registro ------------------------------------------

    private static String texto(JsonNode valor) {
        // JSON null and a missing field both read as null.
        return valor == null || valor.isNull() ? null : valor.asString();
    }

    private static String minusculas(JsonNode valor) {
        String texto = texto(valor);
        // Blank text becomes null, so it never matches a key.
        return texto == null || texto.isBlank() ? null : texto.trim().toLowerCase(Locale.ROOT);
    }

    private static UUID uuid(JsonNode fila, String campo, String archivo) {
        UUID valor = uuidONulo(fila.get(campo), archivo);
        // A missing required id is reported as a broken reference.
        if (valor == null) throw roto(archivo);
        return valor;
    }

    private static UUID uuidONulo(JsonNode valor, String archivo) {
        if (valor == null || valor.isNull()) return null;
        try {
            // A malformed UUID is reported as an unreadable value, not as a broken reference.
            return UUID.fromString(valor.asString());
        } catch (IllegalArgumentException e) {
            throw noSeEntiende(archivo);
        }
    }

    private static long entero(JsonNode valor, String archivo) {
        Long numero = enteroONulo(valor, archivo);
        if (numero == null) throw noSeEntiende(archivo);
        return numero;
    }

    private static Long enteroONulo(JsonNode valor, String archivo) {
        if (valor == null || valor.isNull()) return null;
        // Floating values such as 3.0, and integers beyond long range, are rejected.
        if (!valor.isIntegralNumber() || !valor.canConvertToLong()) throw noSeEntiende(archivo);
        return valor.longValue();
    }

    private static BigDecimal decimal(JsonNode valor, String archivo) {
        if (valor == null || valor.isNull()) return null;
        // Any JSON number is accepted, including integers.
        if (!valor.isNumber()) throw noSeEntiende(archivo);
        return valor.decimalValue();
    }

    private static Instant instante(JsonNode valor, String archivo) {
        if (valor == null || valor.isNull()) return null;
        try {
            return Instant.parse(valor.asString());
        } catch (DateTimeParseException e) {
            throw noSeEntiende(archivo);
        }
    }

    /** Convierte un valor del archivo al tipo que la columna tiene aquí. */
    private static Object convertir(JsonNode valor, ImportacionCompletaRepository.Columna columna,
                                    String archivo) {
        if (valor == null || valor.isNull()) return null;
        try {
            // The database type name selects the conversion; a type not listed stops the import
            // with an internal error rather than a file error.
            return switch (columna.tipo()) {
                case "uuid" -> UUID.fromString(valor.asString());
                case "character varying", "text", "character" -> {
                    // Objects and arrays are rejected for text columns; numbers and booleans are
                    // stored as their text.
                    if (!valor.isValueNode()) throw noSeEntiende(archivo);
                    yield valor.asString();
                }
                case "integer", "smallint" -> {
                    long numero = entero(valor, archivo);
                    // Values outside int range are rejected instead of wrapping.
                    if (numero < Integer.MIN_VALUE || numero > Integer.MAX_VALUE) {
                        throw noSeEntiende(archivo);
                    }
                    yield (int) numero;
                }
                case "bigint" -> entero(valor, archivo);
                case "numeric" -> decimal(valor, archivo);
                case "boolean" -> {
                    if (!valor.isBoolean()) throw noSeEntiende(archivo);
                    yield valor.booleanValue();
                }
                case "timestamp with time zone" ->
                        OffsetDateTime.ofInstant(Instant.parse(valor.asString()), ZoneOffset.UTC);
                case "date" -> LocalDate.parse(valor.asString());
                // Binary columns arrive as Base64 text.
                case "bytea" -> Base64.getDecoder().decode(valor.asString());
                default -> throw new IllegalStateException(
                        "Tipo de columna sin conversión: " + columna);
            };
        } catch (IllegalArgumentException | DateTimeParseException e) {
            // Parse failures from UUIDs, timestamps, dates and Base64 all become the same
            // unreadable-value error.
            throw noSeEntiende(archivo);
        }
    }

    private static int tipoSql(String tipo) {
        // Must stay aligned with convertir, so that every convertible type has a bind type.
        return switch (tipo) {
            case "uuid" -> Types.OTHER;
            case "character varying", "text", "character" -> Types.VARCHAR;
            case "integer", "smallint" -> Types.INTEGER;
            case "bigint" -> Types.BIGINT;
            case "numeric" -> Types.NUMERIC;
            case "boolean" -> Types.BOOLEAN;
            case "timestamp with time zone" -> Types.TIMESTAMP_WITH_TIMEZONE;
            case "date" -> Types.DATE;
            case "bytea" -> Types.BINARY;
            default -> throw new IllegalStateException("Tipo de columna sin conversión: " + tipo);
        };
    }

    // ---- Errores --------------------------------------------------------

    private static RuntimeException roto(String archivo) {
        // Used both for missing required ids and for references to records the file does not
        // contain.
        return PaqueteLeido.invalido("El archivo está dañado: un registro de " + archivo
                + " apunta a otro que no viene en el archivo.");
    }

    private static RuntimeException duplicado(String archivo) {
        return PaqueteLeido.invalido("El archivo está dañado: " + archivo
                + " trae un registro repetido.");
    }

    private static RuntimeException noSeEntiende(String archivo) {
        return PaqueteLeido.invalido("El archivo está dañado: " + archivo
                + " trae un valor que no se entiende.");
    }
}
