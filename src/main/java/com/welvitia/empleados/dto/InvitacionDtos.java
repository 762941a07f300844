/*
 * Records of the invitation endpoints: the pending invitation shown to the admin, what the accept
 * screen shows, and the acceptance body. The password is optional there, since an account that
 * already has one or a Google link keeps it; InvitacionService asks for it when it is missing.
 */
package com.welvitia.empleados.dto;

import com.welvitia.common.validation.ContrasenaSegura;

import jakarta.validation.constraints.AssertTrue;

import java.time.Instant;
import java.util.UUID;

public final class InvitacionDtos {

    private InvitacionDtos() {}

    public record InvitacionResponse(UUID id, String email, String nombre, String apellido, String rol,
                                     Instant expira, Instant creadoEn, UUID accesoId) {}

    public record InvitacionInfo(String negocio, String email, String nombre, boolean requiereContrasena) {}

    /** La contraseña puede faltar; si viene, cumple la regla de {@link ContrasenaSegura}. */
    public record AceptarInvitacionRequest(String contrasena) {

        @AssertTrue(message = "La contraseña debe tener al menos 8 caracteres, con letras y números "
                + "(máximo 72 bytes)")
        public boolean isContrasenaValida() {
            return contrasena == null || contrasena.isBlank()
                    || new ContrasenaSegura.Validador().isValid(contrasena, null);
        }
    }
}
