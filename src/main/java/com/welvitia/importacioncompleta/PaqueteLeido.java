/*
 * Opens a WelviTia export .zip and checks it before any of its data is handed out. `abrir` checks
 * the entry names, then reads the manifest and rejects packages whose format or schema is newer
 * than the server. It then hashes and measures every file the manifest lists, against a shared
 * decompression budget, and records the declared record counts. Only after all that does it return
 * an instance. Callers then read `negocio()`, `logo()` and `lineas(...)` from the still-open zip,
 * and must call `close()` when done.
 */
package com.welvitia.importacioncompleta;

import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.ReglaNegocioException;
import com.welvitia.common.exception.SolicitudInvalidaException;
import com.welvitia.exportacion.PaqueteWelvitia;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.ObjectReader;

/** Paquete WelviTia abierto con defensas de Zip Slip, Zip Bomb, tamaños y huellas. */
final class PaqueteLeido implements Closeable {

    /**
     * Compared against `zip.size()` in `revisarEntradas`, so a package with 201 or more entries
     * fails before any entry is read.
     */
    static final int MAXIMO_ENTRADAS = 200;
    /**
     * The `2L` keeps the product in long arithmetic: 2 * 1024 * 1024 * 1024 = 2147483648, which is
     * one past `Integer.MAX_VALUE`. This is a total shared by all files listed in the manifest,
     * not a per-file limit.
     */
    static final long MAXIMO_DESCOMPRIMIDO = 2L * 1024 * 1024 * 1024;
    /**
     * Serves two purposes: it caps whole-file reads of the manifest and `negocio.json` in
     * `leerTodo`, and it caps the length of each newline-separated line in `medir`.
     */
    static final int MAXIMO_LINEA = 1024 * 1024;
    static final int MAXIMO_LOGO = 5 * 1024 * 1024;

    private static final String CARPETA = "welvitia/";
    private static final String MANIFIESTO = CARPETA + "manifiesto.json";
    static final String NEGOCIO = "negocio.json";
    static final String LOGO = "logo.png";
    /** Lo mínimo que toda exportación debe traer: omitir uno es un paquete alterado. */
    private static final List<String> OBLIGATORIOS = obligatorios();

    /**
     * Builds the list once, in a fixed order: the business file, people, one `.jsonl` per entry of
     * `PaqueteWelvitia.TABLAS`, then the guarantee and access files. `List.copyOf` makes the result
     * unmodifiable.
     */
    private static List<String> obligatorios() {
        List<String> nombres = new ArrayList<>();
        nombres.add(NEGOCIO);
        nombres.add("personas.jsonl");
        for (String tabla : PaqueteWelvitia.TABLAS) nombres.add(tabla + ".jsonl");
        nombres.add("garantia_prendas.jsonl");
        nombres.add("acceso_roles.jsonl");
        nombres.add("acceso_permisos.jsonl");
        return List.copyOf(nombres);
    }

    /**
     * Stays open for the whole life of the instance, because `negocio`, `logo` and `lineas` all
     * read from it lazily.
     */
    private final ZipFile zip;
    private final ObjectReader lector;
    private final Manifiesto manifiesto;

    record Manifiesto(
        int formato,
        String esquema,
        UUID exportacionId,
        Instant exportadoEn,
        String edicion,
        String negocio) {
    }

    /**
     * Filled only by `revisarHuellas`, keyed by name without the `welvitia/` prefix. It holds the
     * declared record count, which is -1 when a non-`.jsonl` entry declares none.
     */
    private final Map<String, Long> registros = new HashMap<>();

    private PaqueteLeido(ZipFile zip, ObjectReader lector, Manifiesto manifiesto) {
        this.zip = zip;
        this.lector = lector;
        this.manifiesto = manifiesto;
    }

