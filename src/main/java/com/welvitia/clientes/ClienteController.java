/*
 * Serves the REST API for clients under /api/v1/clientes. Each handler turns path variables, query
 * parameters, headers and body into one ClienteService call and returns its result, so every
 * business rule lives in the service. Two headers are converted before the call reaches the
 * service. The optional Idempotency-Key goes through Idempotencia.clave and becomes the UUID for
 * the new client. If-Match goes through IfMatch.version and becomes the version number that the
 * update compares against the stored one.
 */
package com.welvitia.clientes;

import com.welvitia.clientes.dto.ClienteDtos;
import com.welvitia.common.web.Idempotencia;
import com.welvitia.common.web.IfMatch;
import com.welvitia.common.web.PaginaResponse;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Clientes")
@SecurityRequirement(name = "Bearer")
@RestController
@RequestMapping("/api/v1/clientes")
@PreAuthorize("hasAnyRole('EMPLEADO', 'ADMINISTRADOR')")
public class ClienteController {

  private final ClienteService service;

  public ClienteController(ClienteService service) {
    this.service = service;
  }

  @Operation(
      summary = "Crea un cliente",
      description =
          "Idempotency-Key opcional: es el id del cliente (la app lo crea sin conexión con"
              + " ese id). Si se repite, devuelve el mismo cliente.")
  @PostMapping
  @PreAuthorize("@permisos.tiene('CREAR_CLIENTES')")
  public ResponseEntity<ClienteDtos.ClienteResponse> crear(
      @Valid @RequestBody ClienteDtos.CrearClienteRequest req,
      @RequestHeader(name = "Idempotency-Key", required = false) String clave) {
    // The key is converted only when the header is present. A request without it passes null, and
    // the service then skips the lookup by id and goes straight to the phone check. The response
    // is always 201, even when a repeated key returns a client that already existed.
    return ResponseEntity.status(HttpStatus.CREATED)
        .body(service.crear(req, clave == null ? null : Idempotencia.clave(clave)));
  }

  @Operation(
      summary = "Lista clientes (paginado y filtrable)",
      description =
          "Filtros opcionales: buscar (nombre, apellido o teléfono), desde y hasta (fecha de"
              + " registro, yyyy-MM-dd). Ordenable por: nombre, apellido, fechaRegistro."
              + " Máximo 100 por página.")
  @GetMapping
  public PaginaResponse<ClienteDtos.ClienteResponse> listar(
      @RequestParam(required = false) String buscar,
      @RequestParam(required = false)
          @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
          LocalDate desde,
      @RequestParam(required = false)
          @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
          LocalDate hasta,
      Pageable pageable) {
    // Spring builds the Pageable from the page, size and sort query parameters. Checking sort
    // fields, rejecting an inverted date range and adding tie-breaks all happen in the service
    // before the query runs. PaginaResponse.de only wraps the resulting Page.
    return PaginaResponse.de(service.listar(buscar, desde, hasta, pageable));
  }

  @Operation(
      summary = "Sugerencias por teléfono",
      description =
          "Hasta 8 clientes cuyo teléfono empieza por esos dígitos (mínimo 3), para elegir al"
              + " crear un pedido. Con menos dígitos responde una lista vacía.")
  @GetMapping("/sugerencias")
  public List<ClienteDtos.ClienteResponse> sugerencias(@RequestParam String telefono) {
    // The service trims the input and returns an empty list for short or non-digit input instead
    // of an error. The client sees 200 with [] in both cases.
    return service.sugerenciasPorTelefono(telefono);
  }

  @Operation(
      summary = "Cliente dueño de un teléfono",
      description = "Para rellenar los datos al crear un pedido. 404 si nadie lo tiene.")
  @GetMapping("/por-telefono/{telefono}")
  public ClienteDtos.ClienteResponse porTelefono(@PathVariable String telefono) {
    // The service trims the path value and looks for an exact match. With no owner, it throws
    // RecursoNoEncontradoException with CLIENTE_NO_ENCONTRADO.
    return service.porTelefono(telefono);
  }

  @Operation(summary = "Obtiene un cliente por id")
  @GetMapping("/{id}")
  public ClienteDtos.ClienteResponse obtener(@PathVariable UUID id) {
    // The response includes the client's pending balance, which takes one extra balance query for
    // this single id.
    return service.obtener(id);
  }

  @Operation(
      summary = "Actualiza un cliente",
      description =
          "Exige la cabecera If-Match con la versión leída; si otra persona lo modificó antes,"
              + " responde 409 CONFLICTO_CONCURRENCIA.")
  @PutMapping("/{id}")
  @PreAuthorize("@permisos.tiene('EDITAR_CLIENTES')")
  public ClienteDtos.ClienteResponse actualizar(
      @PathVariable UUID id,
      @RequestHeader(name = "If-Match", required = false) String ifMatch,
      @Valid @RequestBody ClienteDtos.ActualizarClienteRequest req) {
    // The header is parsed into a long and passed on. The service compares it with the stored
    // version before touching any field.
    return service.actualizar(id, IfMatch.version(ifMatch), req);
  }

  @Operation(
      summary = "Elimina un cliente (borrado lógico). Permiso ELIMINAR_CLIENTES.",
      description = "No se puede si tiene pedidos activos (sin entregar o con saldo).")
  @DeleteMapping("/{id}")
  @PreAuthorize("@permisos.tiene('ELIMINAR_CLIENTES')")
  public ResponseEntity<Void> eliminar(@PathVariable UUID id) {
    // Throws a business-rule exception when the client still has undelivered or unpaid orders, so
    // the 204 below is reached only after a successful delete.
    service.eliminar(id);
    return ResponseEntity.noContent().build();
  }
}
