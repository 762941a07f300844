/*
 * JPA entity for a person's account in the cuentas table. It holds identity, login data, operator
 * preferences and plan dates. The setters for email and usuario normalize through normalizarEmail,
 * so stored values are trimmed and lowercased. vence returns the expiry that matches the current
 * plan, and empezarPrueba sets a demo trial end only once.
 */
package com.welvitia.security.cuenta;

import com.welvitia.tenant.domain.PlanTenant;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.Locale;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * Identidad de una persona. El correo y el usuario se guardan normalizados.
 */
@Entity
@Table(name = "cuentas")
@Getter
@Setter
public class Cuenta {

    /**
     * There is no generator annotation, so the id must be assigned before persisting, and updates
     * never change it.
     */
    @Id
    @Column(name = "id", updatable = false, nullable = false)
    private UUID id;

    /** Correo de la cuenta. */
    @Column(unique = true)
    private String email;

    /**
     * Normalized with the email rule through its setter, so uniqueness ignores case and
     * surrounding spaces.
     */
    @Column(unique = true)
    private String usuario;

    /** Obliga al usuario a cambiar su contraseña. */
    @Column(name = "debe_cambiar_contrasena", nullable = false)
    private boolean debeCambiarContrasena = false;

    /** {@code null} = cuenta solo Google (inicia sin contraseña, la crea luego). */
    @Column(name = "password_hash")
    private String passwordHash;

    /** {@code sub} de Google cuando la cuenta está amarrada a Google. */
    @Column(name = "google_sub", unique = true)
    private String googleSub;

    @Column(nullable = false)
    private String nombre;

    @Column(nullable = false)
    private String apellido;

    /** Documento de identidad. */
    @Column(name = "numero_documento")
    private String numeroDocumento;

    @Column
    private String telefono;

    @Column(nullable = false)
    private boolean activo = true;

    /** Operador transversal de Welvitia. */
    @Column(name = "super_admin", nullable = false)
    private boolean superAdmin = false;

    /**
     * New accounts start verified and active unless changed before saving.
     */
    @Column(nullable = false)
    private boolean verificada = true;

    /**
     * Preferencias del operador, de la cuenta y <strong>no del negocio</strong>:
     * «Enter pasa al campo siguiente», nombre en un solo campo y crear e
     * imprimir con Enter.
     */
    @Column(name = "enter_siguiente_campo", nullable = false)
    private boolean enterSiguienteCampo = false;

    @Column(name = "nombre_un_campo", nullable = false)
    private boolean nombreUnCampo = false;

    @Column(name = "enter_crear_imprimir", nullable = false)
    private boolean enterCrearImprimir = false;

    /**
     * Stored by constant name, so renaming a PlanTenant constant leaves existing rows unreadable;
     * new accounts start as DEMO.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private PlanTenant plan = PlanTenant.DEMO;

    /** Vigencia cuando el plan es licenciado. */
    @Column(name = "licencia_hasta")
    private Instant licenciaHasta;

    /** Fin de la prueba del plan demo. */
    @Column(name = "prueba_hasta")
    private Instant pruebaHasta;

    /** Cuántos negocios puede tener este dueño. */
    @Column(name = "maximo_negocios", nullable = false)
    private int maximoNegocios = MAXIMO_NEGOCIOS_INICIAL;

    /** Momento de la autoeliminación. */
    @Column(name = "eliminada_en")
    private Instant eliminadaEn;

    /**
     * Set when the object is constructed, not by the database, and kept after the first insert.
     */
    @Column(name = "creado_en", updatable = false)
    private Instant creadoEn = Instant.now();

    /**
     * Default for maximoNegocios on new accounts.
     */
    public static final int MAXIMO_NEGOCIOS_INICIAL = 1;

    /**
     * El vencimiento del plan vigente: la licencia si el plan es licenciado,
     * si no el fin de la prueba; {@code null} si no hay fecha.
     */
    public Instant vence() {
        // For any plan other than LICENCIADO this returns pruebaHasta, even when licenciaHasta is
        // set.
        return plan == PlanTenant.LICENCIADO ? licenciaHasta : pruebaHasta;
    }

    /**
     * Fija el fin de la prueba de una cuenta demo, sólo si aún no tenía uno.
     */
    public void empezarPrueba(Instant hasta) {
        // Does nothing for non-DEMO plans or once a trial end exists, so a second call cannot
        // extend the trial.
        if (plan == PlanTenant.DEMO && pruebaHasta == null) {
            pruebaHasta = hasta;
        }
    }

    /**
     * Replaces the Lombok setter so the stored email is always normalized.
     */
    public void setEmail(String email) { this.email = normalizarEmail(email); }

    public void setUsuario(String usuario) { this.usuario = normalizarEmail(usuario); }

    /**
     * Locale.ROOT keeps lowercasing independent of the server locale, and null passes through
     * unchanged.
     */
    public static String normalizarEmail(String email) {
        return email == null ? null : email.trim().toLowerCase(Locale.ROOT);
    }
}
