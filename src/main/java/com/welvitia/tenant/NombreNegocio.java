/*
 * Enforces unique business names by comparing the key from Tenant.claveNombre against tenants
 * whose eliminadoEn is null. It can check every such tenant, or every one except the tenant being
 * edited. NegocioService.actualizar calls validarDisponible before changing anything, and
 * confirmar reserves the key once when an account is confirmed.
 */
package com.welvitia.tenant;

import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.ConflictoException;
import com.welvitia.tenant.domain.Tenant;

import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Unicidad del nombre del negocio entre los negocios no eliminados.
 */
@Component
public class NombreNegocio {

    private final TenantRepository tenants;

    public NombreNegocio(TenantRepository tenants) {
        this.tenants = tenants;
    }

    /**
     * ¿Está ocupado? {@code propia} exime al negocio que se edita (null en el alta, cuando
     * todavía no existe): un negocio no choca consigo mismo.
     */
    public boolean enUso(String nombre, UUID propia) {
        // The incoming name goes through the same claveNombre as the stored key, so two names
        // clash whenever their keys are equal.
        String clave = Tenant.claveNombre(nombre);
        return propia == null
                ? tenants.existsByNombreClaveAndEliminadoEnIsNull(clave)
                : tenants.existsByNombreClaveAndEliminadoEnIsNullAndIdNot(clave, propia);
    }

    /**
     * Valida antes de tocar nada: el rechazo en el formulario tiene que ser limpio. {@code propia}
     * exime al negocio que se edita (null en el alta).
     */
    public void validarDisponible(String nombre, UUID propia) {
        if (enUso(nombre, propia)) {
            throw new ConflictoException(CodigoError.NOMBRE_NEGOCIO_EN_USO,
                    "Ya existe un negocio llamado \"" + nombre.trim() + "\". Elige otro nombre.");
        }
    }

    /**
     * Reserva el nombre al confirmar la cuenta, una sola vez: si el negocio ya tiene la clave
     * reservada, se deja pasar.
     */
    public void confirmar(Tenant tenant) {
        // Once a key has been reserved, later calls return right away and repeat neither the check
        // nor the reservation.
        if (tenant.getNombreClave() != null) {
            return;
        }
        // The tenant's own id is passed, so the tenant never collides with itself while being
        // confirmed.
        if (enUso(tenant.getNombre(), tenant.getId())) {
            throw new ConflictoException(CodigoError.NOMBRE_NEGOCIO_EN_USO,
                    "Otro negocio ya se registró con el nombre \"" + tenant.getNombre()
                            + "\". Vuelve a registrarte con otro nombre.");
        }
        tenant.reservarNombre();
    }
}
