/*
 * Attaches SoloLecturaInterceptor to every request path under /api/, at any depth. Paths outside
 * /api/ never reach it.
 */
package com.welvitia.tenant;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/** Registra el interceptor de solo lectura sobre toda la API. */
@Configuration
public class SoloLecturaConfig implements WebMvcConfigurer {

    private final SoloLecturaInterceptor interceptor;

    public SoloLecturaConfig(SoloLecturaInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(interceptor).addPathPatterns("/api/**");
    }
}
