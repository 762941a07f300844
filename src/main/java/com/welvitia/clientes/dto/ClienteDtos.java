/*
 * Request and response records of the clients API. The phone is a Colombian mobile or landline;
 * the last name may be empty but not absent. Every response carries the client's pending balance
 * and the version to send back as If-Match.
 */
package com.welvitia.clientes.dto;

import com.welvitia.common.validation.TelefonoColombia;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.UUID;

public final class ClienteDtos {

  private ClienteDtos() {
  }

  public record CrearClienteRequest(
      @NotBlank @Size(max = 80) String nombre,
      @NotNull @Size(max = 80) String apellido,
      @NotBlank @TelefonoColombia String telefono) {}

  public record ActualizarClienteRequest(
      @NotBlank @Size(max = 80) String nombre,
      @NotNull @Size(max = 80) String apellido,
      @NotBlank @TelefonoColombia String telefono) {}

  /** {@code saldo}: lo que debe en sus pedidos vigentes. */
  public record ClienteResponse(
      UUID id,
      String nombre,
      String apellido,
      String telefono,
      LocalDate fechaRegistro,
      BigDecimal saldo,
      long version) {}
}
