/*
 * REST endpoint that voids a registered payment. A PATCH to /api/v1/abonos/{id}/anular with a
 * validated body goes to AbonoService.anular, and the updated pedido comes back. The class-level
 * @PreAuthorize requires the ANULAR_ABONOS permission for every handler in this class.
 */
package com.welvitia.pedidos;

import com.welvitia.pedidos.dto.PedidoDtos;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.UUID;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Acciones sobre un abono ya registrado. Hoy: anularlo, con permiso propio y motivo + razón
 * (queda en la actividad).
 */
@Tag(name = "Pedidos")
@SecurityRequirement(name = "Bearer")
@RestController
@RequestMapping("/api/v1/abonos")
@PreAuthorize("@permisos.tiene('ANULAR_ABONOS')")
public class AbonoController {

  private final AbonoService service;

  public AbonoController(AbonoService service) {
    this.service = service;
  }

  @Operation(
      summary = "Anula un abono (permiso ANULAR_ABONOS)",
      description =
          "Motivo DEVOLUCION (se le regresó el dinero) o ERROR_REGISTRO, más una razón. Devuelve el pedido actualizado.")
  @PatchMapping("/{id}/anular")
  public PedidoDtos.PedidoResponse anular(
      @PathVariable UUID id, @Valid @RequestBody PedidoDtos.AnularAbonoRequest req) {
    // The id may be the abono's own id or the idempotency key it was registered with, because the
    // service looks up both.
    return service.anular(id, req);
  }
}
