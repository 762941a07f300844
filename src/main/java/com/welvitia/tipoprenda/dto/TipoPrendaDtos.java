/*
 * Holds the records for saving and returning a tipo de prenda; only the save request carries Bean
 * Validation rules, and the responses mirror stored state, including the active flag and version.
 */
package com.welvitia.tipoprenda.dto;

import com.welvitia.common.validation.MontoCop;

import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.Digits;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.util.UUID;

public final class TipoPrendaDtos {

    private static final String CON_TEXTO = ".*\\S.*";

    public record GuardarTipoPrendaRequest(
            @NotBlank @Size(max = 60) @Pattern(regexp = CON_TEXTO) String nombre,
            @Min(value = 1, message = "El c\u00f3digo va de 1 a 999999")
            @Max(value = 999999, message = "El c\u00f3digo va de 1 a 999999") Integer codigo,
            @MontoCop @DecimalMin(value = "0", message = "El precio base no puede ser negativo")
            @Digits(integer = 10, fraction = 2) BigDecimal precioBase) {}

    public record TipoPrendaResponse(
            UUID id, String nombre, Integer codigo, BigDecimal precioBase,
            boolean activo, long version) {}

    /** De dónde sale el precio sugerido de una línea al elegir un tipo de prenda. */
    public enum OrigenPrecio { PRECIO_BASE, NINGUNO }

    public record PrecioSugeridoResponse(BigDecimal precio, OrigenPrecio origen) {}

    /**
     * Private so the class only groups its nested types.
     */
    private TipoPrendaDtos() {
    }
}
