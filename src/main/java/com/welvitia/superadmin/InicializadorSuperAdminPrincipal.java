/*
 * At startup under the prod profile, and inside one transaction, makes sure the account named by
 * the principal SuperAdmin property exists and carries the SuperAdmin flag. The configured address
 * is trimmed and lowercased before both the lookup and the creation, so the stored email and later
 * lookups use the same normalized form. Either branch ends in a single save through
 * CuentaRepository.
 */
package com.welvitia.superadmin;

import com.welvitia.security.cuenta.Cuenta;
import com.welvitia.security.cuenta.CuentaRepository;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Garantiza que la cuenta del SuperAdmin principal exista y tenga el flag, sin tocar la
 * contraseña de una cuenta existente (si ya existe, solo se le marca el flag; si no, se crea
 * "limpia": sin contraseña y verificada, para que entre por Google o cree su contraseña desde
 * "Mi cuenta").
 *
 * <p>Solo en el perfil {@code prod}.
 */
@Component
@Profile("prod")
public class InicializadorSuperAdminPrincipal implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(InicializadorSuperAdminPrincipal.class);

    private final CuentaRepository cuentas;
    private final SuperAdminProperties props;
    private final String nombre;
    private final String apellido;

    public InicializadorSuperAdminPrincipal(
            CuentaRepository cuentas,
            SuperAdminProperties props,
            @Value("${WELVITIA_SUPERADMIN_NOMBRE:Super}") String nombre,
            @Value("${WELVITIA_SUPERADMIN_APELLIDO:Admin}") String apellido) {
        this.cuentas = cuentas;
        this.props = props;
        this.nombre = nombre;
        this.apellido = apellido;
    }

    @Override
    @Transactional
    public void run(String... args) {
        String email = props.principal().trim().toLowerCase();
        // Repeated runs change nothing once the flag is set: an existing account that already has
        // it is neither saved nor logged, so restarts leave it untouched.
        cuentas.buscarPorEmail(email).ifPresentOrElse(existente -> {
            // La cuenta ya existe: se le marca el flag, sin contraseña ni verificación nuevas.
            if (!existente.isSuperAdmin()) {
                existente.setSuperAdmin(true);
                cuentas.save(existente);
                log.warn("La cuenta del SuperAdmin principal ya existia sin serlo; quedo marcada como SuperAdmin.");
            }
        }, () -> {
            // Creada "limpia": sin contraseña y verificada. Entra con Google o crea su contraseña
            // desde "Mi cuenta".
            Cuenta cuenta = new Cuenta();
            // The UUID is assigned here, not by the repository; nombre and apellido come from
            // WELVITIA_SUPERADMIN_NOMBRE and WELVITIA_SUPERADMIN_APELLIDO, defaulting to Super and
            // Admin.
            cuenta.setId(UUID.randomUUID());
            cuenta.setEmail(email);
            cuenta.setNombre(nombre);
            cuenta.setApellido(apellido);
            cuenta.setActivo(true);
            cuenta.setVerificada(true);
            cuenta.setSuperAdmin(true);
            cuentas.save(cuenta);
            log.info("Cuenta del SuperAdmin principal creada (sin contrasena: entra con Google o "
                    + "crea la contrasena desde Mi cuenta).");
        });
    }
}
