package com.welvitia.gastos;

import com.welvitia.gastos.domain.Gasto;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

/** Acceso a los gastos del taller. */
public interface GastoRepository extends JpaRepository<Gasto, UUID>, JpaSpecificationExecutor<Gasto> {

    /** Para el reintento idempotente: el gasto creado con la misma clave. */
    Optional<Gasto> findByClaveIdempotencia(UUID claveIdempotencia);
}
