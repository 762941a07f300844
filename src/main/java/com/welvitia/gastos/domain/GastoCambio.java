/*
 * Audit-log entity where each row records one action on an expense. It copies the expense's razon,
 * monto, metodo and fecha as they were before and after the action, and links to the expense only
 * through a plain UUID column. The factory de fills both snapshots from two Gasto instances, and
 * the PrePersist hook stamps the channel when none was set. Every column is insert-only, so a
 * saved row is never rewritten.
 */
package com.welvitia.gastos.domain;

import com.welvitia.common.domain.BaseEntity;
import com.welvitia.common.tiempo.Canal;
import com.welvitia.common.tiempo.OrigenCambio;
import com.welvitia.pedidos.domain.MetodoPago;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * Bitácora de un gasto: qué cambió, de→a, y por qué canal se registró.
 * Snapshot de campos escalares, sin FK al gasto.
 */
@Getter
@Setter
@Entity
@Table(name = "gasto_cambios")
public class GastoCambio extends BaseEntity {

    @Column(name = "gasto_id", nullable = false, updatable = false)
    private UUID gastoId;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, updatable = false)
    private AccionGasto accion;

    @Column(name = "razon_antes", updatable = false)
    private String razonAntes;

    @Column(name = "monto_antes", precision = 12, scale = 2, updatable = false)
    private BigDecimal montoAntes;

    @Enumerated(EnumType.STRING)
    @Column(name = "metodo_antes", updatable = false)
    private MetodoPago metodoAntes;

    @Column(name = "fecha_antes", updatable = false)
    private LocalDate fechaAntes;

    @Column(name = "razon_despues", updatable = false)
    private String razonDespues;

    @Column(name = "monto_despues", precision = 12, scale = 2, updatable = false)
    private BigDecimal montoDespues;

    @Enumerated(EnumType.STRING)
    @Column(name = "metodo_despues", updatable = false)
    private MetodoPago metodoDespues;

    @Column(name = "fecha_despues", updatable = false)
    private LocalDate fechaDespues;

    @Enumerated(EnumType.STRING)
    @Column(name = "canal", updatable = false)
    private Canal canal;

    @Column(name = "sincronizado_en", updatable = false)
    private Instant sincronizadoEn;

    /** Antes y después pueden ser null (null→algo en el alta; algo→null en la baja). */
    public static GastoCambio de(AccionGasto accion, Gasto antes, Gasto despues) {
        GastoCambio c = new GastoCambio();
        // Takes the id from despues when present, otherwise from antes, so a deletion (despues
        // null) still points to its expense. If both are null, this line throws
        // NullPointerException.
        c.gastoId = (despues != null ? despues : antes).getId();
        c.accion = accion;
        // Each side is copied only when that Gasto is present, so the missing side leaves its four
        // columns null; for example, a creation row has every *Antes field null.
        if (antes != null) {
            c.razonAntes = antes.getRazon();
            c.montoAntes = antes.getMonto();
            c.metodoAntes = antes.getMetodo();
            c.fechaAntes = antes.getFecha();
        }
        if (despues != null) {
            c.razonDespues = despues.getRazon();
            c.montoDespues = despues.getMonto();
            c.metodoDespues = despues.getMetodo();
            c.fechaDespues = despues.getFecha();
        }
        return c;
    }

    /** Si no se fijó un canal, toma el origen del cambio en curso. */
    @PrePersist
    void fijarOrigen() {
        // Both columns are updatable=false, so they must be filled before the insert. When the
        // caller set canal explicitly, sincronizadoEn keeps whatever value the caller gave it.
        if (canal == null) {
            canal = OrigenCambio.canal();
            sincronizadoEn = OrigenCambio.sincronizadoEn();
        }
    }
}
