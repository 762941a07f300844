/*
 * Serves the app's static site from the folder named in welvitia.local.web through Spring MVC
 * resource handling, only in the Local edition. Both registration hooks first ask activa(), so
 * without the folder or its index.html nothing is registered and only the APIs remain. When the
 * site is active, every path goes to one handler whose ConIndex resolver returns the real file, a
 * 404, or index.html for app routes, and "/" is forwarded to index.html.
 */
package com.welvitia.local;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.lang.NonNull;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.resource.PathResourceResolver;

/**
 * Sirve el sitio web desde la carpeta {@code welvitia.local.web} de este
 * computador, para abrirlo con el navegador en la red local.
 *
 * <p>Las rutas que empiezan con {@code api/} nunca caen a la página, y un
 * archivo con punto en el nombre que no existe da 404 en vez de la página;
 * cualquier otra ruta que no sea un archivo devuelve {@code index.html}.
 *
 * <p>Si falta {@code index.html} queda apagado: las APIs siguen funcionando
 * igual, solo no hay sitio que servir.
 */
@Configuration
@ConditionalOnProperty(name = "welvitia.edicion", havingValue = "LOCAL")
public class WebLocal implements WebMvcConfigurer {

    static final String API = "api/";

    private final String carpeta;

    public WebLocal(@Value("${welvitia.local.web:}") String carpeta) {
        // The property defaults to empty, and trimming means a blank value also counts as not
        // configured.
        this.carpeta = carpeta == null ? "" : carpeta.trim();
    }

    boolean activa() {
        // Spring MVC calls the hooks below while it sets up, so an index.html added later only
        // takes effect after a restart.
        return !carpeta.isEmpty() && Files.isRegularFile(Path.of(carpeta, "index.html"));
    }

    @Override
    public void addResourceHandlers(@NonNull ResourceHandlerRegistry registry) {
        if (!activa()) return;
        // Made absolute and normalized so that the resource location and the index.html fallback
        // point at the same directory, even when the property holds a relative path.
        Path raiz = Path.of(carpeta).toAbsolutePath().normalize();
        // The trailing "/" makes FileSystemResource treat the location as a directory, so relative
        // paths resolve inside it.
        registry.addResourceHandler("/**")
                .addResourceLocations(new FileSystemResource(raiz.toString() + "/"))
                .resourceChain(true)
                .addResolver(new ConIndex(raiz));
    }

    @Override
    public void addViewControllers(@NonNull ViewControllerRegistry registry) {
        if (activa()) registry.addViewController("/").setViewName("forward:/index.html");
    }

    static final class ConIndex extends PathResourceResolver {
        private final Path raiz;

        ConIndex(Path raiz) {
            this.raiz = raiz;
        }

        @Override
        protected Resource getResource(@NonNull String ruta, @NonNull Resource ubicacion) throws IOException {
            // Example: "api/v1/nada" returns null here and gets a 404, even when no API matched.
            if (ruta.startsWith(API)) return null; // 404, jamás la página
            Resource archivo = super.getResource(ruta, ubicacion);
            if (archivo != null && archivo.isReadable()) return archivo;
            // un archivo que falta (con extensión) da 404, no la página
            String ultimo = ruta.substring(ruta.lastIndexOf('/') + 1);
            // Example: a missing "js/app.js" ends in "app.js" and gets null (a 404), while
            // "clientes/12" ends in "12" and falls through to index.html.
            if (ultimo.contains(".")) return null;
            // ruta de la app (/inicio, /clientes) -> la página
            return new FileSystemResource(raiz.resolve("index.html"));
        }
    }
}
