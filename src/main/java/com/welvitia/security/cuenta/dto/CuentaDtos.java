/*
 * Request and response records for account self-management: changing the password, and reading or
 * updating three boolean preferences.
 */
package com.welvitia.security.cuenta.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.welvitia.common.validation.ContrasenaSegura;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

/** DTOs de la gestión de la cuenta de usuario. */
public final class CuentaDtos {

    /**
     * Not instantiable; it only holds the nested records.
     */
    private CuentaDtos() {}

    /**
     * Cambiar la propia contraseña. La nueva se valida con {@code @ContrasenaSegura}.
     */
    public record CambiarContrasenaRequest(
            @NotBlank @Size(max = 72) String contrasenaActual,
            @ContrasenaSegura String contrasenaNueva) {
    }

    /**
     * Preferencias. Parciales: cualquier combinación, pero al menos una.
     */
    public record PreferenciasRequest(
            Boolean enterSiguienteCampo,
            Boolean nombreUnCampo,
            Boolean enterCrearImprimir) {

        @AssertTrue(message = "Envía al menos una preferencia")
        @JsonIgnore
        public boolean isAlgunaPreferencia() {
            return enterSiguienteCampo != null || nombreUnCampo != null || enterCrearImprimir != null;
        }
    }

    /**
     * Primitives, so the response always carries all three values.
     */
    public record PreferenciasResponse(
            boolean enterSiguienteCampo, boolean nombreUnCampo, boolean enterCrearImprimir) {}

}
