/*
 * Reads what the business already has under the keys the simple import compares against, the same
 * ones the full import's COMBINAR mode matches by: client phone, garment type name and material
 * name (names in lower case), leaving deleted rows out. Also lists the garment type codes in use.
 */
package com.welvitia.importacion;

import com.welvitia.importacion.dto.ImportacionDtos.TipoImportacion;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/** Las claves de negocio que ya existen, para no importar dos veces lo mismo. */
@Repository
public class ImportacionRepository {

    private final NamedParameterJdbcTemplate jdbc;

    public ImportacionRepository(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** Teléfonos de clientes, o nombres (en minúsculas) de tipos de prenda o materiales. */
    Set<String> claves(UUID tenant, TipoImportacion tipo) {
        String sql = switch (tipo) {
            case CLIENTES -> "SELECT telefono FROM clientes WHERE tenant_id = :t AND NOT eliminado";
            case TIPOS_DE_PRENDA -> "SELECT nombre FROM tipos_prenda WHERE tenant_id = :t AND NOT eliminado";
            case MATERIALES -> "SELECT nombre FROM materiales WHERE tenant_id = :t AND NOT eliminado";
        };
        Set<String> claves = new HashSet<>();
        for (String clave : jdbc.queryForList(sql, new MapSqlParameterSource("t", tenant), String.class)) {
            claves.add(tipo == TipoImportacion.CLIENTES ? clave : clave.toLowerCase(Locale.ROOT));
        }
        return claves;
    }

    /** Códigos de tipos de prenda en uso. */
    Set<Integer> codigos(UUID tenant) {
        return new HashSet<>(jdbc.queryForList("""
                SELECT codigo FROM tipos_prenda
                WHERE tenant_id = :t AND NOT eliminado AND codigo IS NOT NULL
                """, new MapSqlParameterSource("t", tenant), Integer.class));
    }
}
