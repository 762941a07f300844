package com.welvitia.common.demo;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Habilita las propiedades de la demo (welvitia.demo) y de la revisión (welvitia.revision), y registra
 * sobre /api/** el interceptor que bloquea las escrituras delicadas en el negocio demo.
 */
@Configuration
@EnableConfigurationProperties({DemoProperties.class, RevisionProperties.class})
public class DemoConfig implements WebMvcConfigurer {

    private final DemoInterceptor interceptor;

    public DemoConfig(DemoInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(interceptor).addPathPatterns("/api/**");
    }
}
