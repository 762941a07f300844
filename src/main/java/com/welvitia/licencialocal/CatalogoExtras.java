/*
 * Holds a fixed, immutable list of extras built into the application and looks them up by code;
 * Spring injects the empty EXTRAS list.
 */
package com.welvitia.licencialocal;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Catálogo interno de extras. Vive en el binario: agregar, quitar o
 * renombrar un extra es un cambio de código.
 */
@Component
public class CatalogoExtras {

    public record Extra(String codigo, String nombre, String descripcion) {}

    // Sin extras disponibles por ahora.
    static final List<Extra> EXTRAS = List.of();

    private final List<Extra> extras;

    /**
     * Because the class has two constructors, this annotation tells Spring to use the no-argument
     * one.
     */
    @Autowired
    public CatalogoExtras() {
        this(EXTRAS);
    }

    /** Catálogo con los extras dados. */
    public CatalogoExtras(List<Extra> extras) {
        this.extras = List.copyOf(extras);
    }

    public List<Extra> todos() {
        return extras;
    }

    /**
     * Returns the first extra whose code equals the argument, so a null code matches nothing.
     */
    public Optional<Extra> buscar(String codigo) {
        return extras.stream().filter(e -> e.codigo().equals(codigo)).findFirst();
    }
}
