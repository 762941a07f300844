/*
 * The simple import of clients, garment types or materials from the CSV text the export writes for
 * them (clientes.csv, tipos_de_prenda.csv, materiales.csv). Every row is checked the same way for
 * the preview and for the run: ERROR when it cannot be read or fails the same validation as the
 * create endpoints, OMITIDO when the business already has it under the full import's COMBINAR key
 * (or an earlier row of the file does), NUEVO otherwise. The run creates the NUEVO rows through
 * the existing services, all in one transaction.
 */
package com.welvitia.importacion;

import com.welvitia.clientes.ClienteService;
import com.welvitia.clientes.dto.ClienteDtos;
import com.welvitia.importacion.dto.ImportacionDtos.EstadoFila;
import com.welvitia.importacion.dto.ImportacionDtos.FilaImportacion;
import com.welvitia.importacion.dto.ImportacionDtos.ImportacionResponse;
import com.welvitia.importacion.dto.ImportacionDtos.TipoImportacion;
import com.welvitia.importacion.dto.ImportacionDtos.VistaPreviaResponse;
import com.welvitia.inventario.MaterialService;
import com.welvitia.inventario.domain.UnidadMedida;
import com.welvitia.inventario.dto.MaterialDtos;
import com.welvitia.tipoprenda.TipoPrendaService;
import com.welvitia.tipoprenda.dto.TipoPrendaDtos;

import jakarta.validation.Validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Importación sencilla desde el CSV de clientes, tipos de prenda o materiales. */
@Service
@Transactional
public class ImportacionService {

    /**
     * Gives the tenant's existing keys and garment type codes, read once per call to revisar.
     */
    private final ImportacionRepository repo;
    private final ClienteService clientes;
    private final TipoPrendaService tipos;
    private final MaterialService materiales;
    /**
     * Runs the Bean Validation constraints on each built request; any violations become the text
     * of one ERROR row.
     */
    private final Validator validador;

    public ImportacionService(ImportacionRepository repo, ClienteService clientes,
            TipoPrendaService tipos, MaterialService materiales, Validator validador) {
        this.repo = repo;
        this.clientes = clientes;
        this.tipos = tipos;
        this.materiales = materiales;
        this.validador = validador;
    }

    /** Una fila revisada y, si es nueva, lo que se crearía. */
    private record Revisada(FilaImportacion fila, Object solicitud) {}

    /** Qué pasaría con cada fila, sin guardar nada. */
    @Transactional(readOnly = true)
    public VistaPreviaResponse vistaPrevia(UUID tenant, TipoImportacion tipo, String contenido) {
        // The preview drops the built requests and counts each state. For example, a file with one
        // new row, one already present and one with a bad number gives 1, 1 and 1.
        List<FilaImportacion> filas = revisar(tenant, tipo, contenido).stream().map(Revisada::fila).toList();
        return new VistaPreviaResponse(tipo, filas, contar(filas, EstadoFila.NUEVO),
                contar(filas, EstadoFila.OMITIDO), contar(filas, EstadoFila.ERROR));
    }

    /** Crea las filas nuevas; las que ya existen o tienen errores se dejan. */
    public ImportacionResponse importar(UUID tenant, TipoImportacion tipo, String contenido) {
        // Only created rows count as importados and only OMITIDO rows as omitidos. ERROR rows
        // count as neither, so 2 and 1 for a four-row file means one row had an error.
        long importados = 0;
        long omitidos = 0;
        // The file is checked again here rather than reusing a preview, so the comparison uses
        // what the database holds at import time.
        for (Revisada r : revisar(tenant, tipo, contenido)) {
            switch (r.fila().estado()) {
                case NUEVO -> {
                    // NUEVO rows carry the request that solicitud built for their tipo; error and
                    // omitted rows carry none.
                    switch (r.solicitud()) {
                        // An exception from any create leaves this transactional method, so the
                        // rows already created in this call are rolled back with it.
                        case ClienteDtos.CrearClienteRequest c -> clientes.crear(c, null);
                        case TipoPrendaDtos.GuardarTipoPrendaRequest t -> tipos.crear(t);
                        case MaterialDtos.CrearMaterialRequest m -> materiales.crear(m);
                        default -> throw new IllegalStateException("Fila sin solicitud");
                    }
                    importados++;
                }
                case OMITIDO -> omitidos++;
                case ERROR -> { }
            }
        }
        return new ImportacionResponse(tipo, importados, omitidos);
    }

