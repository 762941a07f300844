/*
 * Exposes the order REST API under /api/v1/pedidos. Each handler binds path variables, headers,
 * query parameters or a validated body and delegates in one call to PedidoService, except abono
 * registration, which goes to AbonoService. Idempotency-Key and If-Match are declared optional, so
 * a missing header reaches Idempotencia.clave or IfMatch.version as null instead of being rejected
 * by Spring's binding. Access has two layers: a class-level check for the EMPLEADO or
 * ADMINISTRADOR role, plus per-method permission expressions evaluated by the bean named permisos.
 * Creation endpoints answer 201, and all others answer 200 with the resulting order.
 */
package com.welvitia.pedidos;

import com.welvitia.common.web.Idempotencia;
import com.welvitia.common.web.IfMatch;
import com.welvitia.common.web.PaginaResponse;
import com.welvitia.pedidos.domain.EstadoPedido;
import com.welvitia.pedidos.dto.PedidoDtos;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.time.LocalDate;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoints de pedidos (filtros de la lista en {@link PedidoFiltros}).
 */
@Tag(name = "Pedidos")
@SecurityRequirement(name = "Bearer")
@RestController
@RequestMapping("/api/v1/pedidos")
@PreAuthorize("hasAnyRole('EMPLEADO', 'ADMINISTRADOR')")
public class PedidoController {

    /**
     * Handles every order operation except abono registration.
     */
    private final PedidoService service;
    /**
     * Used only by registrarAbono.
     */
    private final AbonoService abonos;

    /**
     * Both collaborators come in through constructor injection, so the fields are final and set
     * once.
     */
    public PedidoController(PedidoService service, AbonoService abonos) {
        this.service = service;
        this.abonos = abonos;
    }

    @Operation(summary = "Crea un pedido con sus prendas",
            description = "Cliente existente (clienteId) o nuevo (clienteNuevo), en la misma transacción. "
                    + "Abono inicial opcional. Exige Idempotency-Key: si se repite, devuelve el pedido ya creado.")
    @PostMapping
    @PreAuthorize("@permisos.tiene('CREAR_PEDIDOS')")
    public ResponseEntity<PedidoDtos.PedidoResponse> crear(
            @RequestHeader(value = "Idempotency-Key", required = false) String clave,
            @Valid @RequestBody PedidoDtos.CrearPedidoRequest req) {
        // The header is null when absent and is converted by Idempotencia.clave before the service
        // sees it. Whatever the service returns, first call or replay, is sent with status 201.
        return ResponseEntity.status(HttpStatus.CREATED).body(service.crear(req, Idempotencia.clave(clave)));
    }

