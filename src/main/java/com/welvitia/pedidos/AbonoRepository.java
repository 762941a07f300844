package com.welvitia.pedidos;

import com.welvitia.pedidos.domain.Abono;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/** Abonos. */
public interface AbonoRepository extends JpaRepository<Abono, UUID> {

  /** Clave de Idempotency-Key: si ya hubo un abono con ella, es un reenvío, no un abono nuevo. */
  Optional<Abono> findByClaveIdempotencia(UUID claveIdempotencia);
}
