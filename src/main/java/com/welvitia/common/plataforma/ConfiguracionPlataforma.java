/*
 * Reads and writes the single platform configuration row, the one with id 1, through
 * named-parameter JDBC: trial and warning day counts, company contact data, and who last changed
 * the row and when. Each read method runs its own query and maps the row into one of the nested
 * records, so Valores, Empresa and Detalle are snapshots taken at call time rather than cached
 * state. Both writers stamp actualizado_en with the database's now() and actualizado_por with the
 * given account, so detalle() reports the most recent write of either kind.
 */
package com.welvitia.common.plataforma;

import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.UUID;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Acceso a la fila de configuración global de Welvitia
 * (configuracion_plataforma, siempre id=1): días de prueba, días de aviso y
 * datos de la empresa.
 */
@Component
public class ConfiguracionPlataforma {

    /**
     * Rangos permitidos de los días de prueba y de aviso.
     */
    public static final int MIN_PRUEBA = 1;
    /**
     * The bounds are inclusive, so trial periods run from 1 to 90 days and warnings from 1 to 30.
     * This class never compares stored or saved values against them itself.
     */
    public static final int MAX_PRUEBA = 90;
    public static final int MIN_AVISO = 1;
    public static final int MAX_AVISO = 30;

    private final NamedParameterJdbcTemplate jdbc;

    /**
     * Holds the day counts as stored. The Duration helpers turn them into whole 24-hour days, so a
     * diasPrueba of 14 gives 336 hours.
     */
    public record Valores(int diasPrueba, int diasAviso) {
        public Duration duracionPrueba() {
            return Duration.ofDays(diasPrueba);
        }

        public Duration anticipacionAviso() {
            return Duration.ofDays(diasAviso);
        }
    }

    public ConfiguracionPlataforma(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** Datos de la empresa detrás de Welvitia. */
    public record Empresa(String nombre, String telefono, String web) {}

    public Empresa empresa() {
        // queryForObject expects exactly one row, so if the id 1 row is missing Spring throws
        // instead of returning null. Null columns come back as null strings.
        return jdbc.queryForObject(
                "SELECT empresa_nombre, empresa_telefono, empresa_web "
                        + "FROM configuracion_plataforma WHERE id = 1",
                new MapSqlParameterSource(),
                (rs, i) -> new Empresa(
                        rs.getString("empresa_nombre"),
                        rs.getString("empresa_telefono"),
                        rs.getString("empresa_web")));
    }

    public void guardarEmpresa(Empresa empresa, UUID cuentaId) {
        // Overwrites all three company columns at once, so a null field in empresa clears that
        // column. The number of updated rows is not checked.
        jdbc.update("""
                UPDATE configuracion_plataforma
                   SET empresa_nombre = :nombre, empresa_telefono = :telefono, empresa_web = :web,
                       actualizado_en = now(), actualizado_por = :cuenta
                 WHERE id = 1
                """, new MapSqlParameterSource()
                .addValue("nombre", empresa.nombre())
                .addValue("telefono", empresa.telefono())
                .addValue("web", empresa.web())
                .addValue("cuenta", cuentaId));
    }

    /** Valores de la fila con la auditoría de su última modificación. */
    public record Detalle(Valores valores, Instant actualizadoEn, UUID actualizadoPor) {}

    public Detalle detalle() {
        // Reads with SELECT * and picks the columns by name. actualizado_en is read as an
        // OffsetDateTime and converted to an Instant.
        return jdbc.queryForObject("SELECT * FROM configuracion_plataforma WHERE id = 1",
                new MapSqlParameterSource(),
                (rs, i) -> new Detalle(
                        new Valores(rs.getInt("dias_prueba"), rs.getInt("dias_aviso")),
                        rs.getObject("actualizado_en", OffsetDateTime.class).toInstant(),
                        rs.getObject("actualizado_por", UUID.class)));
    }

    public Valores actual() {
        return jdbc.queryForObject(
                "SELECT dias_prueba, dias_aviso FROM configuracion_plataforma WHERE id = 1",
                new MapSqlParameterSource(),
                (rs, i) -> new Valores(rs.getInt("dias_prueba"), rs.getInt("dias_aviso")));
    }

    public void guardar(Valores valores, UUID cuentaId) {
        jdbc.update("""
                UPDATE configuracion_plataforma
                   SET dias_prueba = :prueba, dias_aviso = :aviso,
                       actualizado_en = now(), actualizado_por = :cuenta
                 WHERE id = 1
                """, new MapSqlParameterSource()
                .addValue("prueba", valores.diasPrueba())
                .addValue("aviso", valores.diasAviso())
                .addValue("cuenta", cuentaId));
    }
}
