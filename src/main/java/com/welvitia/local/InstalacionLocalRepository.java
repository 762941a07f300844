/*
 * Reads and writes the single instalacion_local row, always addressed as id = 1, through
 * NamedParameterJdbcTemplate. It exposes that row to ExtrasHabilitados as the installed licence.
 * crear inserts the row, reemplazarLlave swaps the key in place, and aceptarContrato and
 * marcarTrasladada each change only their own columns. Every interface method rereads the row
 * through obtener on each call, and with no row they answer null or false.
 */
package com.welvitia.local;

import com.welvitia.common.edicion.ExtrasHabilitados;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * La fila única (id = 1) de instalacion_local, leída y escrita con JDBC.
 */
@Repository
@ConditionalOnProperty(name = "welvitia.edicion", havingValue = "LOCAL")
public class InstalacionLocalRepository implements ExtrasHabilitados.LicenciaInstalada {

    /** La licencia instalada en este equipo; los extras vienen guardados separados por comas. */
    public record Instalacion(UUID tenantId, UUID licenciaId, String llave, String codigoEquipo,
                              int versionMayor, Instant emitidaEn, Instant activadaEn,
                              Instant revisionHasta, String contratoVersion, List<String> extras,
                              Instant trasladadaEn) {

        /** Las llaves de revisión son las que traen fecha de vencimiento. */
        public boolean esRevision() {
            return revisionHasta != null;
        }
    }

    private final NamedParameterJdbcTemplate jdbc;

    public InstalacionLocalRepository(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @Override
    public Set<String> extrasLlave() {
        // Null, not an empty set, when there is no row; a row with blank extras gives an empty
        // set.
        return obtener().map(i -> Set.copyOf(i.extras())).orElse(null);
    }

    @Override
    public boolean llaveDeRevision() {
        return obtener().map(Instalacion::esRevision).orElse(false);
    }

    @Override
    public boolean trasladada() {
        // A non-null trasladada_en means the installation is marked as moved.
        return obtener().map(i -> i.trasladadaEn() != null).orElse(false);
    }

    @Override
    public java.util.UUID negocioDeLaLlave() {
        return obtener().map(Instalacion::tenantId).orElse(null);
    }

    public void marcarTrasladada(Instant cuando) {
        // Accepts null, which marca passes through, clearing the mark; the periodic check uses
        // this when the licence is current again.
        jdbc.update("UPDATE instalacion_local SET trasladada_en = :cuando WHERE id = 1",
                new MapSqlParameterSource("cuando", marca(cuando)));
    }

    private static List<String> lista(String extras) {
        // String.split drops trailing empty strings, so "a,b" and "a,b," both give [a, b].
        return extras == null || extras.isBlank() ? List.of() : List.of(extras.split(","));
    }

    public Optional<Instalacion> obtener() {
        // The query returns a list; findFirst turns zero rows into Optional.empty, and the id = 1
        // filter allows at most one row.
        return jdbc.query("""
                        SELECT tenant_id, licencia_id, llave, codigo_equipo, version_mayor,
                               emitida_en, activada_en, revision_hasta, contrato_version, extras,
                               trasladada_en
                          FROM instalacion_local WHERE id = 1
                        """,
                (rs, i) -> new Instalacion(rs.getObject("tenant_id", UUID.class),
                        rs.getObject("licencia_id", UUID.class),
                        rs.getString("llave"), rs.getString("codigo_equipo"),
                        rs.getInt("version_mayor"),
                        rs.getTimestamp("emitida_en").toInstant(),
                        rs.getTimestamp("activada_en").toInstant(),
                        rs.getTimestamp("revision_hasta") == null
                                ? null : rs.getTimestamp("revision_hasta").toInstant(),
                        rs.getString("contrato_version"),
                        lista(rs.getString("extras")),
                        rs.getTimestamp("trasladada_en") == null
                                ? null : rs.getTimestamp("trasladada_en").toInstant()))
                .stream().findFirst();
    }

    public void crear(UUID tenantId, UUID licenciaId, String llave, String codigoEquipo,
                      int versionMayor, Instant emitidaEn, Instant revisionHasta,
                      String contratoVersion, List<String> extras) {
        // Always inserts id 1, and the contract acceptance time comes from the database's now().
        // Extras are joined with commas, the inverse of lista, so an entry holding a comma would
        // come back split.
        jdbc.update("""
                        INSERT INTO instalacion_local
                               (id, tenant_id, licencia_id, llave, codigo_equipo, version_mayor, emitida_en,
                                revision_hasta, contrato_version, contrato_aceptado_en, extras)
                        VALUES (1, :tenant, :licencia, :llave, :codigo, :version, :emitida, :revision,
                                :contrato, now(), :extras)
                        """,
                new MapSqlParameterSource("tenant", tenantId).addValue("licencia", licenciaId)
                        .addValue("llave", llave).addValue("codigo", codigoEquipo)
                        .addValue("version", versionMayor).addValue("emitida", Timestamp.from(emitidaEn))
                        .addValue("revision", marca(revisionHasta)).addValue("contrato", contratoVersion)
                        .addValue("extras", String.join(",", extras)));
    }

    public void aceptarContrato(String version) {
        // Records the accepted contract version and stamps its acceptance with the database clock.
        jdbc.update("""
                        UPDATE instalacion_local
                           SET contrato_version = :version, contrato_aceptado_en = now()
                         WHERE id = 1
                        """, new MapSqlParameterSource("version", version));
    }

    /**
     * Pone la llave nueva en la fila y quita la marca de traslado; el negocio
     * y el contrato aceptado se quedan como estaban.
     */
    public void reemplazarLlave(UUID licenciaId, String llave, String codigoEquipo, int versionMayor,
                                Instant emitidaEn, Instant revisionHasta, List<String> extras) {
        // tenant_id, contrato_version and contrato_aceptado_en are not in the SET list, which is
        // what keeps them. reemplazada_en is stamped by the database.
        jdbc.update("""
                        UPDATE instalacion_local
                           SET licencia_id = :licencia, llave = :llave, codigo_equipo = :codigo,
                               version_mayor = :version, emitida_en = :emitida,
                               revision_hasta = :revision, extras = :extras, trasladada_en = NULL,
                               reemplazada_en = now()
                         WHERE id = 1
                        """,
                new MapSqlParameterSource("licencia", licenciaId).addValue("llave", llave)
                        .addValue("codigo", codigoEquipo).addValue("version", versionMayor)
                        .addValue("emitida", Timestamp.from(emitidaEn))
                        .addValue("revision", marca(revisionHasta))
                        .addValue("extras", String.join(",", extras)));
    }

    private static Timestamp marca(Instant instante) {
        // Null-tolerant conversion for the optional instants; emitidaEn is converted directly with
        // Timestamp.from.
        return instante == null ? null : Timestamp.from(instante);
    }
}
