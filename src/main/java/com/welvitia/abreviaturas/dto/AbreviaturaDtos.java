/*
 * Holds the request and response records for abbreviations.
 */
package com.welvitia.abreviaturas.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.util.UUID;

public final class AbreviaturaDtos {

    private AbreviaturaDtos() {}

    /**
     * The key is 1–20 characters with no whitespace at all; the value is up to 60 characters with
     * at least one non-blank character.
     */
    public record GuardarAbreviaturaRequest(
            @NotBlank @Size(max = 20) @Pattern(regexp = "\\S+", message = "La abreviatura no lleva espacios") String clave,
            @NotBlank @Size(max = 60) @Pattern(regexp = ".*\\S.*") String valor
    ) {}

    /**
     * version is the value a client must send in If-Match to update this abbreviation.
     */
    public record AbreviaturaResponse(UUID id, String clave, String valor, long version) {}
}
