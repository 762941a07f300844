/*
 * Runs an external process with a time limit, merging its output and errors into a temp file that
 * is read once the process ends and then deleted. If the limit passes or the thread is
 * interrupted, the process and its children are killed and an IOException with the given action
 * text is thrown.
 */
package com.welvitia.local.copias;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

/**
 * Corre un proceso hasta un tope de tiempo y no más allá. La salida va a un
 * archivo temporal y no a un tubo.
 */
final class ProcesoConTope {

    private ProcesoConTope() {}

    /**
     * Devuelve la salida (con los errores juntos). Lanza IOException si se
     * pasa del tope, se interrumpe o termina con código distinto de cero.
     */
    static String ejecutar(ProcessBuilder pb, Duration tope, String que) throws IOException {
        // Created in the system temp folder, independent of the program's data folders.
        Path salida = Files.createTempFile("welvitia-proceso-", ".log");
        try {
            // A file never fills up and stalls the child the way an unread pipe can.
            pb.redirectErrorStream(true).redirectOutput(salida.toFile());
            Process p = pb.start();
            try {
                if (!p.waitFor(tope.toMillis(), TimeUnit.MILLISECONDS)) {
                    matar(p);
                    throw new IOException("Se demoró demasiado al " + que + ".");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                matar(p);
                throw new IOException("Se interrumpió al " + que + ".");
            }
            // Read only after the process ended, so the output is complete.
            String texto = Files.readString(salida, StandardCharsets.UTF_8).strip();
            // A non-zero exit carries the output in the message so the cause can be read.
            if (p.exitValue() != 0) throw new IOException("Falló al " + que + ": " + texto);
            return texto;
        } finally {
            borrar(salida);
        }
    }

    /** Mata el proceso junto con sus hijos y espera hasta 5 segundos a que terminen. */
    private static void matar(Process p) {
        // Children first, so none is left running after the parent dies.
        p.descendants().forEach(ProcessHandle::destroyForcibly);
        p.destroyForcibly();
        try {
            p.waitFor(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void borrar(Path archivo) {
        try {
            Files.deleteIfExists(archivo);
        } catch (IOException e) {
            // Se intenta borrarlo cuando el programa termine.
            archivo.toFile().deleteOnExit();
        }
    }
}
