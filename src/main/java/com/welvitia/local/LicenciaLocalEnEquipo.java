/*
 * Coordinates the installed row, the cloud client and local backups for two licence flows. liberar
 * runs a chain of checks, each throwing its own exception, before asking the cloud to release the
 * key and then deleting local copies. That order means a refusal from the cloud or a lost
 * connection leaves the copies in place. revisar is a scheduled job that compares the cloud's
 * answer with the row, then updates the moved mark or registers a new key through
 * ActivacionLocalService.
 */
package com.welvitia.local;

import com.welvitia.common.exception.AccesoDenegadoException;
import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.NoAutenticadoException;
import com.welvitia.common.exception.ReglaNegocioException;
import com.welvitia.common.exception.SolicitudInvalidaException;
import com.welvitia.common.tenant.TenantContext;
import com.welvitia.licencialocal.dto.LicenciaLocalDtos;
import com.welvitia.local.copias.CopiaLocalService;
import com.welvitia.local.dto.LocalDtos;
import com.welvitia.tenant.TenantRepository;
import com.welvitia.tenant.domain.Tenant;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * La licencia vista desde el equipo: la revisión periódica de su vigencia y
 * la liberación de la licencia para poder usarla en otro equipo.
 */
@Service
@ConditionalOnProperty(name = "welvitia.edicion", havingValue = "LOCAL")
public class LicenciaLocalEnEquipo {

    private static final Logger log = LoggerFactory.getLogger(LicenciaLocalEnEquipo.class);

    /**
     * Message handed to the cloud client for release failures with no usable code from the cloud.
     */
    static final String SIN_INTERNET_LIBERAR =
            "Para liberar la licencia necesitas internet. Conéctate e inténtalo de nuevo.";

    private final InstalacionLocalRepository instalacion;
    private final TenantRepository tenants;
    private final LicenciaEnLinea enLinea;
    private final ActivacionLocalService activacion;
    private final CopiaLocalService copias;

    public LicenciaLocalEnEquipo(InstalacionLocalRepository instalacion, TenantRepository tenants,
                                 LicenciaEnLinea enLinea, ActivacionLocalService activacion,
                                 CopiaLocalService copias) {
        this.instalacion = instalacion;
        this.tenants = tenants;
        this.enLinea = enLinea;
        this.activacion = activacion;
        this.copias = copias;
    }

    /**
     * Libera la licencia de este equipo. Solo el dueño del negocio, con la
     * llave del equipo y el nombre del negocio como confirmación; las llaves
     * de revisión no se liberan. Primero se avisa a la nube (sin internet no
     * se libera) y después se borran las copias locales.
     */
    public LocalDtos.LiberadaResponse liberar(LocalDtos.LiberarRequest req) {
        // With no installation row there is nothing to release; the error uses the same code the
        // filter uses for a device that is not activated.
        InstalacionLocalRepository.Instalacion actual = instalacion.obtener()
                .orElseThrow(() -> new ReglaNegocioException(CodigoError.EQUIPO_SIN_ACTIVAR,
                        "WelviTia Local todavía no está activado."));
        UUID cuenta = TenantContext.getUsuarioId();
        if (cuenta == null) {
            throw new NoAutenticadoException(CodigoError.NO_AUTENTICADO, "Inicia sesión para liberar la licencia.");
        }
        // The installed row's tenant is expected to exist; orElseThrow with no supplier raises
        // NoSuchElementException otherwise.
        Tenant tenant = tenants.findById(actual.tenantId()).orElseThrow();
        if (!cuenta.equals(tenant.getDuenoCuentaId())) {
            throw new AccesoDenegadoException(CodigoError.SOLO_EL_DUENO,
                    "Solo el dueño del negocio libera la licencia.");
        }
        if (actual.esRevision()) {
            throw new ReglaNegocioException(CodigoError.LICENCIA_DE_REVISION,
                    "Una llave de revisión no se libera.");
        }
        // MessageDigest.isEqual compares the full byte arrays in time independent of where they
        // differ. Only the typed key is trimmed.
        if (!MessageDigest.isEqual(
                actual.llave().getBytes(StandardCharsets.UTF_8),
                req.llave().trim().getBytes(StandardCharsets.UTF_8))) {
            throw new ReglaNegocioException(CodigoError.LLAVE_INCORRECTA,
                    "Esa no es la llave de licencia de este equipo.");
        }
        // Both names are trimmed, but case must match: "taller" does not confirm "Taller".
        if (!tenant.getNombre().trim().equals(req.confirmacion().trim())) {
            throw new SolicitudInvalidaException(CodigoError.VALIDACION,
                    "Escribe el nombre del negocio tal como aparece para confirmar.");
        }
        // If this call throws, the method stops here and the local copies are kept.
        enLinea.liberar(actual.llave(), SIN_INTERNET_LIBERAR);
        copias.borrarTodo();
        log.info("Licencia de WelviTia Local liberada en este equipo");
        return new LocalDtos.LiberadaResponse(true);
    }

    /**
     * Cada seis horas pregunta a la nube si la licencia sigue vigente en este
     * equipo. Si no lo está, marca la instalación como trasladada (solo
     * lectura); si vuelve a estarlo, quita la marca y registra la llave
     * vigente cuando cambió. Sin conexión no cambia nada.
     */
    @Scheduled(initialDelayString = "PT1M", fixedDelayString = "PT6H")
    public void revisar() {
        // fixedDelay counts six hours from the end of the previous run, and the first run waits
        // one minute after startup. With no installation row the run ends here.
        InstalacionLocalRepository.Instalacion actual = instalacion.obtener().orElse(null);
        if (actual == null) {
            return;
        }
        try {
            // Any exception from the cloud call, whatever its code, is caught below and leaves the
            // row unchanged.
            LicenciaLocalDtos.VigenciaResponse v = enLinea.vigencia(actual.llave(), "Sin internet");
            if (!v.vigente()) {
                // The mark is set only once, so later rounds keep the original moved-at time.
                if (actual.trasladadaEn() == null) {
                    instalacion.marcarTrasladada(Instant.now());
                    log.warn("La licencia se pasó a otro equipo: queda en solo lectura");
                }
            } else {
                if (actual.trasladadaEn() != null) {
                    // Passing null clears trasladada_en, returning the installation to normal use.
                    instalacion.marcarTrasladada(null);
                }
                // La nube tiene otra llave vigente: se registra en el equipo.
                if (v.llave() != null && !v.llave().equals(actual.llave())) {
                    // A null key in the response never reaches here, so only a different, non-null
                    // key is registered.
                    activacion.registrarVigente(v.llave());
                    log.info("Llave vigente de la licencia registrada");
                }
            }
        } catch (RuntimeException e) {
            // Se vuelve a intentar en la próxima ronda.
            log.debug("Revisión de la licencia pendiente: {}", e.getMessage());
        }
    }
}
