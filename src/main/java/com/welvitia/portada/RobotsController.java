/*
 * Serves a fixed robots.txt as text/plain, telling every crawler not to index any path. The
 * controller is registered under the same edition condition as the public portal endpoints.
 */
package com.welvitia.portada;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Los buscadores NO tienen por qué rastrear la API. Solo en la edición NUBE.
 */
@Tag(name = "Público")
@RestController
@ConditionalOnProperty(name = "welvitia.edicion", havingValue = "NUBE", matchIfMissing = true)
public class RobotsController {

  /** La ruta del {@code @GetMapping}. */
  static final String RUTA = "/robots.txt";

  @Operation(summary = "robots.txt de la API (sin sesión): no rastrear nada")
  @GetMapping(value = RUTA, produces = "text/plain")
  public String robots() {
    // The user agent * combined with Disallow: / covers all crawlers and all paths, and each
    // directive ends in a newline.
    return "User-agent: *\nDisallow: /\n";
  }
}
