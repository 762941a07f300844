/*
 * Groups the request and response shapes of the SuperAdmin panel: platform counters, one row per
 * business, owner accounts, system settings and the cross-tenant action log. Request records
 * declare Jakarta Bean Validation limits: text gets @NotBlank and @Size, and number settings get
 * @Min and @Max (1 to 100 for an account's business cap, 1 to 90 trial days, 1 to 30 warning
 * days). These limits apply only where a caller validates the record, for example through @Valid
 * on a controller parameter. RecuperarRequest, OtorgarLicenciaRequest and FiltrosAcciones declare
 * none, so null fields reach whoever handles them. Response records carry no constraints.
 */
package com.welvitia.superadmin.dto;

import com.welvitia.common.tiempo.Canal;
import com.welvitia.tenant.domain.TipoNegocio;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/**
 * Contratos de API del panel SuperAdmin: vistas de la plataforma
 * y acciones sobre los negocios.
 */
public final class PlataformaDtos {

    /**
     * The private constructor keeps the holder from being instantiated; it only serves as a
     * namespace for the nested types.
     */
    private PlataformaDtos() {}

    /** Estado de la suscripción de un negocio desde la vista del SuperAdmin. */
    public enum EstadoPlataforma { ELIMINADO, EN_ELIMINACION, BLOQUEADO,
            /**
             * NegocioPlataformaResponse.estado reports one of these per row.
             * ResumenPlataformaResponse counts several of the same states as separate longs
             * (porVencer, sinPlan, bloqueados, enEliminacion). Nothing in this class decides which
             * state a business is in, so the order of the constants carries no rule here.
             */
            SIN_PLAN, POR_VENCER, LICENCIADO, PRUEBA }

    /** Tipos de acción registrados en la bitácora (incluye eventos del SuperAdmin). */
    public enum AccionSuperAdmin {
        /**
         * Both AccionResponse.accion and the optional FiltrosAcciones.accion use this type, so a
         * log filter can only name actions listed here. A constant added for a new kind of log
         * entry also becomes a valid filter value. Because every filter field is optional, a null
         * accion means the action is not restricted.
         */
        LICENCIA_OTORGADA, LICENCIA_LOCAL_EMITIDA, LICENCIA_LOCAL_REEMITIDA,
        LICENCIA_LOCAL_EXTRAS, LICENCIA_LOCAL_ELIMINADA, COPIA_LOCAL_ACTIVADA,
        NEGOCIO_DESACTIVADO, NEGOCIO_ACTIVADO, SOPORTE_INICIADO,
        SUPERADMIN_INVITADO, SUPERADMIN_ELIMINADO, INVITACION_SA_CANCELADA,
        CONFIGURACION_CAMBIADA, NEGOCIO_BLOQUEADO, NEGOCIO_DESBLOQUEADO,
        ELIMINACION_CANCELADA, DUENO_CAMBIADO, MAXIMO_NEGOCIOS
    }

    /** Contadores del encabezado del panel. */
    public record ResumenPlataformaResponse(
            long total, long activos, long enPrueba, long licenciados,
            long porVencer, long sinPlan, long bloqueados, long enEliminacion) {}

    /** Fila de la tabla de negocios. */
    public record NegocioPlataformaResponse(
            UUID id, String nombre, TipoNegocio tipoNegocio, String plan,
            Instant vence, EstadoPlataforma estado, boolean activo,
            Instant registro, Instant ultimoAcceso, long pedidos, long personas,
            String admin, String adminEmail, String telefono, String bloqueoMotivo,
            Instant eliminacionSolicitadaEn, Instant seBorraEl, String eliminacionOrigen,
            Instant eliminadoEn, boolean demo, boolean duenoCuentaEliminada) {}

    /** Un admin del negocio, para elegir al nuevo dueño. */
    public record AdminNegocioResponse(UUID cuentaId, String nombre, String email, boolean dueno) {}

    /** Cambiar de dueño: la cuenta del nuevo dueño. */
    public record CambiarDuenoRequest(@NotNull UUID cuentaId) {}

    /** Cuenta a promover al recuperar un negocio. */
    public record RecuperarRequest(UUID cuentaId) {}

    /** Motivo del bloqueo (máx. 300). */
    public record BloquearRequest(@NotBlank @Size(max = 300) String motivo) {}

    /** Justificación del acceso de soporte (máx. 250). */
    public record SoporteRequest(@NotBlank @Size(max = 250) String motivo) {}

    /** Otorgar o extender licencia: meses y días extra. */
    public record OtorgarLicenciaRequest(Integer meses, Integer dias) {}

    /** Filtros de la bitácora cross-tenant (todos opcionales). */
    public record FiltrosAcciones(UUID negocio, AccionSuperAdmin accion,
                                  String buscar, LocalDate desde, LocalDate hasta) {}

    /** Dueño de negocios: su cuenta, sus negocios y su plan. */
    public record DuenoResponse(UUID id, String nombre, String apellido, String email,
                                String telefono, boolean verificada, Instant registro,
                                Instant ultimoAcceso, List<String> negocios,
                                String plan, Instant vence,
                                int cantidadNegocios, int maximoNegocios) {}

    /** Tope de negocios que esta CUENTA puede crear, de 1 a 100. */
    public record CambiarMaximoRequest(@NotNull @Min(1) @Max(100) Integer maximo) {}

    /** Estado del correo de una persona. */
    public enum EstadoCorreoDueno { VERIFICADO, SIN_VERIFICAR }

    /** Si el SuperAdmin actual es el principal. */
    public record YoResponse(boolean principal) {}

    /** Configuración del sistema. */
    public record ConfiguracionSistemaResponse(
            int diasPrueba, int diasAviso, String empresaNombre, String empresaTelefono,
            String empresaWeb, boolean puedeEditar, Instant actualizadoEn, String actualizadoPor) {}

    /** Edición de la configuración del sistema. */
    public record GuardarConfiguracionRequest(
            @NotNull @Min(1) @Max(90) Integer diasPrueba,
            @NotNull @Min(1) @Max(30) Integer diasAviso,
            @Size(max = 80) String empresaNombre,
            @Size(max = 20) String empresaTelefono,
            @Size(max = 80) String empresaWeb) {}

    // --- Bitácora: acciones cross-tenant. ---

    public record AccionResponse(UUID id, AccionSuperAdmin accion, UUID negocioId,
                                 String negocio, String detalle, String superAdmin,
                                 Instant fecha, Canal canal, Instant sincronizadoEn) {}
}
