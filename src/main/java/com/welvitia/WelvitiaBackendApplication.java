/*
 * Starts the Spring Boot backend, but only when at least one Spring profile is active. The check
 * is a listener on the environment-prepared event, so it runs after profiles are resolved and
 * before any beans are created.
 */
package com.welvitia;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.core.env.Environment;

@SpringBootApplication
public class WelvitiaBackendApplication {

    public static void main(String[] args) {
        SpringApplication app = new SpringApplication(WelvitiaBackendApplication.class);
        app.addListeners((ApplicationEnvironmentPreparedEvent evento) ->
                exigirPerfil(evento.getEnvironment()));
        app.run(args);
    }

    // La app NO arranca sin perfil activo.
    static void exigirPerfil(Environment ambiente) {
        // An empty array means no profile was set explicitly; Spring's default profile is not
        // counted here.
        if (ambiente.getActiveProfiles().length == 0) {
            throw new IllegalStateException(
                    "Falta el perfil: define SPRING_PROFILES_ACTIVE (dev en local, prod en produccion). "
                            + "En IntelliJ usa la configuracion \"WelviTia backend (dev)\".");
        }
    }
}
