/*
 * Resolves members of the current tenant, taken from TenantContext, into display data by joining
 * each access to its account. Every lookup by access is limited to the current tenant, either in
 * the repository query or by comparing tenant ids, so an access of another tenant resolves as
 * absent or false. Names are built as first name, a space and last name. asignables and
 * nombresDeAccesos reuse nombresDeCuentas to load all accounts in one batch rather than one query
 * per access.
 */
package com.welvitia.empleados;

import com.welvitia.common.tenant.TenantContext;
import com.welvitia.empleados.dto.EmpleadoDtos;
import com.welvitia.security.acceso.Acceso;
import com.welvitia.security.acceso.AccesoRepository;
import com.welvitia.security.cuenta.Cuenta;
import com.welvitia.security.cuenta.CuentaRepository;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Resolución de los miembros del equipo hacia el resto de la app.
 *
 * <p>La identidad vive en {@link Cuenta} (nombre, apellido, documento); este directorio la relaciona
 * con el acceso de cada miembro.
 */
@Service
@Transactional(readOnly = true)
public class DirectorioEquipo {

    private final AccesoRepository accesoRepo;
    private final CuentaRepository cuentaRepo;

    public DirectorioEquipo(AccesoRepository accesoRepo, CuentaRepository cuentaRepo) {
        this.accesoRepo = accesoRepo;
        this.cuentaRepo = cuentaRepo;
    }

    /** Miembros activos del tenant para asignar trabajo, ordenados por nombre. */
    public List<EmpleadoDtos.MiembroAsignableResponse> asignables() {
        // Only active accesses of the current tenant are candidates, so inactive members never
        // appear.
        List<Acceso> accesos = accesoRepo.findByTenantIdAndActivoTrue(TenantContext.getTenantId());
        // One batch load of names for every account involved, instead of a lookup per access.
        Map<UUID, String> nombres = nombresDeCuentas(
                accesos.stream().map(Acceso::getCuentaId).toList());
        return accesos.stream()
                .map(a -> new EmpleadoDtos.MiembroAsignableResponse(a.getId(), nombres.get(a.getCuentaId())))
                .sorted(Comparator.comparing(m -> m.nombre(), String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /** ¿El acceso es un miembro activo de este tenant? */
    public boolean esMiembroActivo(UUID accesoId) {
        // A missing access, or one that belongs to another tenant, gives false, the same as an
        // inactive one.
        return accesoRepo.findDeTenant(accesoId, TenantContext.getTenantId())
                .map(Acceso::isActivo).orElse(false);
    }

    /** Quién es el miembro del equipo: nombre completo y documento. */
    public record Persona(String nombre, String documento) {}

    /** Datos de un miembro del tenant actual, o vacío si no es un miembro activo. */
    public Optional<Persona> personaActiva(UUID accesoId) {
        // Tenant-scoped lookup, then drop inactive accesses, then load the account; if any step
        // finds nothing the result is an empty Optional.
        return accesoRepo.findDeTenant(accesoId, TenantContext.getTenantId())
                .filter(Acceso::isActivo)
                .flatMap(a -> cuentaRepo.findById(a.getCuentaId()))
                .map(c -> new Persona(
                        c.getNombre() + " " + c.getApellido(),
                        c.getNumeroDocumento()));
    }

    /** Nombre legible de cada acceso, filtrando a los del tenant actual (un acceso ajeno no se resuelve). */
    public Map<UUID, String> nombresDeAccesos(Collection<UUID> accesoIds) {
        // Copying into a set drops repeated ids before the query, e.g. [a, a, b] becomes {a, b}.
        Set<UUID> ids = Set.copyOf(accesoIds);
        // Empty input returns an empty map without touching the repository.
        if (ids.isEmpty()) return Map.of();
        UUID tenant = TenantContext.getTenantId();
        // findAllById does not filter by tenant, so accesses of other tenants are removed here and
        // their ids are simply absent from the result.
        List<Acceso> accesos = accesoRepo.findAllById(ids).stream()
                .filter(a -> a.getTenantId().equals(tenant))
                .toList();
        Map<UUID, String> nombres = nombresDeCuentas(accesos.stream().map(Acceso::getCuentaId).toList());
        return accesos.stream()
                .collect(Collectors.toMap(Acceso::getId, a -> nombres.get(a.getCuentaId())));
    }

    /** Nombre legible de cada cuenta, para mostrar a quién le pertenece algo. */
    public Map<UUID, String> nombresDeCuentas(Collection<UUID> cuentaIds) {
        Set<UUID> ids = Set.copyOf(cuentaIds);
        if (ids.isEmpty()) return Map.of();
        // Ids with no matching account are left out of the map rather than mapped to a
        // placeholder.
        return cuentaRepo.findAllById(ids).stream()
                .collect(Collectors.toMap(Cuenta::getId,
                        c -> c.getNombre() + " " + c.getApellido()));
    }
}
