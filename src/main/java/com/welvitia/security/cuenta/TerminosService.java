/*
 * Records which version of the Terms each account accepted, and reports whether an account still
 * owes acceptance of the current version. `aceptar` checks the version the user read against
 * `VERSION_VIGENTE` and then delegates to `aceptarVigente`, which inserts one row per account and
 * version. `pendiente` reads that same table with the same constant, so raising the constant
 * leaves every owner pending again. JPA and JDBC share the transaction, which is why the pending
 * JPA changes are flushed first.
 */
package com.welvitia.security.cuenta;

import com.welvitia.common.edicion.Edicion;
import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.ConflictoException;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.UUID;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Aceptación de los Términos: registra qué versión aceptó cada cuenta.
 */
@Service
public class TerminosService {

    /**
     * Versión vigente. Subirla deja pendientes las aceptaciones de versiones previas.
     */
    public static final String VERSION_VIGENTE = "2.1";

    private final NamedParameterJdbcTemplate jdbc;
    private final Edicion edicion;
    /**
     * Injected by the persistence context and used only to flush before the JDBC insert.
     */
    @PersistenceContext
    private EntityManager entityManager;

    public TerminosService(NamedParameterJdbcTemplate jdbc, Edicion edicion) {
        this.jdbc = jdbc;
        this.edicion = edicion;
    }

    /**
     * Deja testimonio de la versión vigente; una aceptación repetida no se duplica.
     */
    @Transactional
    public void aceptarVigente(UUID cuentaId) {
        // Vuelca los cambios JPA pendientes antes del INSERT por JDBC.
        entityManager.flush();
        // `ON CONFLICT (cuenta_id, version) DO NOTHING` turns a repeated acceptance into a no-op,
        // so the random id is used only when a row is actually inserted.
        jdbc.update(
                """
                INSERT INTO aceptaciones_terminos (id, cuenta_id, version)
                VALUES (:id, :cuenta, :version)
                ON CONFLICT (cuenta_id, version) DO NOTHING
                """,
                new MapSqlParameterSource("id", UUID.randomUUID())
                        .addValue("cuenta", cuentaId)
                        .addValue("version", VERSION_VIGENTE));
    }

    /**
     * Acepta la versión leída por el usuario; si no es la vigente, aborta con conflicto.
     */
    @Transactional
    public void aceptar(UUID cuentaId, String version) {
        // For example, a client that read "2.0" while the constant is "2.1" gets the conflict, and
        // a null version also fails because `equals` on the constant returns false.
        if (!VERSION_VIGENTE.equals(version)) {
            throw new ConflictoException(
                    CodigoError.TERMINOS_DESACTUALIZADOS,
                    "Los términos cambiaron. Vuelve a cargar la página y léelos de nuevo.");
        }
        aceptarVigente(cuentaId);
    }

    /**
     * Indica si la cuenta es dueña de algún tenant no eliminado y aún no aceptó la versión
     * vigente. En la edición local nunca hay aceptación pendiente.
     */
    public boolean pendiente(UUID cuentaId) {
        // The local edition returns false without querying.
        if (edicion.esLocal()) {
            return false;
        }
        // Both conditions must hold, so an account with no live tenant is never pending.
        // `Boolean.TRUE.equals` turns a null result into false.
        return Boolean.TRUE.equals(jdbc.queryForObject(
                """
                SELECT EXISTS (SELECT 1 FROM tenants t
                                WHERE t.dueno_cuenta_id = :cuenta
                                  AND t.eliminacion_solicitada_en IS NULL)
                   AND NOT EXISTS (SELECT 1 FROM aceptaciones_terminos a
                                    WHERE a.cuenta_id = :cuenta AND a.version = :version)
                """,
                new MapSqlParameterSource("cuenta", cuentaId).addValue("version", VERSION_VIGENTE),
                Boolean.class));
    }
}
