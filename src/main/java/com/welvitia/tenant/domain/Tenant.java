/*
 * JPA entity for one business row in tenants, holding its profile, cash-register hours stored as
 * minutes, and lifecycle and support timestamps. The plan and end dates are read-only values taken
 * from licencias_negocio through formula subqueries. getPlan picks the plan, vence picks the
 * matching end date, and soloLectura compares that date with a given instant. The name key stays
 * null until reservarNombre runs, and from then on setNombre keeps it current.
 */
package com.welvitia.tenant.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalTime;
import java.util.Locale;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Formula;

/**
 * Negocio. El plan no se guarda aquí: se deriva de la licencia del negocio
 * en {@code licencias_negocio}. Con la licencia o la prueba vencida el negocio
 * queda en solo lectura ({@link #soloLectura}).
 */
@Entity
@Table(name = "tenants")
@Getter
@Setter
public class Tenant {

    /**
     * No generator is declared, so the id must be set before persisting, and it cannot change
     * afterwards.
     */
    @Id
    @Column(name = "id", updatable = false, nullable = false)
    private UUID id;

    @Column(nullable = false)
    private String nombre;

    @Enumerated(EnumType.STRING)
    @Column(name = "tipo_negocio", nullable = false)
    private TipoNegocio tipoNegocio;

    /**
     * El nombre normalizado ({@link #claveNombre}), para comparar nombres de
     * negocios sin tildes ni mayúsculas. Es {@code null} mientras no se haya
     * reservado.
     */
    @Column(name = "nombre_clave")
    private String nombreClave;

    /**
     * Fija el nombre y, si la clave ya estaba reservada, la recalcula.
     */
    public void setNombre(String nombre) {
        this.nombre = nombre;
        // A null key stays null, so renaming alone never reserves one.
        if (this.nombreClave != null) {
            this.nombreClave = claveNombre(nombre);
        }
    }

    /**
     * Calcula y guarda la clave del nombre actual.
     */
    public void reservarNombre() {
        // Normalizer.normalize throws NullPointerException if nombre is still null.
        this.nombreClave = claveNombre(this.nombre);
    }

    /**
     * El nombre sin tildes, en minúsculas y solo con letras y dígitos.
     */
    public static String claveNombre(String nombre) {
        // NFD splits an accented letter into its base letter and a combining mark, and \p{M}
        // removes the mark, so "Sastrería" becomes "Sastreria" and ñ becomes n.
        String sinTildes = Normalizer.normalize(nombre, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
        // Spaces and punctuation are removed, so "Lavaseco El Sol #2" gives "lavasecoelsol2";
        // letters outside a-z that have no decomposition are dropped entirely.
        return sinTildes.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /**
     * ¿Hay una visita de soporte posterior a la última vez que se vio?
     */
    public boolean visitaSoporteSinVer() {
        // False when there is no visit; true when the visit was never seen or was seen before it.
        // Seeing it at exactly the visit instant counts as seen.
        return soporteVisitaEn != null
                && (soporteVistoEn == null
                        || soporteVistoEn.isBefore(soporteVisitaEn));
    }

    public PlanTenant getPlan() {
        // With no licence row the formula yields null and the plan is DEMO; stored text that
        // matches no constant makes valueOf throw IllegalArgumentException.
        return planDueno == null ? PlanTenant.DEMO : PlanTenant.valueOf(planDueno);
    }

    /**
     * Fin de la licencia o de la prueba, según el plan; {@code null} si no vence.
     */
    public Instant vence() {
        // A DEMO business ends at pruebaHasta even when licenciaHasta is set.
        return getPlan() == PlanTenant.LICENCIADO ? licenciaHasta : pruebaHasta;
    }

    /** ¿Se le acabó y por eso ya no puede escribir? Solo leer. */
    public boolean soloLectura(Instant ahora) {
        Instant fin = vence();
        // The end instant itself already counts as expired; with no end date the business never
        // becomes read-only.
        return fin != null && !ahora.isBefore(fin);
    }

    @Column(nullable = false, unique = true)
    private String slug;

    @Column(name = "dueno_cuenta_id")
    private UUID duenoCuentaId;

    // Leídos de licencias_negocio; no se escriben desde aquí.
    @Setter(AccessLevel.NONE)
    @Formula("(SELECT l.plan FROM licencias_negocio l WHERE l.tenant_id = id)")
    private String planDueno;

    /**
     * Formula values are read by subquery when the row is loaded, so later changes in
     * licencias_negocio appear only after a reload.
     */
    @Setter(AccessLevel.NONE)
    @Formula("(SELECT l.licencia_hasta FROM licencias_negocio l WHERE l.tenant_id = id)")
    private Instant licenciaHasta;

    @Setter(AccessLevel.NONE)
    @Formula("(SELECT l.prueba_hasta FROM licencias_negocio l WHERE l.tenant_id = id)")
    private Instant pruebaHasta;

    @Column(nullable = false)
    private boolean activo = true;

    @Column
    private String nit;

    @Column
    private String direccion;

    @Column
    private String telefono;

    @Column(name = "condiciones_ticket")
    private String condicionesTicket;

    // Horario de la caja, guardado en minutos del día.
    @Convert(converter = MinutosDelDia.class)
    @Column(name = "inicio_caja_min", nullable = false)
    private LocalTime horaInicioCaja = LocalTime.of(5, 0);
    /**
     * Like the 05:00 start, this default applies only to newly built instances and is stored as
     * 1380.
     */
    @Convert(converter = MinutosDelDia.class)
    @Column(name = "fin_caja_min", nullable = false)
    private LocalTime horaFinCaja = LocalTime.of(23, 0);

    @Column(name = "finalizado_automatico", nullable = false)
    private boolean finalizadoAutomatico;

    @Column(name = "dias_garantia", nullable = false)
    private int diasGarantia = 7;

    /**
     * Set when the object is constructed, not when it is inserted, and never updated by JPA
     * afterwards.
     */
    @Column(name = "creado_en", updatable = false)
    private Instant creadoEn = Instant.now();

    /** Última visita de soporte. */
    @Column(name = "soporte_visita_en")
    private Instant soporteVisitaEn;

    /** Cuándo se vio por última vez la visita de soporte. */
    @Column(name = "soporte_visto_en")
    private Instant soporteVistoEn;

    @Column(name = "aviso_previo_para") private Instant avisoPrevioPara;
    @Column(name = "aviso_vencida_para") private Instant avisoVencidaPara;

    @Column(name = "bloqueo_motivo") private String bloqueoMotivo;

    /** Borrado solicitado. */
    @Column(name = "eliminacion_solicitada_en") private Instant eliminacionSolicitadaEn;
    @Column(name = "eliminacion_origen") private String eliminacionOrigen;
    @Column(name = "aviso_abandono_para") private Instant avisoAbandonoPara;
    @Column(name = "eliminado_en") private Instant eliminadoEn;

    @Column(name = "dueno_nombre") private String duenoNombre;
    @Column(name = "dueno_email") private String duenoEmail;
}
