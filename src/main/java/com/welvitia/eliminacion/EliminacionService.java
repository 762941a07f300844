/*
 * Drives the business-exit lifecycle on top of the repository. An owner request or the daily
 * abandonment run stamps a deletion date and revokes sessions, an earlier run warns administrators
 * once per lapse, and a later run erases businesses whose retention has passed. Each step writes
 * tenant state, logs activity where relevant, and publishes an event that CorreosEliminacion turns
 * into mail after commit. Months and days are counted in the application time zone from the
 * licence's vence, and retention comes from PlataformaService.
 */
package com.welvitia.eliminacion;

import com.welvitia.actividad.AccionActividad;
import com.welvitia.actividad.RegistroActividad;
import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.ReglaNegocioException;
import com.welvitia.common.tiempo.Fechas;
import com.welvitia.eliminacion.dto.EliminacionDtos;
import com.welvitia.security.cuenta.ConfirmacionIdentidad;
import com.welvitia.superadmin.PlataformaService;
import com.welvitia.tenant.TenantRepository;
import com.welvitia.tenant.domain.Tenant;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * La salida de un negocio:
 *
 * <ul>
 *   <li><b>Programada</b>: nadie puede iniciar sesión desde ya y se avisa por correo.
 *       La programa el dueño ({@link #solicitar}) o la tarea diaria por 12 meses sin plan
 *       ({@link #programarAbandono}).</li>
 *   <li><b>Aviso de abandono</b>: 30 días antes de cumplirse los 12 meses sin plan se
 *       avisa a los administradores ({@link #avisarAbandono}).</li>
 *   <li><b>Borrado</b>: vencida la retención, {@link #borrarVencidos} borra la información
 *       operativa y deja solo la de facturación.</li>
 * </ul>
 */
@Service
public class EliminacionService {

    private static final Logger log = LoggerFactory.getLogger(EliminacionService.class);

    /** Un negocio sin plan se elimina este tiempo después de su vencimiento. */
    static final int MESES_ABANDONO = 12;
    /** Aviso de abandono, este tiempo antes de la eliminación. */
    static final int DIAS_AVISO_ABANDONO = 30;

    static final String ORIGEN_DUENO = "DUENO";
    static final String ORIGEN_ABANDONO = "ABANDONO";

    /** Tiempo máximo, en segundos, de la transacción que borra un negocio. */
    static final int SEGUNDOS_BORRADO = 300;

    private static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private final EliminacionRepository repo;
    private final TenantRepository tenants;
    private final ConfirmacionIdentidad identidad;
    private final ApplicationEventPublisher eventos;
    private final RegistroActividad actividad;
    /**
     * Each erase in borrarVencidos runs in a new, independent transaction capped at
     * SEGUNDOS_BORRADO seconds, even when the caller already has one open.
     */
    private final TransactionTemplate porNegocio;

    public EliminacionService(EliminacionRepository repo,
                              TenantRepository tenants,
                              ConfirmacionIdentidad identidad,
                              ApplicationEventPublisher eventos,
                              RegistroActividad actividad,
                              PlatformTransactionManager txManager) {
        this.repo = repo;
        this.tenants = tenants;
        this.identidad = identidad;
        this.eventos = eventos;
        this.actividad = actividad;
        this.porNegocio = new TransactionTemplate(txManager);
        this.porNegocio.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        this.porNegocio.setTimeout(SEGUNDOS_BORRADO);
    }

    /**
     * El dueño pide eliminar el negocio. Confirma su identidad (contraseña o googleIdToken)
     * y escribe el nombre del negocio; sin ambas cosas no se programa la eliminación. El
     * correo sale después del commit.
     */
    @Transactional
    public EliminacionDtos.EliminacionResponse solicitar(UUID cuentaId, UUID tenantId,
                                                         String confirmacion, String googleIdToken,
                                                         String nombre) {
        // An unknown tenant id makes orElseThrow throw NoSuchElementException.
        Tenant tenant = tenants.findById(tenantId).orElseThrow();
        // el nombre se compara en el servidor, no solo en el cliente
        if (!ConfirmacionIdentidad.mismoNombre(nombre, tenant.getNombre())) {
            throw new ReglaNegocioException(CodigoError.CONFIRMACION_INCORRECTA,
                    "Escribe el nombre del negocio exactamente como aparece, con sus mayúsculas "
                            + "y minúsculas.");
        }
        identidad.confirmar(cuentaId, confirmacion, googleIdToken);

        Instant ahora = Instant.now();
        // The administrator list is read here and carried in the event, because the mail is built
        // later on another thread.
        List<EliminacionRepository.Admin> admins = repo.admins(tenantId);
        repo.programarEliminacion(tenantId, ahora, ORIGEN_DUENO);
        // Scheduling, session revocation, the activity entry and publishing share one transaction,
        // so a failure in any of them rolls back the schedule and the revocations together.
        repo.cerrarSesiones(tenantId);
        // The recovery deadline is the request instant plus the retention, the same threshold
        // porBorrar applies to eliminacion_solicitada_en.
        Instant seBorraEl = ahora.plus(PlataformaService.RETENCION_ELIMINACION);
        actividad.registrarEn(tenantId, cuentaId, AccionActividad.ELIMINACION_SOLICITADA, tenantId,
                "Se pidió eliminar el negocio; se puede recuperar hasta el "
                        + FECHA.format(seBorraEl.atZone(Fechas.ZONA)) + ".");
        // The event is published inside the transaction and the listener waits for commit, so a
        // rollback here sends no email.
        eventos.publishEvent(new CorreosEliminacion.EliminacionProgramada(
                tenant.getNombre(), admins, seBorraEl, false));
        log.info("Eliminacion del negocio {} pedida por la cuenta {}", tenantId, cuentaId);
        return new EliminacionDtos.EliminacionResponse(seBorraEl);
    }

    /** Avisa por correo a los negocios cuyo abandono se cumple en 30 días. Una vez por vencimiento. */
    @Transactional
    public int avisarAbandono(Instant ahora) {
        // vencimientos que cumplen 12 meses dentro de los próximos 30 días; los que ya
        // los cumplieron quedan para programarAbandono
        ZonedDateTime hoy = ahora.atZone(Fechas.ZONA);
        // Suppose a licence lapsed eleven months and twenty days before today. Its vence is after
        // noAntesDe (twelve months ago) and on or before limite (twelve months ago plus thirty
        // days), so it is warned, and seElimina falls about ten days from now. A vence exactly
        // twelve months ago is excluded here and left to programarAbandono.
        Instant limite = hoy.minusMonths(MESES_ABANDONO).plusDays(DIAS_AVISO_ABANDONO).toInstant();
        Instant noAntesDe = hoy.minusMonths(MESES_ABANDONO).toInstant();
        int avisados = 0;
        for (EliminacionRepository.Candidato c : repo.porAvisarAbandono(limite, noAntesDe)) {
            // The deletion date shown in the warning is vence plus twelve months in the
            // application zone, the same arithmetic programarAbandono uses for its limit.
            Instant seElimina = c.vence().atZone(Fechas.ZONA).plusMonths(MESES_ABANDONO).toInstant();
            eventos.publishEvent(new CorreosEliminacion.AvisoAbandono(
                    c.nombre(), repo.admins(c.id()), seElimina));
            // Marking with c.vence() stops later daily runs from warning again for the same lapse.
            // If the transaction rolls back, neither the mark nor the queued mails survive.
            repo.marcarAvisoAbandono(c.id(), c.vence());
            avisados++;
        }
        return avisados;
    }

    /** Programa la eliminación por abandono de los negocios sin plan hace 12 meses o más. */
    @Transactional
    public int programarAbandono(Instant ahora) {
        // The limit is inclusive: a licence that lapsed exactly twelve months ago is scheduled
        // today. No earlier warning is required.
        Instant limite = ahora.atZone(Fechas.ZONA).minusMonths(MESES_ABANDONO).toInstant();
        int programados = 0;
        for (EliminacionRepository.Candidato c : repo.porProgramarAbandono(limite)) {
            List<EliminacionRepository.Admin> admins = repo.admins(c.id());
            repo.programarEliminacion(c.id(), ahora, ORIGEN_ABANDONO);
            repo.cerrarSesiones(c.id());
            // No acting account is recorded (null) because the run is automatic.
            actividad.registrarEn(c.id(), null, AccionActividad.ELIMINACION_POR_ABANDONO, c.id(),
                    "Eliminación programada por 12 meses sin plan; se puede recuperar hasta el "
                            + FECHA.format(ahora.plus(PlataformaService.RETENCION_ELIMINACION)
                            .atZone(Fechas.ZONA)) + ".");
            // porAbandono true selects the abandonment wording in the email. The recovery date
            // matches the one written in the activity entry.
            eventos.publishEvent(new CorreosEliminacion.EliminacionProgramada(
                    c.nombre(), admins, ahora.plus(PlataformaService.RETENCION_ELIMINACION), true));
            programados++;
        }
        return programados;
    }

    /**
     * Borra definitivamente los negocios cuya eliminación se programó hace más de la
     * retención. Cada negocio en su propia transacción: si uno falla, se sigue con los
     * demás y el fallido queda para la siguiente pasada.
     */
    public int borrarVencidos(Instant ahora) {
        int borrados = 0;
        for (EliminacionRepository.Candidato c :
                repo.porBorrar(ahora.minus(PlataformaService.RETENCION_ELIMINACION))) {
            try {
                // repo.borrar sets eliminado_en only at the end of its transaction. A failure
                // therefore rolls back that whole business, and porBorrar picks it up again on the
                // next run.
                porNegocio.executeWithoutResult(estado -> repo.borrar(c.id(), ahora));
                log.info("Negocio {} ({}) borrado definitivamente", c.id(), c.nombre());
                borrados++;
            } catch (RuntimeException ex) {
                log.error("No se pudo borrar definitivamente el negocio {}", c.id(), ex);
            }
        }
        return borrados;
    }
}
