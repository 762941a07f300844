/*
 * Registers and voids payments on pedidos, returns the mapped detail of the affected pedido each
 * time, and logs an activity line for every change it applies. Registration first looks up the
 * idempotency key, then locks the pedido, lets the entity apply the payment, flushes and records
 * the activity. A key that is already stored skips all of that and returns the stored pedido.
 * Voiding resolves the abono, skips a repeated request for one already voided, and otherwise voids
 * it in the name of the current user.
 */
package com.welvitia.pedidos;

import com.welvitia.actividad.AccionActividad;
import com.welvitia.actividad.RegistroActividad;
import com.welvitia.common.exception.CodigoError;
import com.welvitia.common.exception.RecursoNoEncontradoException;
import com.welvitia.common.tenant.TenantContext;
import com.welvitia.pedidos.domain.Abono;
import com.welvitia.pedidos.domain.Pedido;
import com.welvitia.pedidos.dto.PedidoDtos;

import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registrar y anular abonos. El pedido se toma con {@code PedidoRepository.bloquear} antes de
 * registrar el abono.
 *
 * Idempotencia: si la misma Idempotency-Key llegó antes, se devuelve el pedido del abono que
 * quedó guardado y no se aplica de nuevo.
 */
@Service
@Transactional
public class AbonoService {

  private final PedidoRepository pedidoRepo;
  private final AbonoRepository abonoRepo;
  private final PedidoMapper mapper;
  private final RegistroActividad actividad;

  public AbonoService(
      PedidoRepository pedidoRepo,
      AbonoRepository abonoRepo,
      PedidoMapper mapper,
      RegistroActividad actividad) {
    this.pedidoRepo = pedidoRepo;
    this.abonoRepo = abonoRepo;
    this.mapper = mapper;
    this.actividad = actividad;
  }

  /** Registra un abono o, si la clave ya se usó, devuelve el estado quedado (idempotente). */
  public PedidoDtos.PedidoResponse registrar(UUID pedidoId, PedidoDtos.AbonoRequest req, UUID claveIdempotencia) {
    Optional<Abono> repetido = abonoRepo.findByClaveIdempotencia(claveIdempotencia);
    // The earlier abono's pedido is returned as it now stands, and nothing is logged. Neither
    // pedidoId nor the body of this request is consulted.
    if (repetido.isPresent()) {
      return mapper.detalle(repetido.get().getPedido());
    }

    Pedido pedido =
        pedidoRepo
            .bloquear(pedidoId)
            .orElseThrow(
                () ->
                    new RecursoNoEncontradoException(
                        CodigoError.PEDIDO_NO_ENCONTRADO, "Pedido no encontrado."));

    // Con el pedido ya tomado, se vuelve a buscar la clave por si un reintento simultáneo la guardó.
    repetido = abonoRepo.findByClaveIdempotencia(claveIdempotencia);
    if (repetido.isPresent()) {
      return mapper.detalle(repetido.get().getPedido());
    }

    pedido.registrarAbono(req.monto(), req.metodo(), claveIdempotencia);
    // Flushing sends the change to the database before the activity line is written and the
    // response is mapped.
    Pedido guardado = pedidoRepo.saveAndFlush(pedido);
    actividad.registrar(
        AccionActividad.ABONO_REGISTRADO,
        guardado.getId(),
        "Pedido "
            + guardado.numeroVisible()
            + ": abono de "
            + RegistroActividad.pesos(req.monto())
            + " ("
            + req.metodo().etiqueta()
            + ").");
    return mapper.detalle(guardado);
  }

  /** Anula un abono (motivo + razón). Devuelve el pedido actualizado. */
  public PedidoDtos.PedidoResponse anular(UUID abonoId, PedidoDtos.AnularAbonoRequest req) {
    // Por el id del abono; por si llega su clave de idempotencia (la del registro).
    Abono abono =
        abonoRepo
            .findById(abonoId)
            .or(() -> abonoRepo.findByClaveIdempotencia(abonoId))
            .orElseThrow(
                () ->
                    new RecursoNoEncontradoException(
                        CodigoError.ABONO_NO_ENCONTRADO, "Abono no encontrado."));
    // Reenvío idempotente: el abono ya estaba anulado, devolvemos el pedido tal cual.
    if (PedidoService.esReenvio() && abono.isAnulado()) {
      // Both conditions are needed: a fresh request on a voided abono still reaches abono.anular,
      // and a repeated request on an active abono voids it.
      return mapper.detalle(abono.getPedido());
    }
    // The voiding user comes from TenantContext, not from the request.
    abono.anular(req.motivo(), req.razon(), TenantContext.getUsuarioId());
    abonoRepo.saveAndFlush(abono);
    // The activity is filed under the pedido's id, and the reason is trimmed, so razon must not be
    // null.
    actividad.registrar(
        AccionActividad.ABONO_ANULADO,
        abono.getPedido().getId(),
        "Pedido "
            + abono.getPedido().numeroVisible()
            + ": abono de "
            + RegistroActividad.pesos(abono.getMonto())
            + " ("
            + abono.getMetodo().etiqueta()
            + ") anulado. Razón: "
            + req.razon().trim()
            + ".");
    return mapper.detalle(abono.getPedido());
  }
}
