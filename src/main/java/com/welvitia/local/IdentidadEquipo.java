/*
 * Supplies this device's code by passing an identifier to CodigoEquipo.desdeIdentificador. The
 * identifier is the configured welvitia.local.identificador-equipo value when it is not blank,
 * otherwise the MachineGuid read with reg.exe. The first successful result is kept in a volatile
 * field. Failures are not kept, so each call to codigo retries the read until one succeeds.
 */
package com.welvitia.local;

import com.welvitia.licencialocal.CodigoEquipo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * El código de esta máquina, calculado con {@link CodigoEquipo#desdeIdentificador}
 * a partir del MachineGuid del registro de Windows o de un identificador fijo
 * configurado.
 */
@Component
@ConditionalOnProperty(name = "welvitia.edicion", havingValue = "LOCAL")
public class IdentidadEquipo {

    private static final Logger log = LoggerFactory.getLogger(IdentidadEquipo.class);

    /**
     * Captures the first run of non-whitespace after the value name and REG_SZ type in reg query's
     * text output, ignoring case.
     */
    private static final Pattern VALOR =
            Pattern.compile("MachineGuid\\s+REG_SZ\\s+(\\S+)", Pattern.CASE_INSENSITIVE);

    /** Si se configura, manda sobre el MachineGuid del registro. */
    private final String identificadorFijo;

    /** Vacío cuando no se pudo leer; se vuelve a intentar en la siguiente consulta. */
    private volatile Optional<String> codigo;

    public IdentidadEquipo(@Value("${welvitia.local.identificador-equipo:}") String fijo) {
        // Trimmed, so a value made only of spaces counts as not configured and the registry is
        // read instead.
        this.identificadorFijo = fijo == null ? "" : fijo.trim();
    }

    /** El código del equipo, o vacío si no se pudo leer su identificador. */
    public Optional<String> codigo() {
        // The volatile field is read once into a local so the check and the return use the same
        // value. Two threads on a cold start may both compute and write it.
        Optional<String> conocido = codigo;
        if (conocido == null || conocido.isEmpty()) {
            conocido = calcular();
            codigo = conocido;
        }
        return conocido;
    }

    private Optional<String> calcular() {
        String identificador = identificadorFijo.isEmpty() ? leerMachineGuid() : identificadorFijo;
        return identificador == null
                ? Optional.empty() : Optional.of(CodigoEquipo.desdeIdentificador(identificador));
    }

    /**
     * Lee el MachineGuid con reg.exe, en la vista de 64 bits del registro;
     * nulo si no se pudo leer.
     */
    private static String leerMachineGuid() {
        try {
            // Error output is merged into standard output, so one read drains everything reg
            // prints.
            Process proceso = new ProcessBuilder("reg", "query",
                            "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid", "/reg:64")
                    .redirectErrorStream(true).start();
            String salida;
            try (InputStream entrada = proceso.getInputStream()) {
                // readAllBytes blocks until reg closes its output, so the ten-second wait below
                // mostly covers the exit after that.
                salida = new String(entrada.readAllBytes(), StandardCharsets.UTF_8);
            }
            if (!proceso.waitFor(10, TimeUnit.SECONDS)) {
                proceso.destroyForcibly();
                log.error("No se pudo leer el identificador del equipo: reg no respondió");
                return null;
            }
            Matcher m = VALOR.matcher(salida);
            // exitValue is only reached after waitFor returned true, so the process has already
            // ended here.
            if (proceso.exitValue() != 0 || !m.find()) {
                log.error("No se pudo leer el identificador del equipo (reg {})", proceso.exitValue());
                return null;
            }
            return m.group(1);
        } catch (IOException e) {
            log.error("No se pudo leer el identificador del equipo: {}", e.getMessage());
            return null;
        } catch (InterruptedException e) {
            // Restores the interrupt flag for callers; the code stays empty and is computed again
            // on the next call.
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
