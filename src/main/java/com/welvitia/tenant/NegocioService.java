/*
 * Reads and edits the business record of the tenant named by TenantContext, and turns it into the
 * response the client sees, with the logo added as a data URL. The record is loaded again in every
 * public method. The status method combines the tenant's expiry, the license-transfer flag and the
 * caller's roles into the banner data. The edit methods first copy the old values, then apply
 * trimmed input or null, and write Activity lines only for fields whose value really changed.
 * Changes go through setters on the entity loaded inside the class-wide transaction; no save call
 * appears.
 */
package com.welvitia.tenant;

import com.welvitia.actividad.AccionActividad;
import com.welvitia.actividad.RegistroActividad;
import com.welvitia.common.edicion.Edicion;
import com.welvitia.common.edicion.ExtrasHabilitados;
import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.RecursoNoEncontradoException;
import com.welvitia.common.exception.ReglaNegocioException;
import com.welvitia.common.exception.SolicitudInvalidaException;
import com.welvitia.common.plataforma.ConfiguracionPlataforma;
import com.welvitia.common.tenant.TenantContext;
import com.welvitia.common.tiempo.Fechas;
import com.welvitia.tenant.domain.Tenant;
import com.welvitia.tenant.domain.TipoNegocio;
import com.welvitia.tenant.dto.NegocioDtos;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class NegocioService {

    private final TenantRepository repo;
    private final ConfiguracionPlataforma configuracion;
    private final NombreNegocio nombreUnico;
    private final RegistroActividad actividad;
    private final LogoNegocio logo;
    /** Edición instalada; su nombre va en el estado del negocio. */
    private final Edicion edicion;
    /** Licencia: dice si se trasladó a otro equipo y cuál es el negocio de la llave. */
    private final ExtrasHabilitados licencia;

    public NegocioService(TenantRepository repo, ConfiguracionPlataforma configuracion,
                          NombreNegocio nombreUnico, RegistroActividad actividad, LogoNegocio logo,
                          Edicion edicion, ExtrasHabilitados licencia) {
        this.licencia = licencia;
        this.repo = repo;
        this.configuracion = configuracion;
        this.nombreUnico = nombreUnico;
        this.actividad = actividad;
        this.logo = logo;
        this.edicion = edicion;
    }

    @Transactional(readOnly = true)
    public NegocioDtos.NegocioResponse obtener() {
        return toResponse(actual());
    }

    /**
     * Estado de licencia del negocio para el banner: días que le quedan, si está en solo lectura,
     * si hay que avisar del vencimiento y si la sesión es la del soporte.
     */
    @Transactional(readOnly = true)
    public NegocioDtos.EstadoNegocioResponse estado() {
        // The read-only flag comes from two sources: the tenant's own expiry rule and the license
        // being moved to another machine. Either one is enough.
        Tenant tenant = actual();
        Instant ahora = Instant.now();
        Instant vence = tenant.vence();
        // Licencia trasladada a otro equipo → solo lectura.
        boolean trasladada = licencia.trasladada();
        boolean soloLectura = tenant.soloLectura(ahora) || trasladada;
        // Compares calendar dates in Fechas.ZONA, not instants. If today is the 10th and the
        // expiry falls on the 13th in that zone, dias is 3. A past expiry is clamped to 0. With no
        // expiry, dias is null and no warning is raised.
        Long dias = vence == null ? null
                : Math.max(0L, ChronoUnit.DAYS.between(Fechas.hoy(), LocalDate.ofInstant(vence, Fechas.ZONA)));
        // The warning needs all of these: not read-only, a known expiry, and dias no greater than
        // the diasAviso from the current platform configuration. For example, with diasAviso 7, 5
        // days left gives true, while 0 days left on a read-only tenant gives false.
        return new NegocioDtos.EstadoNegocioResponse(
                tenant.getPlan().name(), vence, dias, soloLectura,
                !soloLectura && dias != null && dias <= configuracion.actual().diasAviso(),
                esSoporte(), tenant.getSoporteVisitaEn(), tenant.visitaSoporteSinVer(),
                edicion.nombre(), trasladada);
    }

    /**
     * El dueño vio la visita de soporte del banner.
     */
    public void marcarSoporteVisto() {
        // Stamps the current instant on the loaded tenant. The change is written when the
        // transaction commits.
        actual().setSoporteVistoEn(java.time.Instant.now());
    }

    /** ¿La sesión actual es la del personal de soporte? */
    private static boolean esSoporte() {
        // Reads the security context of the current request thread. With no authentication the
        // result is false. The role string matches the one SoloLecturaInterceptor checks.
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        return auth != null && auth.getAuthorities().stream()
                .anyMatch(a -> "ROLE_SOPORTE".equals(a.getAuthority()));
    }

    /**
     * Edita los datos del negocio — los del ticket y la identidad — y el horario del resumen. El
     * nombre se valida único con el de los demás negocios.
     */
    public NegocioDtos.NegocioResponse actualizar(NegocioDtos.ActualizarNegocioRequest req) {
        Tenant tenant = actual();
        // En el build Local el nombre es el de la licencia, no se edita.
        if (licencia.esNegocioDeLaLlave(tenant.getId())
                && !tenant.getNombre().equals(req.nombre().trim())) {
            throw new ReglaNegocioException(CodigoError.NOMBRE_NEGOCIO_FIJO,
                    "En WelviTia Local el nombre del negocio es el de la licencia. "
                    + "Para cambiarlo, pide al soporte de WelviTia una llave nueva.");
        }
        // Runs before any setter, so a name conflict leaves the entity untouched. The tenant's own
        // id is excluded, so keeping the current name is not a clash.
        nombreUnico.validarDisponible(req.nombre(), tenant.getId());

        // Antes de tocar nada, para registrar solo las líneas que de verdad cambiaron.
        String antesNombre = tenant.getNombre();
        TipoNegocio antesTipo = tenant.getTipoNegocio();
        String antesNit = tenant.getNit();
        String antesDireccion = tenant.getDireccion();
        String antesTelefono = tenant.getTelefono();
        String antesCondiciones = tenant.getCondicionesTicket();
        LocalTime antesInicio = tenant.getHoraInicioCaja();
        LocalTime antesFin = tenant.getHoraFinCaja();

        tenant.setNombre(req.nombre().trim());
        // Sin tipo en la solicitud, se deja el que estaba.
        if (req.tipoNegocio() != null) {
            tenant.setTipoNegocio(req.tipoNegocio());
        }
        // normalizar turns blank input into null, so clearing a field by sending spaces stores
        // null rather than "".
        tenant.setNit(normalizar(req.nit()));
        tenant.setDireccion(normalizar(req.direccion()));
        tenant.setTelefono(normalizar(req.telefono()));
        tenant.setCondicionesTicket(normalizar(req.condicionesTicket()));
        // La ventana del resumen diario: null = dejarla como estaba.
        LocalTime inicio = req.horaInicioCaja() != null ? req.horaInicioCaja() : tenant.getHoraInicioCaja();
        LocalTime fin = req.horaFinCaja() != null ? req.horaFinCaja() : tenant.getHoraFinCaja();
        // Equal hours are rejected, and so is a window that crosses midnight. For example,
        // 08:00–20:00 passes, while 08:00–08:00 and 22:00–02:00 throw.
        if (!inicio.isBefore(fin)) {
            throw new SolicitudInvalidaException(CodigoError.HORARIO_INVALIDO,
                    "La hora de inicio del resumen debe ser anterior a la de fin.");
        }
        tenant.setHoraInicioCaja(inicio);
        tenant.setHoraFinCaja(fin);

        // Una entrada por dato que cambió de verdad.
        List<String> cambios = new ArrayList<>();
        cambio(cambios, "nombre", antesNombre, tenant.getNombre());
        // The type is compared by its label, so a null type and a set type produce "(vacío) →
        // label".
        cambio(cambios, "tipo de negocio", etiqueta(antesTipo), etiqueta(tenant.getTipoNegocio()));
        cambio(cambios, "NIT", antesNit, tenant.getNit());
        cambio(cambios, "dirección", antesDireccion, tenant.getDireccion());
        cambio(cambios, "teléfono", antesTelefono, tenant.getTelefono());
        cambio(cambios, "condiciones del ticket", antesCondiciones, tenant.getCondicionesTicket());
        // The two hours produce a single entry between them, for example "horario del resumen
        // 08:00–18:00 → 09:00–18:00".
        if (!antesInicio.equals(inicio) || !antesFin.equals(fin)) {
            cambios.add("horario del resumen " + antesInicio + "–" + antesFin
                    + " → " + inicio + "–" + fin);
        }
        // If the form is saved again with the same data, no Activity entry is written.
        if (!cambios.isEmpty()) {
            actividad.registrar(AccionActividad.NEGOCIO_EDITADO, tenant.getId(),
                    "Datos del negocio: " + String.join("; ", cambios) + ".");
        }
        return toResponse(tenant);
    }

    /**
     * Guarda las preferencias del negocio: finalizar solos los pedidos el día de entrega y el plazo
     * de garantía. Solo anota en Actividad lo que cambió.
     */
    public NegocioDtos.NegocioResponse guardarPreferencias(NegocioDtos.PreferenciasNegocioRequest req) {
        Tenant tenant = actual();
        // null = sin cambio.
        if (req.finalizadoAutomatico() != null
                && req.finalizadoAutomatico() != tenant.isFinalizadoAutomatico()) {
            tenant.setFinalizadoAutomatico(req.finalizadoAutomatico());
            actividad.registrar(AccionActividad.NEGOCIO_EDITADO, tenant.getId(),
                    "Datos del negocio: finalizar solos los pedidos el día de entrega "
                            + (req.finalizadoAutomatico() ? "encendido." : "apagado."));
        }
        // Each preference writes its own Activity entry, so changing both gives two lines. A
        // change from 30 to 1 reads "30 días → 1 día".
        if (req.diasGarantia() != null && req.diasGarantia() != tenant.getDiasGarantia()) {
            int antes = tenant.getDiasGarantia();
            tenant.setDiasGarantia(req.diasGarantia());
            actividad.registrar(AccionActividad.NEGOCIO_EDITADO, tenant.getId(),
                    "Datos del negocio: plazo de garantía " + dias(antes) + " → "
                            + dias(req.diasGarantia()) + ".");
        }
        return toResponse(tenant);
    }

    /** «1 día» o «3 días», para que la línea de Actividad se lea en castellano. */
    private static String dias(int n) {
        return n + (n == 1 ? " día" : " días");
    }

    /**
     * Guarda el logo del negocio para el ticket y lo anota en Actividad, igual que el resto de los
     * datos del ticket.
     */
    public NegocioDtos.NegocioResponse guardarLogo(String imagen) {
        Tenant tenant = actual();
        // The image is kept by LogoNegocio under the tenant id, not on the Tenant. The Activity
        // line is written on every call, even when the same image is uploaded again.
        logo.guardar(tenant.getId(), imagen);
        actividad.registrar(AccionActividad.NEGOCIO_EDITADO, tenant.getId(),
                "Datos del negocio: logo del ticket cargado.");
        return toResponse(tenant);
    }

    /** Quita el logo. Idempotente: sin logo, no anota en Actividad. */
    public NegocioDtos.NegocioResponse quitarLogo() {
        Tenant tenant = actual();
        // Relies on borrar reporting whether a logo was actually removed. This is what keeps a
        // second call without a logo from being logged.
        if (logo.borrar(tenant.getId())) {
            actividad.registrar(AccionActividad.NEGOCIO_EDITADO, tenant.getId(),
                    "Datos del negocio: logo del ticket quitado.");
        }
        return toResponse(tenant);
    }

    /** Registra el cambio de un dato solo si cambió de verdad: nunca anota «X → X». */
    private static void cambio(List<String> cambios, String campo, String antes, String despues) {
        // Objects.equals also covers null on either side. Both values are shown through vacio, so
        // null or blank prints as "(vacío)".
        if (!Objects.equals(antes, despues)) {
            cambios.add(campo + " " + vacio(antes) + " → " + vacio(despues));
        }
    }

    private static String etiqueta(TipoNegocio tipo) {
        return tipo == null ? null : tipo.etiqueta();
    }

    /** Un dato opcional sin llenar se anota como «(vacío)». */
    private static String vacio(String valor) {
        return valor == null || valor.isBlank() ? "(vacío)" : valor;
    }

    /**
     * A missing tenant raises RecursoNoEncontradoException instead of returning null, so callers
     * always get an entity.
     */
    private Tenant actual() {
        return repo.findById(TenantContext.getTenantId())
                .orElseThrow(() -> new RecursoNoEncontradoException(
                        CodigoError.NEGOCIO_NO_ENCONTRADO, "Negocio no encontrado."));
    }

    /** Los campos opcionales vacíos se guardan como null, no como cadenas en blanco. */
    private static String normalizar(String valor) {
        if (valor == null) {
            return null;
        }
        String limpio = valor.trim();
        return limpio.isEmpty() ? null : limpio;
    }

    /**
     * The logo is read from LogoNegocio on every response. When there is none, the field is null.
     */
    private NegocioDtos.NegocioResponse toResponse(Tenant t) {
        return new NegocioDtos.NegocioResponse(t.getId(), t.getNombre(), t.getTipoNegocio(),
                t.getNit(), t.getDireccion(), t.getTelefono(), t.getCondicionesTicket(),
                logo.comoDataUrl(t.getId()).orElse(null), t.getPlan().name(), t.getLicenciaHasta(),
                t.isActivo(), t.getHoraInicioCaja(), t.getHoraFinCaja(),
                t.isFinalizadoAutomatico(), t.getDiasGarantia());
    }
}