    private List<Revisada> revisar(UUID tenant, TipoImportacion tipo, String contenido) {
        // Clients need the nombre and telefono columns, the other types only nombre. If one is
        // missing, LectorCsv throws before any row is checked.
        List<LectorCsv.Fila> filas = LectorCsv.leer(contenido, switch (tipo) {
            case CLIENTES -> List.of("nombre", "telefono");
            case TIPOS_DE_PRENDA, MATERIALES -> List.of("nombre");
        });
        // Phones are kept as stored; garment type and material names are lower-cased so they
        // compare with clave.
        Set<String> existentes = repo.claves(tenant, tipo);
        // This set grows as rows claim codes, so it covers both the database and the earlier rows
        // of the file.
        Set<Integer> codigos = tipo == TipoImportacion.TIPOS_DE_PRENDA ? repo.codigos(tenant) : Set.of();
        // Maps each key to the line of the first row that was accepted as NUEVO with it.
        Map<String, Integer> enElArchivo = new HashMap<>();
        List<Revisada> revisadas = new ArrayList<>();
        for (LectorCsv.Fila fila : filas) {
            // The summary is built from the raw cells before parsing, so ERROR rows still show
            // what they held.
            String resumen = resumen(tipo, fila);
            Object solicitud;
            try {
                // Unreadable numbers or units raise IllegalArgumentException, and its message
                // becomes the row's reason.
                solicitud = solicitud(tipo, fila);
            } catch (IllegalArgumentException e) {
                revisadas.add(error(fila, resumen, e.getMessage()));
                continue;
            }
            // Sorting keeps the joined message in the same order on every run.
            String invalida = validador.validate(solicitud).stream()
                    .map(v -> v.getPropertyPath() + ": " + v.getMessage())
                    .sorted().collect(Collectors.joining("; "));
            if (!invalida.isEmpty()) {
                revisadas.add(error(fila, resumen, invalida));
                continue;
            }
            String clave = clave(solicitud);
            Integer anterior = enElArchivo.get(clave);
            // The checks run in order: deleted in the file, present in the database, repeated in
            // the file, then code in use. A row gets only the first reason that applies.
            if (tipo == TipoImportacion.CLIENTES && si(fila.celda("eliminado"))) {
                revisadas.add(omitida(fila, resumen, "Está eliminado en el archivo."));
            } else if (existentes.contains(clave)) {
                revisadas.add(omitida(fila, resumen, "Ya existe."));
            } else if (anterior != null) {
                revisadas.add(omitida(fila, resumen, "Repetido: ya está en la línea " + anterior + "."));
            } else if (solicitud instanceof TipoPrendaDtos.GuardarTipoPrendaRequest t
                    && t.codigo() != null && !codigos.add(t.codigo())) {
                revisadas.add(error(fila, resumen, "El código " + t.codigo() + " ya está en uso."));
            } else {
                // Only NUEVO rows register their key, so a later duplicate of an ERROR or OMITIDO
                // row is judged on its own.
                enElArchivo.put(clave, fila.linea());
                revisadas.add(new Revisada(
                        new FilaImportacion(fila.linea(), resumen, EstadoFila.NUEVO, null), solicitud));
            }
        }
        return revisadas;
    }

    /** Lo que se crearía con la fila; IllegalArgumentException si una celda no se puede leer. */
    private static Object solicitud(TipoImportacion tipo, LectorCsv.Fila fila) {
        // A missing or empty text cell becomes "", while empty numeric cells become null through
        // entero and decimal.
        return switch (tipo) {
            case CLIENTES -> new ClienteDtos.CrearClienteRequest(fila.celda("nombre"),
                    fila.celda("apellido"), fila.celda("telefono"));
            case TIPOS_DE_PRENDA -> new TipoPrendaDtos.GuardarTipoPrendaRequest(fila.celda("nombre"),
                    entero(fila.celda("codigo"), "codigo"), decimal(fila.celda("precio_base"), "precio_base"));
            case MATERIALES -> {
                // An empty stock_minimo becomes zero, but an empty cantidad stays null.
                BigDecimal minimo = decimal(fila.celda("stock_minimo"), "stock_minimo");
                yield new MaterialDtos.CrearMaterialRequest(fila.celda("nombre"),
                        unidad(fila.celda("unidad")), minimo == null ? BigDecimal.ZERO : minimo,
                        decimal(fila.celda("cantidad"), "cantidad"));
            }
        };
    }

