/*
 * Request and response records for the material inventory, checked with Jakarta Bean Validation.
 * Numeric fields allow at most ten integer digits and two decimals, which matches the precision
 * 12, scale 2 columns of Material and MovimientoMaterial. Text fields must contain at least one
 * non-space character.
 */
package com.welvitia.inventario.dto;

import com.welvitia.common.tiempo.Canal;
import com.welvitia.common.validation.Entero;
import com.welvitia.inventario.domain.TipoMovimientoMaterial;
import com.welvitia.inventario.domain.UnidadMedida;

import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.Digits;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

/**
 * DTOs del inventario de materiales.
 */
public final class MaterialDtos {

    private MaterialDtos() {}

    // Exige al menos un carácter que no sea espacio.
    private static final String CON_TEXTO = ".*\\S.*";

    public record CrearMaterialRequest(
            @NotBlank @Size(max = 80) @Pattern(regexp = CON_TEXTO) String nombre,
            @NotNull UnidadMedida unidad,
            @Entero(message = "El stock mínimo es un número entero") @NotNull
                    @DecimalMin(value = "0", message = "El stock mínimo no puede ser negativo")
                    @Digits(integer = 10, fraction = 2) BigDecimal stockMinimo,
            @Entero(message = "La cantidad inicial es un número entero")
                    @DecimalMin(value = "0", message = "La cantidad inicial no puede ser negativa")
                    @Digits(integer = 10, fraction = 2) BigDecimal cantidadInicial) {}

    /**
     * Carries no quantity, in line with Material, where cantidad has no setter and changes only
     * through mover().
     */
    public record ActualizarMaterialRequest(
            @NotBlank @Size(max = 80) @Pattern(regexp = CON_TEXTO) String nombre,
            @NotNull UnidadMedida unidad,
            @Entero(message = "El stock mínimo es un número entero") @NotNull
                    @DecimalMin(value = "0", message = "El stock mínimo no puede ser negativo")
                    @Digits(integer = 10, fraction = 2) BigDecimal stockMinimo) {}

    /**
     * The 0.01 minimum keeps cantidad strictly positive, as the movement record expects, and only
     * tipo gives the direction.
     */
    public record RegistrarMovimientoRequest(
            @NotNull TipoMovimientoMaterial tipo,
            @Entero(message = "La cantidad es un número entero") @NotNull
                    @DecimalMin(value = "0.01", message = "La cantidad debe ser mayor que cero")
                    @Digits(integer = 10, fraction = 2) BigDecimal cantidad,
            @NotBlank @Size(max = 200) @Pattern(regexp = CON_TEXTO) String razon) {}

    /**
     * Mirrors a material's stored state plus the derived stockBajo flag and a version number.
     */
    public record MaterialResponse(
            UUID id,
            String nombre,
            UnidadMedida unidad,
            BigDecimal cantidad,
            BigDecimal stockMinimo,
            boolean stockBajo,
            boolean activo,
            Instant actualizadoEn,
            long version) {}

    public record MovimientoMaterialResponse(
            UUID id,
            UUID materialId,
            TipoMovimientoMaterial tipo,
            BigDecimal cantidad,
            String razon,
            BigDecimal cantidadResultante,
            UnidadMedida unidad,
            Instant registrado,
            String registradoPor,
            Canal canal,
            Instant sincronizadoEn) {}
}
