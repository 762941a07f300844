/*
 * Decides which local-edition features are enabled by combining Edicion with an optional
 * LicenciaInstalada bean. Every query first returns false outside LOCAL. It then resolves the
 * license lazily through ObjectProvider, so a missing license bean yields false instead of a
 * startup failure.
 */
package com.welvitia.common.edicion;

import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

/**
 * Extras de la edición local según la licencia instalada ({@link LicenciaInstalada}).
 * En la nube todo es falso; en LOCAL sin licencia disponible, también.
 */
@Component
public class ExtrasHabilitados {

    private final Edicion edicion;
    /**
     * ObjectProvider lets this bean exist even when no LicenciaInstalada is registered; the
     * license is resolved again on each call.
     */
    private final ObjectProvider<LicenciaInstalada> licencia;

    public ExtrasHabilitados(Edicion edicion, ObjectProvider<LicenciaInstalada> licencia) {
        this.edicion = edicion;
        this.licencia = licencia;
    }

    public boolean tiene(String codigo) {
        if (!edicion.esLocal()) {
            return false; // en la nube no hay extras locales
        }
        LicenciaInstalada l = licencia.getIfAvailable();
        if (l == null) {
            return false;
        }
        // La llave de revisión libera todos los extras; si no, solo los que lleve la llave.
        Set<String> extras = l.extrasLlave();
        // A review key enables any code, even one not in the set; otherwise a null set enables
        // nothing.
        return l.llaveDeRevision()
                || (extras != null && extras.contains(codigo));
    }

    /** La instalación local está trasladada, según la licencia instalada. */
    public boolean trasladada() {
        if (!edicion.esLocal()) {
            return false;
        }
        LicenciaInstalada l = licencia.getIfAvailable();
        return l != null && l.trasladada();
    }

    /** El negocio indicado es el negocio al que pertenece la llave instalada. */
    public boolean esNegocioDeLaLlave(UUID tenantId) {
        if (!edicion.esLocal()) {
            return false;
        }
        LicenciaInstalada l = licencia.getIfAvailable();
        // tenantId must not be null here, since equals is called on it; a null key business gives
        // false.
        return l != null && tenantId.equals(l.negocioDeLaLlave());
    }

    /** Datos de la licencia instalada, provistos por otro módulo. */
    public interface LicenciaInstalada {
        /** Conjunto de extras que la llave libera (puede ser null). */
        Set<String> extrasLlave();
        /** La llave es de revisión: libera todos los extras. */
        boolean llaveDeRevision();
        /** La instalación está trasladada. */
        boolean trasladada();
        /** El negocio al que pertenece la llave. */
        UUID negocioDeLaLlave();
    }
}
