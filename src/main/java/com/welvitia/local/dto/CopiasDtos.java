/*
 * Request and response records for backups: choosing the primary or secondary destination folder,
 * restoring a local or cloud copy with its key, and the single status the backup screen reads.
 * Bean Validation annotations cap every free text. The cloud restore accepts only names with the
 * automatic copy shape: the literal prefix, then digit groups of four, two and two separated by
 * hyphens, then the -auto.welvitia suffix. NubeResponse lists its copies with the cloud copy type
 * from the licence DTOs.
 */
package com.welvitia.local.dto;

import com.welvitia.licencialocal.dto.CopiaNubeDtos;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.time.Instant;
import java.util.List;

/** Contratos de las copias de seguridad: destino, historial y restaurar. */
public final class CopiasDtos {

    /**
     * Holds only the nested records; the private constructor keeps the class from being
     * instantiated.
     */
    private CopiasDtos() {}

    /** Carpeta donde guardar las copias, y si es la de respaldo secundaria. */
    public record DestinoRequest(@Size(max = 500) String carpeta, Boolean secundario) {
        /**
         * Treats a missing secundario flag as false, so callers get a plain boolean and need no
         * null check.
         */
        public boolean esSecundario() {
            return Boolean.TRUE.equals(secundario);
        }
    }

    /** Restaurar una copia local con su llave. */
    public record RestaurarRequest(
            @NotBlank @Size(max = 1000) String archivo,
            @NotBlank @Size(max = 4000) String llave) {}

    /** Última copia realizada con éxito. */
    public record UltimaCopia(Instant fecha, String archivo, long tamano, String carpeta, boolean enRespaldo) {}

    /** Último error de copia, si lo hubo. */
    public record ErrorCopia(Instant fecha, String mensaje) {}

    /** Una copia en el historial. */
    public record ArchivoCopia(String nombre, String ruta, Instant fecha, long tamano, boolean automatica) {}

    /** Todo lo que la pantalla necesita de un vistazo. */
    public record EstadoCopiasResponse(
            String destino,
            boolean destinoDisponible,
            String destinoSecundario,
            boolean secundarioDisponible,
            String carpetaRespaldo,
            UltimaCopia ultima,
            ErrorCopia error,
            /** Días desde la última copia. */
            Integer diasSinCopia,
            boolean avisar,
            List<ArchivoCopia> copias,
            /** Estado del respaldo en la nube. */
            NubeResponse nube) {

        /** Copia con la sección de nube anexada. */
        public EstadoCopiasResponse conNube(NubeResponse n) {
            // Records are immutable, so this returns a new status with the ten other components
            // copied and only nube replaced by n, while the receiver keeps its old nube.
            return new EstadoCopiasResponse(destino, destinoDisponible, destinoSecundario, secundarioDisponible,
                    carpetaRespaldo, ultima, error, diasSinCopia, avisar, copias, n);
        }
    }

    /** Estado del respaldo en la nube. */
    public record NubeResponse(
            boolean contratada,
            Instant copiaHasta,
            boolean vigente,
            Integer diasParaVencer,
            boolean avisarVencimiento,
            /** Cuándo se consultó al hub. */
            Instant consultada,
            boolean pendiente,
            ErrorCopia error,
            /** Las copias en la nube. */
            List<CopiaNubeDtos.CopiaNube> copias) {}

    /** Restaurar una copia de la nube con su llave; el nombre debe tener el formato de las copias automáticas. */
    public record RestaurarNubeRequest(
            @NotBlank @jakarta.validation.constraints.Pattern(regexp = CopiaNubeDtos.NOMBRE) String nombre,
            @NotBlank @Size(max = 4000) String llave) {}

    /** Restauración aceptada; {@code reiniciar} indica si hace falta reiniciar. */
    public record RestauradaResponse(String negocio, Instant fechaCopia, boolean reiniciar) {}
}
