/*
 * Request and response records for orders, their garments, payments, warranties and the printable
 * ticket, grouped as nested types of one holder class. Request records carry Bean Validation
 * constraints that run when a caller validates them, and @Valid on nested fields and lists makes
 * that validation cascade into PrendaRequest, AbonoRequest and the new-client request. Response
 * records have no constraints and nest into a tree: PedidoResponse holds PrendaResponse lines,
 * each with its HistorialResponse entries, plus AbonoResponse and GarantiaResponse lists. The
 * ticket records repeat order amounts in a print-oriented shape alongside business and schedule
 * data.
 */
package com.welvitia.pedidos.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.welvitia.clientes.dto.ClienteDtos;
import com.welvitia.common.plataforma.ConfiguracionPlataforma;
import com.welvitia.common.tiempo.Canal;
import com.welvitia.common.validation.MontoCop;
import com.welvitia.pedidos.domain.EstadoPedido;
import com.welvitia.pedidos.domain.EstadoPrenda;
import com.welvitia.pedidos.domain.MetodoPago;
import com.welvitia.pedidos.domain.MotivoAnulacionAbono;

import jakarta.validation.Valid;
import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.Digits;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.PositiveOrZero;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.UUID;

/**
 * DTOs de Pedidos. Los montos cruzan como decimal (@MontoCop).
 */
public final class PedidoDtos {
  /**
   * The private constructor keeps the class from being instantiated, so it serves only as a
   * namespace for the nested records.
   */
  private PedidoDtos() {
  }

  /**
   * Crear pedido. {@code clienteNuevo} crea el cliente junto con el pedido cuando no se
   * manda {@code clienteId}.
   */
  public record CrearPedidoRequest(
      UUID clienteId,
      @Valid ClienteDtos.CrearClienteRequest clienteNuevo,
      @NotNull LocalDate fechaEntrega,
      @MontoCop @PositiveOrZero @Digits(integer = 10, fraction = 2) BigDecimal descuento,
      @NotEmpty @Size(max = 50) @Valid List<PrendaRequest> prendas,
      @Valid AbonoRequest abonoInicial) {}

  /** Editar pedido (fecha, descuento, prendas). */
  public record ActualizarPedidoRequest(
      @NotNull LocalDate fechaEntrega,
      @MontoCop @PositiveOrZero @Digits(integer = 10, fraction = 2) BigDecimal descuento,
      @NotEmpty @Size(max = 50) @Valid List<PrendaRequest> prendas) {}

  public record PrendaRequest(
      UUID id,
      @NotNull UUID tipoPrendaId,
      UUID responsableId, // opcional
      @Min(1) @Max(999) int cantidad,
      @NotBlank @Size(min = 3, max = 200) String descripcion,
      @MontoCop @NotNull @DecimalMin(value = "0", inclusive = false) @Digits(integer = 10, fraction = 2)
      BigDecimal precioUnitario) {}

  /**
   * A null estado fails validation, so the request always names a target state.
   */
  public record CambiarEstadoRequest(@NotNull EstadoPrenda estado) {}

  public record CambiarEstadoVariasRequest(
      @NotEmpty @Size(max = 50) List<@NotNull UUID> prendaIds,
      @NotNull EstadoPrenda estado) {}

  /** Responsable opcional. */
  public record AsignarResponsableRequest(UUID responsableId) {}

  /**
   * Entrega. {@code metodoSaldo} = medio de pago del saldo que se cobra al entregar.
   * {@code claveAbono} = clave única del abono.
   */
  public record EntregarRequest(
      @NotEmpty @Size(max = 50) List<@NotNull UUID> prendaIds,
      MetodoPago metodoSaldo,
      UUID claveAbono) {}

  public record AnularPedidoRequest(@NotBlank @Size(min = 3, max = 300) String razon) {}

  public record AbrirGarantiaRequest(
      @NotEmpty @Size(max = 50) List<@NotNull UUID> prendaIds,
      @NotBlank @Size(min = 3, max = 250) String motivo,
      @MontoCop @PositiveOrZero @Digits(integer = 10, fraction = 2) BigDecimal cobro) {}

  /**
   * Unlike descuento and cobro, monto is required and must be above zero, so a payment of 0 fails
   * validation while 0.01 passes.
   */
  public record AbonoRequest(
      @MontoCop @NotNull @DecimalMin(value = "0", inclusive = false) @Digits(integer = 10, fraction = 2)
      BigDecimal monto,
      @NotNull MetodoPago metodo) {}

  /**
   * Both the enum motivo and a free-text razon of 3 to 300 characters are required to void a
   * payment.
   */
  public record AnularAbonoRequest(
      @NotNull MotivoAnulacionAbono motivo,
      @NotBlank @Size(min = 3, max = 300) String razon) {}

  /**
   * This client subset is reused by the list row, the detail response and the ticket.
   */
  public record ClienteDelPedido(UUID id, String nombre, String apellido, String telefono) {}

