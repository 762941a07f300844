package com.welvitia.notificaciones;

import static org.assertj.core.api.Assertions.assertThat;

import com.welvitia.PruebaIntegracion;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** J24: campana, no leídas, nota propia, leída, archivar, historial y la purga diaria. */
class NotificacionTest extends PruebaIntegracion {

    @Autowired
    TareasNotificaciones tareas;
    @Autowired
    JdbcTemplate jdbc;

    @Test
    void campanaLeidaArchivadaYPurga() {
        Usuario yo = nuevoDueno();
        Respuesta nota = post("/api/v1/notificaciones", yo.token(), Map.of("tono", "INFO", "titulo", "Pedido #1 creado"));
        assertThat(nota.estado()).isEqualTo(201);
        String id = nota.json().path("id").asString();
        assertThat(get("/api/v1/notificaciones/no-leidas", yo.token()).json().path("cantidad").asLong()).isEqualTo(1);
        assertThat(get("/api/v1/notificaciones", yo.token()).json().path("contenido").get(0).path("titulo").asString())
                .isEqualTo("Pedido #1 creado");

        assertThat(post("/api/v1/notificaciones/" + id + "/leida", yo.token(), null).estado()).isEqualTo(204);
        assertThat(get("/api/v1/notificaciones/no-leidas", yo.token()).json().path("cantidad").asLong()).isZero();
        assertThat(post("/api/v1/notificaciones/" + id + "/archivar", yo.token(), null).estado()).isEqualTo(204);
        assertThat(get("/api/v1/notificaciones", yo.token()).json().path("totalElementos").asLong()).isZero();
        Respuesta historial = get("/api/v1/notificaciones/historial?buscar=pedido", yo.token());
        assertThat(historial.json().path("contenido").get(0).path("archivada").asBoolean()).isTrue();

        // Pasados 90 días, la tarea diaria la borra.
        jdbc.update("UPDATE notificaciones SET creado_en = now() - interval '91 days' WHERE id = ?::uuid", id);
        tareas.diaria();
        assertThat(jdbc.queryForObject("SELECT count(*) FROM notificaciones WHERE id = ?::uuid", Long.class, id))
                .isZero();
    }
}
