/*
 * Serves the data an offline client downloads: cursor-based feeds of expense changes, inventory
 * movements and activity, the business data for printing tickets, and the main /bajar snapshot.
 * Each endpoint only binds query parameters, applies permission checks and passes the call to
 * SyncService or PedidoService, which hold the paging and filtering logic. The three feeds and
 * /bajar share the same paging protocol: the client sends desde, and while a response reports more
 * data it calls again with the returned cursor and continuar=true. /bajar also receives inicio so
 * the service can tell whether data was imported while a multi-page download was in progress.
 */
package com.welvitia.sincronizacion;

import com.welvitia.pedidos.PedidoService;
import com.welvitia.pedidos.dto.PedidoDtos;
import com.welvitia.security.acceso.Permiso;
import com.welvitia.security.acceso.VerificadorPermisos;
import com.welvitia.sincronizacion.dto.SyncDtos;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.Instant;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * La app sin conexión: lo que baja desde el servidor.
 */
@RestController
@RequestMapping("/api/v1/sync")
@PreAuthorize("hasAnyRole('EMPLEADO', 'ADMINISTRADOR')")
@Tag(name = "Sincronización", description = "La app sin conexión")
public class SyncController {

  /**
   * Builds every sync response except the ticket data.
   */
  private final SyncService service;
  /**
   * Used only for the ticket endpoint, which reuses the order module's ticket data.
   */
  private final PedidoService pedidos;
  /**
   * Used in /bajar to check permissions in code instead of rejecting the whole request.
   */
  private final VerificadorPermisos permisos;

  public SyncController(SyncService service, PedidoService pedidos,
                        VerificadorPermisos permisos) {
    this.service = service;
    this.pedidos = pedidos;
    this.permisos = permisos;
  }

  @Operation(summary = "Cambios de los gastos que llegaron desde el cursor (permiso VER_GASTOS)",
      description = "Para ver el historial de cada gasto sin conexión. Con hayMas=true se pide de nuevo con el cursor y continuar=true.")
  @GetMapping("/gasto-cambios")
  @PreAuthorize("@permisos.tiene('VER_GASTOS')")
  public SyncDtos.SyncCambiosGastosResponse cambiosGastos(
      @RequestParam(required = false) Instant desde,
      @RequestParam(defaultValue = "false") boolean continuar) {
    // desde may be null on the first call, and continuar defaults to false; both go unchanged to
    // the service, which decides what a missing cursor means.
    return service.bajarCambiosGastos(desde, continuar);
  }

  @Operation(summary = "Movimientos de inventario que llegaron desde el cursor",
      description = "Para ver el historial de cada material sin conexión. Con hayMas=true se pide de nuevo con el cursor y continuar=true.")
  @GetMapping("/movimientos")
  public SyncDtos.SyncMovimientosResponse movimientos(
      @RequestParam(required = false) Instant desde,
      @RequestParam(defaultValue = "false") boolean continuar) {
    // Unlike the expense and activity feeds, this one has no permission expression of its own.
    return service.bajarMovimientos(desde, continuar);
  }

  @Operation(summary = "Actividad que llegó desde el cursor (permiso VER_ACTIVIDAD)",
      description = "Para ver el historial de cada registro sin conexión. Con hayMas=true se pide de nuevo con el cursor y continuar=true.")
  @GetMapping("/actividad")
  @PreAuthorize("@permisos.tiene('VER_ACTIVIDAD')")
  public SyncDtos.SyncActividadResponse actividad(
      @RequestParam(required = false) Instant desde,
      @RequestParam(defaultValue = "false") boolean continuar) {
    // Same cursor and continuar handling as the other feeds, with paging done entirely in the
    // service.
    return service.bajarActividad(desde, continuar);
  }

  @Operation(summary = "Lo del negocio que va en el ticket (para armarlo sin conexión)",
      description = "Nombre, NIT, dirección, teléfono, condiciones, logo y la empresa "
          + "del software. Con huella igual a la actual, negocio y software vienen null.")
  @GetMapping("/ticket")
  public PedidoDtos.DatosTicketResponse ticket(@RequestParam(required = false) String huella) {
    // The huella is passed unchanged, possibly null; the comparison with the current one happens
    // in PedidoService.
    return pedidos.datosTicket(huella);
  }

  @Operation(summary = "Lo que cambió desde la última sincronización",
      description = "Sin desde (o si es de hace más de 30 días): todo lo de la ventana y "
          + "completo=true (la app reemplaza lo que tiene). Con hayMas=true se pide de nuevo "
          + "con el cursor, continuar=true e inicio (cuándo empezó la descarga: si después se "
          + "importó información, vuelve completo=true). Gastos solo con VER_GASTOS o "
          + "VER_RESUMEN (el resumen sin conexión los suma).")
  @GetMapping("/bajar")
  public SyncDtos.SyncResponse bajar(@RequestParam(required = false) Instant desde,
                                     @RequestParam(defaultValue = "false") boolean continuar,
                                     @RequestParam(required = false) Instant inicio) {
    // Either permission is enough. For example, a user with VER_RESUMEN but not VER_GASTOS gets
    // true, so offline summaries can still add up expenses, while a user with neither still gets
    // the rest of the download without expenses.
    boolean conGastos = permisos.tiene(Permiso.VER_GASTOS) || permisos.tiene(Permiso.VER_RESUMEN);
    // inicio is optional and passed unchanged, so the service can detect imports made after a
    // paged download started.
    return service.bajar(desde, continuar, inicio, conGastos);
  }
}
