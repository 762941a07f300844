/*
 * Runs Flyway at startup, but first may collapse an old migration history down to its single V1
 * row. Before migrating, unificarHistorial inspects the history table over a JDBC connection taken
 * from Flyway's own DataSource. If the table is missing or V2 never succeeded, nothing changes. If
 * V2 succeeded without V13, startup stops. Otherwise it copies the history to a backup table and
 * deletes every non-V1 row in one transaction, then repair and migrate follow.
 */
package com.welvitia.common.config;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.flyway.autoconfigure.FlywayMigrationStrategy;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Estrategia de migración del arranque: antes de migrar, unifica el historial de Flyway de las
 * bases que traen las migraciones viejas (V2 a V13) dejando solo V1.
 *
 * <p>En bases frescas este bloque no hace nada: la migración pasa tal cual.
 */
@Configuration
public class MigracionesConfig {

    private static final Logger log = LoggerFactory.getLogger(MigracionesConfig.class);

    // Al unificar solo sobrevive la fila de V1; el resto del historial viejo se copia a RESPALDO.
    static final String V1 = "V1__esquema_inicial.sql";
    /**
     * A successful V2 row marks a database on the old scheme, and a successful V13 row shows that
     * scheme was applied to its end.
     */
    static final String V2_VIEJA = "V2__welvitia_local.sql";
    static final String V13_VIEJA = "V13__licencia_local_eliminada.sql";
    /**
     * The backup is created only when absent, so a later unification keeps the first copy.
     */
    static final String RESPALDO = "flyway_schema_history_v13";

    @Bean
    FlywayMigrationStrategy migrarConHistorialUnificado() {
        // Any exception from unificarHistorial propagates out of this lambda before migrate is
        // called, so startup stops with the schema untouched.
        return flyway -> {
            // Tras reescribir el historial se repara para que Flyway acepte el nuevo estado.
            if (unificarHistorial(flyway)) {
                flyway.repair();
            }
            flyway.migrate();
        };
    }

    /**
     * Quita del historial las filas de las migraciones viejas y deja solo V1. No toca el esquema;
     * solo reescribe el historial, guardando antes una copia en {@link #RESPALDO}.
     *
     * @return {@code true} si el historial se unificó
     */
    static boolean unificarHistorial(Flyway flyway) {
        var configuracion = flyway.getConfiguration();
        DataSource fuente = configuracion.getDataSource();
        String tabla = configuracion.getTable();

        try (Connection conexion = fuente.getConnection()) {
            // A fresh database has no history table, and a database without a successful V2 has
            // nothing to collapse, so both return false and only migrate runs.
            if (!existe(conexion, tabla) || !aplicada(conexion, tabla, V2_VIEJA)) return false;
            // V2 without V13 means the schema sits somewhere between them, so startup stops here
            // instead of reducing that history to V1.
            if (!aplicada(conexion, tabla, V13_VIEJA)) {
                throw new IllegalStateException("La base tiene las migraciones anteriores a medias (sin "
                        + V13_VIEJA + "): actualízala primero con la versión anterior de WelviTia.");
            }

            // Auto-commit is turned off so the backup and the delete commit or roll back together.
            // The finally block restores the previous mode before the connection is closed.
            boolean autocommit = conexion.getAutoCommit();
            conexion.setAutoCommit(false);
            try (Statement sql = conexion.createStatement()) {
                if (!existe(conexion, RESPALDO)) {
                    sql.execute("CREATE TABLE " + RESPALDO + " AS SELECT * FROM " + tabla);
                }
                // Under SQL rules a row with a NULL script does not satisfy <>, so it is kept.
                // Every other row except V1 is removed.
                int quitadas = sql.executeUpdate(
                        "DELETE FROM " + tabla + " WHERE script <> '" + V1 + "'");
                conexion.commit();
                log.warn("Historial de migraciones unificado: {} filas viejas quitadas (copia en {}).",
                        quitadas, RESPALDO);
            } catch (SQLException problema) {
                // Rollback undoes both the backup creation and the delete, and the error is
                // rethrown to the outer handler.
                conexion.rollback();
                throw problema;
            } finally {
                conexion.setAutoCommit(autocommit);
            }
            return true;
        } catch (SQLException problema) {
            throw new IllegalStateException("No se pudo unificar el historial de migraciones.", problema);
        }
    }

    private static boolean existe(Connection conexion, String tabla) throws SQLException {
        // PostgreSQL's to_regclass returns NULL for a name that does not resolve instead of
        // failing, so a missing table reads as false.
        try (PreparedStatement sql = conexion.prepareStatement("SELECT to_regclass(?) IS NOT NULL")) {
            sql.setString(1, tabla);
            try (ResultSet fila = sql.executeQuery()) {
                return fila.next() && fila.getBoolean(1);
            }
        }
    }

    /** ¿Se aplicó {@code script} con éxito al menos una vez? */
    private static boolean aplicada(Connection conexion, String tabla, String script) throws SQLException {
        // Only rows with success true count, so a failed V13 attempt still counts as not applied.
        // The table name is concatenated because identifiers cannot be bound as parameters.
        try (PreparedStatement sql = conexion.prepareStatement(
                "SELECT count(*) FROM " + tabla + " WHERE script = ? AND success")) {
            sql.setString(1, script);
            try (ResultSet fila = sql.executeQuery()) {
                return fila.next() && fila.getInt(1) > 0;
            }
        }
    }
}
