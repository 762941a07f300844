/*
 * The access of an account to a business: its roles and, for employees, its permissions. It is
 * not filtered by Hibernate's tenant: sign-in reads the accesses of an account across businesses.
 * A removed access keeps its row with eliminado_en set.
 */
package com.welvitia.security.acceso;

import com.welvitia.security.rol.Rol;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/** Acceso de una cuenta a un negocio. */
@Getter
@Setter
@Entity
@Table(name = "accesos")
public class Acceso {

    @Id
    private UUID id;

    @Column(name = "cuenta_id", nullable = false)
    private UUID cuentaId;

    @Column(name = "tenant_id", nullable = false)
    private UUID tenantId;

    @Column(nullable = false)
    private boolean activo = true;

    @Column(name = "eliminado_en")
    private Instant eliminadoEn;

    @Column(name = "creado_en", nullable = false, updatable = false)
    private Instant creadoEn;

    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "acceso_roles",
            joinColumns = @JoinColumn(name = "acceso_id"),
            inverseJoinColumns = @JoinColumn(name = "rol_id"))
    private Set<Rol> roles = new HashSet<>();

    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "acceso_permisos", joinColumns = @JoinColumn(name = "acceso_id"))
    @Enumerated(EnumType.STRING)
    @Column(name = "permiso", nullable = false)
    private Set<Permiso> permisos = new HashSet<>();

    @PrePersist
    void alCrear() {
        if (id == null) {
            id = UUID.randomUUID();
        }
        if (creadoEn == null) {
            creadoEn = Instant.now();
        }
    }
}
