/*
 * Holds the immutable records and enums exchanged by the full import between businesses. A preview
 * response and a confirmation response share the same shape: the import mode, per-entity counts,
 * and the people found in the file with the action chosen for each. The confirmation response adds
 * the import id, how many invitations were sent, any temporary-password accesses created, and
 * non-blocking warnings. The types hold data only and have no behaviour.
 */
package com.welvitia.importacioncompleta.dto;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/** DTOs de la migración completa entre negocios. */
public final class ImportacionCompletaDtos {

    /**
     * The private constructor keeps the outer class from being instantiated, so it serves only as
     * a namespace for the nested types.
     */
    private ImportacionCompletaDtos() {}

    /** Cómo aterrizan los datos en el negocio destino. */
    public enum ModoImportacion {
        /**
         * The same mode value appears in both the preview and the confirmation response. A caller
         * can check that the mode it confirmed matches the one the preview reported.
         */
        VACIO,
        REEMPLAZAR,
        COMBINAR
    }

    /** Registros que aporta la importación: {@code total = nuevos + existentes}. */
    public record Conteo(long total, long nuevos, long existentes) {}

    /**
     * Every component has the same type, Conteo, so the canonical constructor takes thirteen
     * positional arguments of one type. Swapping two of them still compiles but mislabels the
     * counts, so any construction must follow this component order exactly.
     */
    public record Conteos(
            Conteo clientes,
            Conteo tiposPrenda,
            Conteo abreviaturas,
            Conteo pedidos,
            Conteo prendas,
            Conteo abonos,
            Conteo gastos,
            Conteo comprobantes,
            Conteo materiales,
            Conteo movimientos,
            Conteo garantias,
            Conteo actividad,
            Conteo personas) {
    }

    /** Qué se hará con cada persona del archivo. */
    public enum AccionPersona {
        /**
         * Each PersonaEquipo carries exactly one of these values. The same person list appears in
         * the preview and again, as it ended up, in the confirmation response.
         */
        DUENO,
        YA_EN_EQUIPO,
        INVITAR,
        PEDIR_CORREO,
        CLAVE_TEMPORAL,
        NINGUNA
    }

    /** Una persona que aparece en el archivo. */
    public record PersonaEquipo(
            UUID origenId,
            String nombre,
            String apellido,
            String correo,
            String usuario,
            String rol,
            List<String> permisos,
            boolean esDueno,
            /** true: ya existe en el equipo del destino. */
            boolean enEquipo,
            /** La decisión que se tomará con esta persona. */
            AccionPersona accion) {
    }

    /** Acceso creado con clave temporal. */
    public record ClaveTemporal(String nombre, String apellido, String usuario, String claveTemporal) {
    }

    /** Resultado de la vista previa. */
    public record VistaPreviaCompletaResponse(
            String negocioOrigen,
            Instant exportadoEn,
            String edicionOrigen,
            /** El modo que se usará si se confirma. */
            ModoImportacion modo,
            /** false: no se puede importar aquí. */
            boolean permitido,
            /** Código de motivo cuando {@code permitido} = false. */
            String motivo,
            Conteos conteos,
            Long pedidosDesde,
            Long comprobantesDesde,
            /** Las personas que trae el archivo. */
            java.util.List<PersonaEquipo> personas,
            /** Si ya se importó este archivo: cuándo. */
            Instant yaImportado) {
    }

    /** Resultado de confirmar la importación. */
    public record ImportacionCompletaResponse(
            UUID importacionId,
            String negocioOrigen,
            ModoImportacion modo,
            Conteos conteos,
            Long pedidosDesde,
            Long comprobantesDesde,
            /** Las personas tal como quedaron. */
            java.util.List<PersonaEquipo> personas,
            int invitacionesEnviadas,
            /** Accesos con su clave temporal. */
            java.util.List<ClaveTemporal> clavesTemporales,
            /** Avisos no bloqueantes. */
            java.util.List<String> avisos) {
    }
}
