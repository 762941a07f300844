/*
 * A public, session-less GET at /api/v1/publico/prueba returns the trial days taken from
 * ConfiguracionPlataforma. The bean is registered when welvitia.edicion is NUBE, or when the
 * property is missing because matchIfMissing is true.
 */
package com.welvitia.portada;

import com.welvitia.common.plataforma.ConfiguracionPlataforma;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Lo que la portada muestra, sacado de la configuración — público, sin sesión.
 * Solo en la edición NUBE.
 */
@Tag(name = "Público")
@RestController
@RequestMapping("/api/v1/publico")
@ConditionalOnProperty(name = "welvitia.edicion", havingValue = "NUBE", matchIfMissing = true)
public class PortadaController {

  /** Días de prueba vigentes — los que el SuperAdmin puso en la configuración. */
  public record PruebaResponse(int diasPrueba) {}

  /**
   * The controller receives the platform configuration through its constructor and keeps it as its
   * only state.
   */
  private final ConfiguracionPlataforma configuracion;

  public PortadaController(ConfiguracionPlataforma configuracion) {
    this.configuracion = configuracion;
  }

  @Operation(summary = "Días de prueba gratis vigentes (sin sesión)",
      description = "Los que cambia el SuperAdmin principal en la configuración del sistema; la "
          + "portada los muestra para no prometer otros.")
  @GetMapping("/prueba")
  public PruebaResponse prueba() {
    // The value is read through actual() on each request rather than stored when the controller
    // starts, and it is wrapped in a record so the JSON holds a diasPrueba field.
    return new PruebaResponse(configuracion.actual().diasPrueba());
  }
}
