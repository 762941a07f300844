package com.welvitia.gastos;

import com.welvitia.gastos.domain.GastoCambio;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/** Historial de correcciones de los gastos. */
public interface GastoCambioRepository extends JpaRepository<GastoCambio, UUID> {

    /** Los cambios de un gasto, del más viejo al más nuevo. */
    List<GastoCambio> findByGastoIdOrderByCreadoEnAsc(UUID gastoId);
}