  /**
   * Fila de la lista de pedidos.
   */
  public record PedidoResumenResponse(
      UUID id,
      String numero,
      ClienteDelPedido cliente,
      LocalDate fecha,
      Instant radicado,
      LocalDate fechaEntrega,
      EstadoPedido estado,
      int prendas,
      String prendasResumen,
      BigDecimal total,
      BigDecimal saldo,
      boolean vencido,
      int prendasEnGarantia) {}

  /**
   * These fields carry subtotal, descuento, cargoGarantia, total, abonado and saldo as separate
   * values. Nothing in this record checks that they agree with each other, so whoever builds the
   * record must keep them consistent.
   */
  public record PedidoResponse(
      UUID id,
      String numero,
      long numeroGlobal,
      long numeroLocal,
      ClienteDelPedido cliente,
      LocalDate fecha,
      Instant radicado,
      LocalDate fechaEntrega,
      EstadoPedido estado,
      BigDecimal subtotal,
      BigDecimal descuento,
      BigDecimal cargoGarantia,
      BigDecimal total,
      BigDecimal abonado,
      BigDecimal saldo,
      boolean pagado,
      boolean vencido,
      String razonAnulacion,
      List<PrendaResponse> prendas,
      List<AbonoResponse> abonos,
      List<GarantiaResponse> garantias,
      String atendidoPor,
      long version) {}

  /**
   * Each line carries its own state history and warranty flags, so the state changes of a garment
   * are read from this record rather than from the order.
   */
  public record PrendaResponse(
      UUID id,
      UUID tipoPrendaId,
      String tipoPrenda,
      UUID responsableId,
      String responsable,
      int cantidad,
      String descripcion,
      BigDecimal precioUnitario,
      BigDecimal subtotal,
      EstadoPrenda estado,
      boolean enGarantia,
      LocalDate garantiaHasta,
      List<HistorialResponse> historial) {}

  /**
   * A single warranty opening can cover several lines through prendaIds, and it records the Canal
   * it came through.
   */
  public record GarantiaResponse(
      UUID id,
      List<UUID> prendaIds,
      String motivo,
      BigDecimal cobro,
      Instant fecha,
      String abiertaPor,
      Canal canal) {}

  /**
   * The entry keeps the time of the change (fecha) separate from sincronizadoEn, together with the
   * Canal that produced it.
   */
  public record HistorialResponse(EstadoPrenda estado, Instant fecha, String usuario, Canal canal,
                                  Instant sincronizadoEn) {}

  /**
   * A voided payment is still listed, with anulado set. Registration and voiding each have their
   * own Canal and sincronizadoEn pair, so the two events can come from different channels.
   */
  public record AbonoResponse(
      UUID id,
      BigDecimal monto,
      MetodoPago metodo,
      Instant fecha,
      String registradoPor,
      boolean anulado,
      MotivoAnulacionAbono motivoAnulacion,
      String razonAnulacion,
      Instant anuladoEn,
      String anuladoPor,
      Canal canal,
      Instant sincronizadoEn,
      Canal anuladoCanal,
      Instant anuladoSincronizadoEn) {}

  /** Conteos del resumen de pedidos. */
  public record ResumenPedidosResponse(
      long enGarantia,
      long enProceso,
      long listosParaEntregar,
      long entregados,
      long anulados,
      long total,
      long vencidos,
      long paraEntregarHoy) {}

  // === Ticket de compra ===

  /**
   * Ticket listo para imprimir. {@code software} es el «desarrollado por».
   */
  public record TicketResponse(
      NegocioDelTicket negocio,
      String numero,
      LocalDate fecha,
      Instant recibido,
      LocalDate fechaEntrega,
      ClienteDelPedido cliente,
      String atendidoPor,
      int piezas,
      List<LineaTicket> prendas,
      BigDecimal subtotal,
      BigDecimal descuento,
      BigDecimal cargoGarantia,
      BigDecimal total,
      List<AbonoTicket> abonos,
      BigDecimal abonado,
      BigDecimal saldo,
      boolean anulado,
      Instant emitido,
      ConfiguracionPlataforma.Empresa software) {}

  /**
   * Datos que el ticket pinta: huella, negocio, «desarrollado por», horario y días de garantía.
   */
  public record DatosTicketResponse(String huella, NegocioDelTicket negocio,
      ConfiguracionPlataforma.Empresa software,
      HorarioNegocio horario,
      Integer diasGarantia) {}

  /**
   * Horario del negocio. Las horas salen `HH:mm`.
   */
  public record HorarioNegocio(
      @JsonFormat(pattern = "HH:mm")
      LocalTime horaInicio,
      @JsonFormat(pattern = "HH:mm")
      LocalTime horaFin) {}

  /**
   * The business data reaches the ticket as plain strings, including the logo.
   */
  public record NegocioDelTicket(String nombre, String nit, String direccion, String telefono,
      String condiciones, String logo) {}

  /**
   * Una línea de prenda del ticket.
   */
  public record LineaTicket(
      String tipoPrenda,
      String descripcion,
      int cantidad,
      BigDecimal precioUnitario,
      BigDecimal subtotal) {}

  /** Un abono del ticket. */
  public record AbonoTicket(Instant fecha, MetodoPago metodo, BigDecimal monto) {}
}
