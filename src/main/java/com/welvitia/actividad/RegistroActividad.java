/*
 * Writes activity entries and formats money amounts for their summaries. registrar takes the
 * tenant and account from TenantContext and delegates to registrarEn, which limits the summary
 * length and then calls ActividadRepository.crear. pesos and pesosONinguno are static helpers that
 * build peso strings for summary text.
 */
package com.welvitia.actividad;

import com.welvitia.common.tenant.TenantContext;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.UUID;

import org.springframework.stereotype.Component;

/** Fachada de escritura del registro de actividad. */
@Component
public class RegistroActividad {

    /**
     * The maximum length of a stored summary, counted in Java chars and including the trailing
     * ellipsis.
     */
    private static final int MAX_RESUMEN = 1000;

    private final ActividadRepository repo;

    public RegistroActividad(ActividadRepository repo) {
        this.repo = repo;
    }

    /** Registra en el tenant y la cuenta del contexto actual. */
    public void registrar(AccionActividad accion, UUID entidadId, String resumen) {
        registrarEn(TenantContext.getTenantId(), TenantContext.getUsuarioId(), accion, entidadId, resumen);
    }

    /** Registra contra un tenant y una cuenta explícitos; recorta el resumen demasiado largo. */
    public void registrarEn(UUID tenant, UUID cuenta, AccionActividad accion, UUID entidadId, String resumen) {
        // A 1500-char summary is stored as its first 999 chars plus the ellipsis, 1000 in total; a
        // summary of exactly 1000 chars stays unchanged. resumen must not be null, because
        // length() is called on it.
        String texto = resumen.length() > MAX_RESUMEN
                ? resumen.substring(0, MAX_RESUMEN - 1) + "…" : resumen;
        repo.crear(tenant, cuenta, accion, entidadId, texto);
    }

    /** Formato en pesos con punto de miles,
     *  {@code $ 1.234.500} o {@code $ 1.234.500,75} si hay centavos, y signo antes
     *  del monto en negativos. */
    public static String pesos(BigDecimal valor) {
        // Starting from Locale.ROOT and setting both separators makes the output independent of
        // the JVM's default locale.
        DecimalFormatSymbols simbolos = new DecimalFormatSymbols(Locale.ROOT);
        simbolos.setGroupingSeparator('.');
        simbolos.setDecimalSeparator(',');
        // 1234500.00 has a scale ≤ 0 once trailing zeros are stripped, so it prints as "$
        // 1.234.500"; 1234500.5 keeps two decimals and prints as "$ 1.234.500,50".
        boolean entero = valor.stripTrailingZeros().scale() <= 0;
        DecimalFormat formato = new DecimalFormat(entero ? "#,##0" : "#,##0.00", simbolos);
        // The absolute value is formatted and the sign is added in front of the symbol, so -1500
        // becomes "-$ 1.500".
        String texto = "$ " + formato.format(valor.abs());
        return valor.signum() < 0 ? "-" + texto : texto;
    }

    /** {@code "(sin precio)"} para null. */
    public static String pesosONinguno(BigDecimal valor) {
        return valor == null ? "(sin precio)" : pesos(valor);
    }
}
