/*
 * An open session: one per sign-in on a device. It holds only the hash of its refresh token, and
 * the previous hash for a short grace after each rotation. A revoked or expired session lets no
 * token through.
 */
package com.welvitia.security.sesion;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/** Sesión abierta de una cuenta. */
@Getter
@Setter
@Entity
@Table(name = "sesiones")
public class Sesion {

    @Id
    private UUID id;

    @Column(name = "cuenta_id", nullable = false)
    private UUID cuentaId;

    /** Negocio activo; null en las sesiones de plataforma. */
    @Column(name = "tenant_id")
    private UUID tenantId;

    @Column(name = "refresh_hash")
    private String refreshHash;

    @Column(name = "refresh_anterior_hash")
    private String refreshAnteriorHash;

    @Column(name = "rotado_en")
    private Instant rotadoEn;

    private String dispositivo;

    private String ip;

    private String cliente;

    @Column(name = "creado_en", nullable = false)
    private Instant creadoEn;

    @Column(name = "ultimo_uso")
    private Instant ultimoUso;

    @Column(nullable = false)
    private Instant expira;

    @Column(nullable = false)
    private boolean revocada;

    public boolean vigente(Instant ahora) {
        return !revocada && expira.isAfter(ahora);
    }
}
