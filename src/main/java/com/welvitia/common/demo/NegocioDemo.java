/*
 * Answers whether a tenant or email belongs to the demo business, looking up the tenant id by slug
 * in the tenants table. The id is cached in an AtomicReference. esDemo, which the interceptor
 * calls, relies on id(), and olvidar clears the cache so the next call queries again.
 */
package com.welvitia.common.demo;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Resuelve el negocio demo por su slug. Lo cachea una vez encontrado; mientras no exista se vuelve
 * a consultar en cada llamada, para que la demo se reconozca en cuanto el negocio se crea.
 */
@Component
public class NegocioDemo {

    private final DemoProperties props;
    private final NamedParameterJdbcTemplate jdbc;
    /**
     * Null means never looked up or forgotten; an empty Optional means the last lookup found
     * nothing and will be retried.
     */
    private final AtomicReference<Optional<UUID>> id = new AtomicReference<>();

    public NegocioDemo(DemoProperties props, NamedParameterJdbcTemplate jdbc) {
        this.props = props;
        this.jdbc = jdbc;
    }

    public DemoProperties propiedades() {
        return props;
    }

    public boolean activa() {
        return props.activa();
    }

    /** El tenant del request ES la demo (para el interceptor). Falso si la demo está apagada o hay otro tenant. */
    public boolean esDemo(UUID tenantId) {
        // With the demo off the lookup is skipped; a null tenant or an absent id compares as false
        // rather than matching.
        return activa() && tenantId != null && tenantId.equals(id().orElse(null));
    }

    /** El correo pertenece a la demo (admin o empleado), sin distinguir mayúsculas ni espacios extremos. */
    public boolean esCorreoDemo(String correo) {
        if (!activa() || correo == null) return false;
        // Only the searched email is trimmed here; the configured ones were already trimmed by
        // DemoProperties.
        String buscado = correo.trim().toLowerCase(java.util.Locale.ROOT);
        return buscado.equals(props.correo().toLowerCase(java.util.Locale.ROOT))
                || buscado.equals(props.correoEmpleado().toLowerCase(java.util.Locale.ROOT));
    }

    /** Id del negocio demo; se invalida con {@link #olvidar()} para volver a leerlo. */
    public Optional<UUID> id() {
        Optional<UUID> conocido = id.get();
        // Only a found id is reused; an empty result falls through, so a demo business created
        // later is picked up.
        if (conocido != null && conocido.isPresent()) return conocido;
        // Soft-deleted tenants are ignored; if several rows share the slug, the first one returned
        // is used.
        Optional<UUID> buscado = jdbc.queryForList("SELECT id FROM tenants WHERE slug = :slug AND eliminado_en IS NULL",
                        new MapSqlParameterSource("slug", props.slug()), UUID.class)
                .stream().findFirst();
        id.set(buscado);
        return buscado;
    }

    /** Olvida el id cacheado; la próxima consulta lo vuelve a leer. */
    public void olvidar() {
        id.set(null);
    }
}