    /** La clave con que se compara: el teléfono del cliente o el nombre en minúsculas. */
    private static String clave(Object solicitud) {
        // Phones are only trimmed, while names are trimmed and lower-cased. So "  Lino " and
        // "lino" give the same key, but "300 1" and "3001" do not.
        return switch (solicitud) {
            case ClienteDtos.CrearClienteRequest c -> c.telefono().trim();
            case TipoPrendaDtos.GuardarTipoPrendaRequest t -> t.nombre().trim().toLowerCase(Locale.ROOT);
            case MaterialDtos.CrearMaterialRequest m -> m.nombre().trim().toLowerCase(Locale.ROOT);
            default -> throw new IllegalStateException("Solicitud desconocida");
        };
    }

    /**
     * Joins the non-empty parts with " · ". A client with nombre "Ana", an empty apellido and
     * telefono "300" gives "Ana · 300".
     */
    private static String resumen(TipoImportacion tipo, LectorCsv.Fila fila) {
        Stream<String> partes = switch (tipo) {
            case CLIENTES -> Stream.of((fila.celda("nombre") + " " + fila.celda("apellido")).trim(),
                    fila.celda("telefono"));
            case TIPOS_DE_PRENDA -> Stream.of(fila.celda("codigo"), fila.celda("nombre"),
                    fila.celda("precio_base"));
            case MATERIALES -> Stream.of(fila.celda("nombre"),
                    (fila.celda("cantidad") + " " + fila.celda("unidad")).trim());
        };
        return partes.filter(p -> !p.isEmpty()).collect(Collectors.joining(" · "));
    }

    /**
     * Error and omitted rows carry no request, so importar never creates them.
     */
    private static Revisada error(LectorCsv.Fila fila, String resumen, String motivo) {
        return new Revisada(new FilaImportacion(fila.linea(), resumen, EstadoFila.ERROR, motivo), null);
    }

    private static Revisada omitida(LectorCsv.Fila fila, String resumen, String motivo) {
        return new Revisada(new FilaImportacion(fila.linea(), resumen, EstadoFila.OMITIDO, motivo), null);
    }

    /**
     * Counts the rows in one state for the preview totals.
     */
    private static long contar(List<FilaImportacion> filas, EstadoFila estado) {
        return filas.stream().filter(f -> f.estado() == estado).count();
    }

    /**
     * Accepts "sí" or "si" in any case; any other text, including empty, means not deleted.
     */
    private static boolean si(String texto) {
        return texto.equalsIgnoreCase("sí") || texto.equalsIgnoreCase("si");
    }

    /**
     * An empty cell means no code (null). Text such as "12,5" or "abc" fails and becomes an ERROR
     * naming the column.
     */
    private static Integer entero(String texto, String columna) {
        if (texto.isEmpty()) return null;
        try {
            return Integer.valueOf(texto);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(columna + ": \"" + texto + "\" no es un número entero.");
        }
    }

    /** Coma decimal, como la escribe la exportación (12500,5). */
    private static BigDecimal decimal(String texto, String columna) {
        // The comma becomes a point before parsing, so "12500,5" reads as 12500.5. An empty cell
        // gives null, and the caller decides what that means.
        if (texto.isEmpty()) return null;
        try {
            return new BigDecimal(texto.replace(',', '.'));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(columna + ": \"" + texto + "\" no es un número.");
        }
    }

    /**
     * The text is upper-cased with the root locale and must equal a UnidadMedida constant name. An
     * empty cell also fails here, so a material with no unit is an ERROR row.
     */
    private static UnidadMedida unidad(String texto) {
        try {
            return UnidadMedida.valueOf(texto.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("unidad: \"" + texto + "\" no es una unidad conocida.");
        }
    }
}
