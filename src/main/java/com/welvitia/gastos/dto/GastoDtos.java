/*
 * Request and response records for the expenses API. They cover the validated body used to create
 * or correct an expense, a paged listing with a total, the receipt for a payment to a person, and
 * the change history of an expense. The outer class is only a namespace for these nested records
 * and cannot be instantiated.
 */
package com.welvitia.gastos.dto;

import com.welvitia.common.plataforma.ConfiguracionPlataforma;
import com.welvitia.common.tiempo.Canal;
import com.welvitia.common.validation.MontoCop;
import com.welvitia.gastos.domain.AccionGasto;
import com.welvitia.gastos.domain.TipoGasto;
import com.welvitia.pedidos.domain.MetodoPago;

import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.Digits;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;

/** DTOs del API de Gastos y registro de pagos (feature "gastos"). */
public final class GastoDtos {

    /**
     * Regex used by Pattern on razon. The whole value must match, so at least one non-whitespace
     * character is required. Because . does not match line terminators, a razon that contains a
     * newline is rejected.
     */
    private static final String CON_TEXTO = ".*\\S.*";

    /**
     * The private constructor keeps this holder from being instantiated; only its nested types are
     * used.
     */
    private GastoDtos() {}

    // ── Gastos ──────────────────────────────────────────────────────────────

    /** Cuerpo para crear o corregir un gasto. */
    public record GuardarGastoRequest(
            @NotBlank @Size(max = 200) @Pattern(regexp = CON_TEXTO) String razon,
            @MontoCop @NotNull @DecimalMin(value = "0.01", message = "El monto debe ser mayor que cero")
            @Digits(integer = 10, fraction = 2) BigDecimal monto,
            @NotNull MetodoPago metodo,
            LocalDate fecha,
            /** null → GASTO operativo. */
            TipoGasto tipo,
            /** Acceso del beneficiario de un pago a persona. */
            UUID beneficiarioAccesoId,
            /** Detalle del pago (p.ej. "pago adelanto"). */
            @Size(max = 120) String detalle) {}

    /** Página de gastos + la suma filtrada. */
    public record PaginaGastosResponse(
            List<GastoResponse> contenido,
            int pagina,
            int tamano,
            long totalElementos,
            int totalPaginas,
            BigDecimal suma) {

        /**
         * Copies the paging metadata from a Spring Data Page. suma is taken as the caller passes
         * it and is not computed from the page content.
         */
        public static PaginaGastosResponse de(Page<GastoResponse> page, BigDecimal suma) {
            // getNumber is zero-based, and getSize is the requested page size, not the number of
            // items returned. For example, 45 matches at size 20 give totalPaginas 3, and page 2
            // holds 5 items while tamano stays 20.
            return new PaginaGastosResponse(page.getContent(), page.getNumber(), page.getSize(),
                    page.getTotalElements(), page.getTotalPages(), suma);
        }
    }

    /** Un gasto tal como lo ve el frontend. */
    public record GastoResponse(
            UUID id,
            String razon,
            BigDecimal monto,
            MetodoPago metodo,
            LocalDate fecha,
            Instant registrado,
            String registradoPor,
            TipoGasto tipo,
            /** Datos del pago a persona, si aplica. */
            PagoResponse pago,
            long version,
            boolean eliminado) {}

    /** Detalle de un pago a persona, si el gasto sale por ahí. */
    public record PagoResponse(
            UUID beneficiarioAccesoId,
            String beneficiario,
            String documento,
            long numero,
            String detalle) {}

    // ── Comprobante de pago a persona ───────────────────────────────────────

    /** Identificación del negocio emisor. */
    public record NegocioComprobante(String nombre, String nit, String direccion,
                                     String telefono, String logo) {}

    /**
     * Todo lo que el comprobante muestra: negocio + beneficiario +
     * concepto + monto/letras/método + quién registró y la empresa del
     * software con el que se emitió. Numerado y fechado.
     */
    public record ComprobanteResponse(
            NegocioComprobante negocio,
            long numero,
            LocalDate fecha,
            Instant registrado,
            String beneficiario,
            String documento,
            String concepto,
            String detalle,
            BigDecimal monto,
            String montoEnLetras,
            MetodoPago metodo,
            String registradoPor,
            /** Momento de emisión del comprobante. */
            Instant emitido,
            ConfiguracionPlataforma.Empresa software) {}

    // ── Historial ───────────────────────────────────────────────────────────

    /** Un cambio del gasto: acción + valores de→a + origen. */
    public record GastoCambioResponse(
            UUID id,
            UUID gastoId,
            AccionGasto accion,
            Instant fecha,
            String usuario,
            ValoresGasto antes,
            ValoresGasto despues,
            Canal canal,
            Instant sincronizadoEn) {}

    /**
     * Mirrors the four antes or despues snapshot columns of GastoCambio. The antes snapshot of a
     * creation row has all four columns null, because de leaves that side unset.
     */
    public record ValoresGasto(String razon, BigDecimal monto, MetodoPago metodo, LocalDate fecha) {}
}
