package com.welvitia.superadmin;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/** Habilita {@link SuperAdminProperties}. */
@Configuration
@EnableConfigurationProperties(SuperAdminProperties.class)
public class SuperAdminConfig {
}
