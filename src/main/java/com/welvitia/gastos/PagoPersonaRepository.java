package com.welvitia.gastos;

import com.welvitia.gastos.domain.PagoPersona;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/** Repositorio de los datos de los pagos a persona. */
public interface PagoPersonaRepository extends JpaRepository<PagoPersona, UUID> {
}
