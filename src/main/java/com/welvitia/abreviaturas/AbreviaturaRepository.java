/*
 * Spring Data repository for abbreviations. Its derived queries sort the list by key and check key
 * uniqueness ignoring case, optionally leaving out one id.
 */
package com.welvitia.abreviaturas;

import com.welvitia.abreviaturas.domain.Abreviatura;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AbreviaturaRepository extends JpaRepository<Abreviatura, UUID> {

    List<Abreviatura> findAllByOrderByClaveAsc();

    boolean existsByClaveIgnoreCase(String clave);

    boolean existsByClaveIgnoreCaseAndIdNot(String clave, UUID id);
}