    @Operation(summary = "Lista pedidos (paginado y filtrable)",
            description = "Filtros opcionales: buscar (número #L o L, código del ticket provisional "
                    + "P-XXXXXX, nombre/apellido/teléfono del cliente), estado, clienteId, responsableId, "
                    + "entregaDesde, entregaHasta, vencidos, conSaldo, sinEntregar. "
                    + "Ordenable por: numero, fecha, fechaEntrega.")
    @GetMapping
    public PaginaResponse<PedidoDtos.PedidoResumenResponse> listar(
            @RequestParam(required = false) String buscar,
            @RequestParam(required = false) EstadoPedido estado,
            @RequestParam(required = false) UUID clienteId,
            @RequestParam(required = false) UUID responsableId,
            @RequestParam(required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate entregaDesde,
            @RequestParam(required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate entregaHasta,
            @RequestParam(defaultValue = "false") boolean vencidos,
            @RequestParam(defaultValue = "false") boolean conSaldo,
            @RequestParam(defaultValue = "false") boolean sinEntregar,
            Pageable pageable) {
        // Query parameters are packed in declaration order into PedidoFiltros.Criterios. Absent
        // optional parameters stay null and the three flags default to false, both of which
        // PedidoFiltros.de treats as no restriction. Enum, UUID or date values that fail to
        // convert are rejected by Spring before this line runs.
        var criterios = new PedidoFiltros.Criterios(buscar, estado, clienteId, responsableId,
                entregaDesde, entregaHasta, vencidos, conSaldo, sinEntregar);
        // Pageable is resolved by Spring Data from the page, size and sort parameters. The
        // service's page is wrapped by PaginaResponse.de into the response shape.
        return PaginaResponse.de(service.listar(criterios, pageable));
    }

    @Operation(summary = "Contadores: en proceso, listos para entregar, vencidos y para hoy")
    @GetMapping("/resumen")
    public PedidoDtos.ResumenPedidosResponse resumen() {
        // No permission expression is declared, so only the class-level role check applies.
        return service.resumen();
    }

    @Operation(summary = "Detalle de un pedido (prendas, historial y abonos)")
    @GetMapping("/{id}")
    public PedidoDtos.PedidoResponse obtener(@PathVariable UUID id) {
        // Read endpoint guarded only by the class-level role.
        return service.obtener(id);
    }

    @Operation(summary = "Edita un pedido (permiso EDITAR_PEDIDOS)",
            description = "Fecha de entrega, descuento y prendas no entregadas. Exige If-Match con la versión leída.")
    @PutMapping("/{id}")
    @PreAuthorize("@permisos.tiene('EDITAR_PEDIDOS')")
    public PedidoDtos.PedidoResponse actualizar(
            @PathVariable UUID id,
            @RequestHeader(value = "If-Match", required = false) String ifMatch,
            @Valid @RequestBody PedidoDtos.ActualizarPedidoRequest req) {
        // A missing If-Match header reaches IfMatch.version as null. Its result travels with the
        // id and body to actualizar.
        return service.actualizar(id, IfMatch.version(ifMatch), req);
    }

    @Operation(summary = "Cambia el estado de una prenda",
            description = "EN_PROCESO ↔ FINALIZADO (permiso CAMBIAR_ESTADO_PRENDAS) y "
                    + "FINALIZADO → ENTREGADO (permiso ENTREGAR_PRENDAS).")
    @PatchMapping("/{pedidoId}/prendas/{prendaId}/estado")
    public PedidoDtos.PedidoResponse cambiarEstado(
            @PathVariable UUID pedidoId,
            @PathVariable UUID prendaId,
            @Valid @RequestBody PedidoDtos.CambiarEstadoRequest req) {
        // This method declares no permission of its own. The transition-specific permissions in
        // the description are not checked here; only the target state from the body is forwarded.
        return service.cambiarEstadoPrenda(pedidoId, prendaId, req.estado());
    }

    @Operation(summary = "Pasa varias prendas al mismo estado (todas o ninguna)",
            description = "Mismos permisos y reglas que cambiar una prenda.")
    @PatchMapping("/{pedidoId}/prendas/estado")
    public PedidoDtos.PedidoResponse cambiarEstadoVarias(
            @PathVariable UUID pedidoId,
            @Valid @RequestBody PedidoDtos.CambiarEstadoVariasRequest req) {
        // The whole id list and a single target state go to the service in one call, which is what
        // the all-or-nothing description depends on.
        return service.cambiarEstadoPrendas(pedidoId, req.prendaIds(), req.estado());
    }

    @Operation(summary = "Asigna, cambia o quita el responsable de una prenda")
    @PatchMapping("/{pedidoId}/prendas/{prendaId}/responsable")
    @PreAuthorize("@permisos.tiene('ASIGNAR_RESPONSABLE')")
    public PedidoDtos.PedidoResponse asignarResponsable(
            @PathVariable UUID pedidoId,
            @PathVariable UUID prendaId,
            @RequestBody PedidoDtos.AsignarResponsableRequest req) {
        // The request's responsableId is forwarded as is, including null, which the summary lists
        // as removing the responsible.
        return service.asignarResponsable(pedidoId, prendaId, req.responsableId());
    }

    @Operation(summary = "Entrega varias prendas finalizadas a la vez",
            description = "Con metodoSaldo (\"Entregar pagado\") registra antes un abono por todo "
                    + "el saldo, en la misma transacción; exige además REGISTRAR_ABONOS.")
    @PatchMapping("/{id}/entregar")
    @PreAuthorize("@permisos.tiene('ENTREGAR_PRENDAS')")
    public PedidoDtos.PedidoResponse entregar(@PathVariable UUID id,
                                              @Valid @RequestBody PedidoDtos.EntregarRequest req) {
        // Only ENTREGAR_PRENDAS is declared on this method; the REGISTRAR_ABONOS requirement
        // described for metodoSaldo is not expressed here. The key for the payment, claveAbono,
        // comes from the body, not from an Idempotency-Key header.
        return service.entregar(id, req.prendaIds(), req.metodoSaldo(), req.claveAbono());
    }

    @Operation(summary = "Abre una garantía sobre prendas entregadas",
            description = "Dentro del plazo de Mi negocio (GARANTIA_VENCIDA si pasó; "
                    + "PRENDA_NO_ENTREGADA si alguna no está entregada). Las prendas pasan a "
                    + "EN_GARANTIA y el cobro, si hay, se suma al total. Exige Idempotency-Key.")
    @PostMapping("/{id}/garantias")
    @PreAuthorize("@permisos.tiene('ABRIR_GARANTIA')")
    public ResponseEntity<PedidoDtos.PedidoResponse> abrirGarantia(
            @PathVariable UUID id,
            @RequestHeader(value = "Idempotency-Key", required = false) String clave,
            @Valid @RequestBody PedidoDtos.AbrirGarantiaRequest req) {
        // The header is handled as in crear, and the response is always 201.
        return ResponseEntity.status(HttpStatus.CREATED)
                .body(service.abrirGarantia(id, req, Idempotencia.clave(clave)));
    }

    @Operation(summary = "Anula un pedido (permiso ANULAR_PEDIDOS, con razón)",
            description = "No se puede si tiene abonos vigentes: primero se anulan (devolución).")
    @PatchMapping("/{id}/anular")
    @PreAuthorize("@permisos.tiene('ANULAR_PEDIDOS')")
    public PedidoDtos.PedidoResponse anular(@PathVariable UUID id,
                                            @Valid @RequestBody PedidoDtos.AnularPedidoRequest req) {
        // Only the reason from the body is forwarded. The rule about open abonos in the
        // description is not checked in this method.
        return service.anular(id, req.razon());
    }

    @Operation(summary = "Registra un abono",
            description = "Nunca supera el saldo. Exige Idempotency-Key: si se repite, no cobra dos veces.")
    @PostMapping("/{id}/abonos")
    @PreAuthorize("@permisos.tiene('REGISTRAR_ABONOS')")
    public ResponseEntity<PedidoDtos.PedidoResponse> registrarAbono(
            @PathVariable UUID id,
            @RequestHeader(value = "Idempotency-Key", required = false) String clave,
            @Valid @RequestBody PedidoDtos.AbonoRequest req) {
        // The call goes to AbonoService rather than PedidoService, yet the response is still the
        // full order.
        return ResponseEntity.status(HttpStatus.CREATED)
                .body(abonos.registrar(id, req, Idempotencia.clave(clave)));
    }

    @Operation(summary = "Datos del ticket del pedido (para ver e imprimir)")
    @GetMapping("/{id}/ticket")
    public PedidoDtos.TicketResponse ticket(@PathVariable UUID id) {
        // Read endpoint guarded only by the class-level role.
        return service.ticket(id);
    }
}
