/*
 * Request and response records for local licences: issuing, reissuing, backup months, extras, key
 * validation, and views of a licence, an issuance, a deletion and an event. Several records add
 * shorter constructors that fill the remaining trailing fields with null. In EmitirRequest the
 * phone must be empty, or ten digits that begin with 3 or with 60 followed by a digit from 1 to 8.
 * Null also passes, because Bean Validation skips null for @Pattern, @Email and @Size, so only
 * negocio and versionMayor are really required.
 */
package com.welvitia.licencialocal.dto;

import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * DTOs de licencias locales.
 */
public final class LicenciaLocalDtos {

    private LicenciaLocalDtos() { }

    /**
     * Alta de un negocio nuevo. El teléfono y el correo son opcionales; cliente
     * y apellido también.
     */
    public record EmitirRequest(
            @Size(max = 120) String cliente,
            @Size(max = 60) String apellido,
            @Pattern(regexp = "^$|^(3\\d{9}|60[1-8]\\d{7})$",
                    message = "10 dígitos (3XX o 60X)")
            String telefono,
            @Email @Size(max = 120) String correo,
            @NotBlank @Size(max = 120) String negocio,
            @Size(max = 256) String codigoEquipo,
            @Min(1) int versionMayor,
            Boolean revision) {

        /** Constructor de compatibilidad: sin apellido. */
        public EmitirRequest(String cliente, String telefono, String correo,
                             String negocio, String codigoEquipo, int versionMayor,
                             Boolean revision) {
            // Delegates with apellido null, which passes the @Size check on that field.
            this(cliente, null, telefono, correo, negocio, codigoEquipo,
                    versionMayor, revision);
        }

        /** {@code true} si se pidió una licencia de revisión. */
        public boolean esRevision() {
            // Null and FALSE both mean an ordinary licence; only an explicit TRUE asks for a
            // review licence.
            return Boolean.TRUE.equals(revision);
        }
    }

    /**
     * Reissue to a machine: the code and the reason are required and negocio is optional.
     * sinLiberar is a nullable Boolean with no constraint.
     */
    public record ReemitirRequest(
            @NotBlank @Size(max = 256) String codigoEquipo,
            @NotBlank @Size(max = 300) String motivo,
            @Size(max = 120) String negocio,
            Boolean sinLiberar) {

        public ReemitirRequest(String codigoEquipo, String motivo, String negocio) {
            // Leaves sinLiberar null for callers that pass only three values.
            this(codigoEquipo, motivo, negocio, null);
        }
    }

    /** Meses de copia. */
    public record CopiaRequest(
            @Min(1) int meses) { }

    /**
     * The list itself must be present and may hold at most 50 codes, each one non-blank. An empty
     * list passes.
     */
    public record ExtrasRequest(
            @NotNull @Size(max = 50) List<@NotBlank String> extras) { }

    /** Un extra del catálogo. */
    public record ExtraResponse(String codigo, String nombre,
                                String descripcion) { }

    /**
     * The signed key may be up to 16384 characters here, while the cloud backup requests allow
     * 4000.
     */
    public record LlaveLocalRequest(
            @NotBlank @Size(max = 16384) String llave) { }

    /** Resultado de validar una llave. */
    public record VigenciaResponse(
            boolean vigente,
            String motivo,
            String llave,
            String nombre,
            String apellido) {

        /** Sin nombre ni apellido. */
        public VigenciaResponse(boolean vigente, String motivo, String llave) {
            this(vigente, motivo, llave, null, null);
        }
    }

    /** Representación de una licencia local, sin la llave firmada. */
    public record LicenciaResponse(
            UUID id,
            UUID cuentaId,
            String cliente,
            String correo,
            String telefono,
            String negocio,
            String codigoEquipo,
            int versionMayor,
            Instant creadaEn,
            Instant copiaHasta,
            String estadoCopia,
            Instant revisionHasta,
            List<String> extras,
            Instant liberadaEn,
            String clienteNombre,
            String clienteApellido) { }

    /** La llave firmada y su id. */
    public record EmisionResponse(UUID id, String llave) { }

    public record EliminacionResponse(UUID id, String negocio, String copiasNube) { }

    /**
     * meses is a boxed Integer, so an event can carry no value for it.
     */
    public record EventoResponse(
            UUID id, String accion, String codigoEquipo, String motivo,
            Integer meses, Instant copiaHasta, String superAdmin, String canal,
            Instant sincronizadoEn, Instant creadoEn) { }
}
