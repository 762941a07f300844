/*
 * Feeds Spring Data JPA auditing: audited timestamps come from MomentoHecho.ahora() and the
 * auditor for @CreatedBy comes from the user held in TenantContext. Both beans are found by name,
 * so each method name must match its ref in @EnableJpaAuditing.
 */
package com.welvitia.common.config;

import com.welvitia.common.tenant.TenantContext;
import com.welvitia.common.tiempo.MomentoHecho;

import java.util.Optional;
import java.util.UUID;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.auditing.DateTimeProvider;
import org.springframework.data.domain.AuditorAware;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;

/**
 * Auditoría de las entidades: quién ({@code @CreatedBy}) y cuándo ({@code @CreatedDate}) crea y
 * actualiza cada registro. La hora la entrega {@link MomentoHecho}.
 */
@Configuration
@EnableJpaAuditing(auditorAwareRef = "auditorAware", dateTimeProviderRef = "momentoHecho")
public class JpaConfig {

    /**
     * The method name is the bean name that dateTimeProviderRef points to, so renaming it breaks
     * the wiring.
     */
    @Bean
    public DateTimeProvider momentoHecho() {
        return () -> Optional.of(MomentoHecho.ahora());
    }

    /**
     * The lambda runs on every audited write, so the user is read then and not once at startup.
     */
    @Bean
    public AuditorAware<UUID> auditorAware() {
        // El usuario del contexto actual; vacío cuando no hay ninguno.
        return () -> Optional.ofNullable(TenantContext.getUsuarioId());
    }
}
