/*
 * A pending or used invitation to join a business's team. Only the hash of the link's token is
 * stored. accesoId links it to an access brought in by an import. Updates write only the changed
 * columns, so marking it used never writes back an acceso_id that other SQL cleared meanwhile.
 */
package com.welvitia.empleados;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.DynamicUpdate;

/** Invitación por correo a un negocio. */
@Getter
@Setter
@Entity
@DynamicUpdate
@Table(name = "invitaciones")
public class Invitacion {

    @Id
    private UUID id;

    @Column(name = "tenant_id", nullable = false)
    private UUID tenantId;

    @Column(nullable = false)
    private String email;

    @Column(nullable = false)
    private String nombre;

    @Column(nullable = false)
    private String apellido;

    private String telefono;

    @Column(name = "numero_documento")
    private String numeroDocumento;

    @Column(nullable = false)
    private String rol;

    @Column(name = "acceso_id")
    private UUID accesoId;

    @Column(name = "token_hash", nullable = false, unique = true)
    private String tokenHash;

    @Column(nullable = false)
    private Instant expira;

    @Column(name = "usado_en")
    private Instant usadoEn;

    /** Se fija al crearla: la respuesta de invitar lo lee justo después de guardar. */
    @Column(name = "creado_en", nullable = false, updatable = false)
    private Instant creadoEn = Instant.now();

    /** Sin usar y sin vencer. */
    public boolean vigente() {
        return usadoEn == null && expira.isAfter(Instant.now());
    }

    public void marcarUsada() {
        usadoEn = Instant.now();
    }
}