    /**
     * Any `RuntimeException` thrown after the zip opens closes it before propagating, so a
     * rejected package never leaks the file handle.
     */
    static PaqueteLeido abrir(Path archivo, ObjectMapper json, String esquemaServidor) {
        ZipFile zip;
        try {
            // Entry names are decoded as UTF-8, so the name checks and the manifest lookups
            // compare the same text.
            zip = new ZipFile(archivo.toFile(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw invalido("El archivo no es un .zip de WelviTia o está dañado.");
        }
        try {
            // Floating-point numbers come back as `BigDecimal`, so decimal amounts in the export
            // keep their exact digits instead of being rounded to `double`.
            ObjectReader lector = json.readerFor(JsonNode.class)
                .with(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
            revisarEntradas(zip);
            ZipEntry manifiestoEntry = zip.getEntry(MANIFIESTO);
            if (manifiestoEntry == null) {
                throw invalido("El archivo no trae la copia completa de WelviTia (welvitia/manifiesto.json):"
                    + " expórtalo de nuevo desde Mi negocio.");
            }
            JsonNode manifiestoJson = arbol(lector, leerTodo(zip, manifiestoEntry, MAXIMO_LINEA));
            Manifiesto manifiesto = manifiesto(manifiestoJson);
            // A format above PaqueteWelvitia.FORMATO, or a schema newer than the server's, is reported as a business
            // rule error rather than a damaged file. For example, schema `"3.2"` against server
            // `"3.10"` passes, because 2 < 10.
            if (manifiesto.formato() > PaqueteWelvitia.FORMATO
                || compararVersiones(manifiesto.esquema(), esquemaServidor) > 0) {
                throw new ReglaNegocioException(CodigoError.IMPORTACION_VERSION_NUEVA,
                    "Este archivo viene de una versión de WelviTia más nueva: actualiza WelviTia para importarlo.");
            }
            PaqueteLeido paquete = new PaqueteLeido(zip, lector, manifiesto);
            // This runs on the new instance because it fills `registros`, which `logo()` and
            // `registros()` later depend on.
            paquete.revisarHuellas(manifiestoJson.path("archivos"));
            return paquete;
        } catch (RuntimeException e) {
            cerrar(zip);
            throw e;
        }
    }

    Manifiesto manifiesto() {
        return manifiesto;
    }

    /**
     * No null check is needed here: `abrir` has already required `negocio.json` to be listed and
     * present, or it would have failed.
     */
    JsonNode negocio() {
        ZipEntry entrada = zip.getEntry(CARPETA + NEGOCIO);
        return arbol(lector, leerTodo(zip, entrada, MAXIMO_LINEA));
    }

    byte[] logo() {
        ZipEntry entrada = zip.getEntry(CARPETA + LOGO);
        // Returns null both when the entry is missing and when the manifest did not list it, so an
        // unlisted logo is never read.
        if (entrada == null || !registros.containsKey(LOGO)) return null;
        return leerTodo(zip, entrada, MAXIMO_LOGO);
    }

    /**
     * Files not listed in the manifest report 0.
     */
    long registros(String archivo) {
        return registros.getOrDefault(archivo, 0L);
    }

    /** Recorre el JSON Lines línea a línea, sin cargar el archivo completo en memoria. */
    Iterable<JsonNode> lineas(String archivo) {
        ZipEntry entrada = zip.getEntry(CARPETA + archivo);
        return () -> {
            try {
                InputStream bytes = zip.getInputStream(entrada);
                BufferedReader texto = new BufferedReader(
                    new InputStreamReader(bytes, StandardCharsets.UTF_8));
                return new Iterator<>() {
                    private String siguiente = leer();

                    private String leer() {
                        try {
                            String linea = texto.readLine();
                            if (linea == null) texto.close();
                            return linea;
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    }

                    @Override public boolean hasNext() {
                        return siguiente != null;
                    }

                    @Override public JsonNode next() {
                        if (siguiente == null) throw new NoSuchElementException();
                        JsonNode nodo = arbol(lector, siguiente);
                        // The cursor advances before the object check, so a non-object line throws
                        // after the next line has already been read. JSON parse errors surface
                        // here as `invalido`.
                        siguiente = leer();
                        if (!nodo.isObject()) {
                            throw invalido("El archivo " + archivo + " tiene una línea dañada.");
                        }
                        return nodo;
                    }
                };
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }

    @Override
    public void close() {
        cerrar(zip);
    }

    /**
     * Rejects any name containing `..`, a leading `/`, a backslash or a colon, across all entries,
     * including ones the manifest never lists.
     */
    private static void revisarEntradas(ZipFile zip) {
        if (zip.size() > MAXIMO_ENTRADAS) {
            throw invalido("El archivo trae demasiados archivos adentro: no es una exportación.");
        }
        Enumeration<? extends ZipEntry> entradas = zip.entries();
        while (entradas.hasMoreElements()) {
            String nombre = entradas.nextElement().getName();
            if (nombre.contains("..") || nombre.startsWith("/") || nombre.contains("\\")
                || nombre.contains(":")) {
                throw invalido("El archivo trae rutas no permitidas: no es una exportación.");
            }
        }
    }

    /**
     * Fails on a non-integer format, a missing or blank text field, a malformed UUID, or a
     * timestamp that is not ISO-8601. All of these become the same "damaged manifest" error.
     */
    private static Manifiesto manifiesto(JsonNode json) {
        try {
            JsonNode formato = json.get("formato");
            if (formato == null || !formato.canConvertToInt()) {
                throw invalido("El manifiesto del archivo está dañado.");
            }
            return new Manifiesto(
                formato.intValue(),
                texto(json, "esquema"),
                UUID.fromString(texto(json, "exportacionId")),
                Instant.parse(texto(json, "exportadoEn")),
                texto(json, "edicion"),
                texto(json.path("negocio"), "nombre"));
        } catch (IllegalArgumentException | DateTimeParseException e) {
            throw invalido("El manifiesto del archivo está dañado.");
        }
    }

    /**
     * Accepts only a JSON string with non-whitespace content. Numbers, nulls and blank strings all
     * fail with the field name in the message.
     */
    private static String texto(JsonNode json, String campo) {
        JsonNode valor = json.get(campo);
        if (valor == null || !valor.isString() || valor.asString().isBlank()) {
            throw invalido("El manifiesto del archivo está dañado (falta " + campo + ").");
        }
        return valor.asString();
    }

    private void revisarHuellas(JsonNode archivos) {
        if (!archivos.isArray()) throw invalido("El manifiesto del archivo está dañado.");
        long descomprimido = 0;
        for (JsonNode meta : archivos) {
            String nombre = meta.path("nombre").asString("");
            String huella = meta.path("sha256").asString("");
            // Each listed name must sit under `welvitia/` and carry a non-empty hash. The manifest
            // itself need not list its own file.
            if (!nombre.startsWith(CARPETA) || nombre.contains("..") || huella.isBlank()) {
                throw invalido("El manifiesto del archivo está dañado.");
            }
            ZipEntry entrada = zip.getEntry(nombre);
            if (entrada == null) throw danado();
            // Passes the remaining budget, so earlier files shrink what later ones may use. If the
            // first file is 1.5 GiB, the next may decompress only 0.5 GiB before failing.
            Lectura lectura = medir(entrada, MAXIMO_DESCOMPRIMIDO - descomprimido);
            descomprimido += lectura.bytes();
            // The hex comparison ignores case, so an uppercase digest in the manifest still
            // matches.
            if (!lectura.huella().equalsIgnoreCase(huella)) throw danado();
            String corto = nombre.substring(CARPETA.length());
            long declarados = meta.path("registros").asLong(-1);
            // Only `.jsonl` counts are checked. Lines are counted by `'\n'` bytes, so a final line
            // without a newline is not counted. A duplicated name is hashed twice and charged
            // twice against the budget.
            if (corto.endsWith(".jsonl") && declarados != lectura.lineas()) throw danado();
            registros.put(corto, declarados);
        }
        // Run after every listed file has passed, so a package that omits a required file fails
        // even if all its hashes match.
        for (String obligatorio : OBLIGATORIOS) {
            if (!registros.containsKey(obligatorio)) throw danado();
        }
    }

    private record Lectura(long bytes, long lineas, String huella) {
    }

    private Lectura medir(ZipEntry entrada, long maximo) {
        MessageDigest huella = sha256();
        long bytes = 0;
        long lineas = 0;
        long largoLinea = 0;
        byte[] buffer = new byte[65536];
        try (InputStream entradaBytes = zip.getInputStream(entrada)) {
            int leidos;
            // Enforces the byte budget before hashing each chunk, so reading stops at the first
            // chunk that crosses the limit.
            while ((leidos = entradaBytes.read(buffer)) > 0) {
                bytes += leidos;
                if (bytes > maximo) {
                    throw invalido("El archivo es demasiado grande al descomprimirlo.");
                }
                huella.update(buffer, 0, leidos);
                for (int i = 0; i < leidos; i++) {
                    if (buffer[i] == '\n') {
                        lineas++;
                        largoLinea = 0;
                    } else if (++largoLinea > MAXIMO_LINEA && !entrada.getName().endsWith(LOGO)) {
                        throw invalido("El archivo trae un registro demasiado grande.");
                    }
                }
            }
        } catch (IOException e) {
            throw danado();
        }
        return new Lectura(bytes, lineas, HexFormat.of().formatHex(huella.digest()));
    }

    private static byte[] leerTodo(ZipFile zip, ZipEntry entrada, int maximo) {
        try (InputStream bytes = zip.getInputStream(entrada)) {
            // Reads one byte past the limit so oversize can be detected. With 1048576 as the limit
            // it asks for 1048577 bytes, and a full result means the file is too large.
            byte[] contenido = bytes.readNBytes(maximo + 1);
            if (contenido.length > maximo) {
                throw invalido("El archivo trae un registro demasiado grande.");
            }
            return contenido;
        } catch (IOException e) {
            throw danado();
        }
    }

    private static JsonNode arbol(ObjectReader lector, byte[] contenido) {
        try {
            return lector.readTree(contenido);
        } catch (JacksonException e) {
            throw invalido("El archivo trae datos que no se pueden leer.");
        }
    }

    /**
     * The string overload exists so that `lineas` can parse each line without converting it back
     * to bytes. Both overloads map Jackson errors to the same message.
     */
    private static JsonNode arbol(ObjectReader lector, String contenido) {
        try {
            return lector.readTree(contenido);
        } catch (JacksonException e) {
            throw invalido("El archivo trae datos que no se pueden leer.");
        }
    }

    /**
     * Compares dot-separated numeric parts, padding the shorter version with zeros, so `"2"` and
     * `"2.0"` are equal and `"1.10"` is greater than `"1.9"`.
     */
    static int compararVersiones(String a, String b) {
        String[] partesA = a.split("\\.");
        String[] partesB = b.split("\\.");
        for (int i = 0; i < Math.max(partesA.length, partesB.length); i++) {
            long x = numero(i < partesA.length ? partesA[i] : "0");
            long y = numero(i < partesB.length ? partesB[i] : "0");
            if (x != y) return Long.compare(x, y);
        }
        return 0;
    }

    private static long numero(String parte) {
        try {
            return Long.parseLong(parte.trim());
        } catch (NumberFormatException e) {
            // A non-numeric part compares as the largest possible value, so `"2.x"` ranks above
            // `"2.5"` and a schema like that is treated as newer.
            return Long.MAX_VALUE;
        }
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Close failures are swallowed so that cleanup never hides the exception that triggered it.
     */
    private static void cerrar(ZipFile zip) {
        try {
            zip.close();
        } catch (IOException ignorada) {
        }
    }

    static SolicitudInvalidaException invalido(String mensaje) {
        return new SolicitudInvalidaException(CodigoError.IMPORTACION_ARCHIVO_INVALIDO, mensaje);
    }

    /**
     * Used for hash, count and read failures, where the bytes disagree with the manifest.
     */
    static SolicitudInvalidaException danado() {
        return invalido("El archivo está dañado o fue modificado: expórtalo de nuevo desde Mi negocio.");
    }
}
