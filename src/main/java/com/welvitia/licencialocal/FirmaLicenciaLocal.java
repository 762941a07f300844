/*
 * Issues and checks signed local licence keys. emitir validates the data, writes it as Base64url
 * JSON and signs the prefixed text with Ed25519. leer reverses this: it checks size, shape and
 * signature before parsing the JSON, then validates the result again. verificar adds the device
 * and major-version match. Every rejection surfaces as one and the same IllegalArgumentException.
 */
package com.welvitia.licencialocal;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import tools.jackson.databind.ObjectMapper;

/**
 * Firma y lectura de llaves de licencia local:
 *
 *   "WELVITIA-LOCAL-1." Base64url(json) "." Base64url(firma Ed25519)
 *
 * Lo firmado es el texto al pie de la letra (prefijo + "." + payload), no
 * el resultado de re-serializar el JSON.
 */
public final class FirmaLicenciaLocal {

    private static final String PREFIJO = "WELVITIA-LOCAL-1";
    // Tope defensivo antes de decodificar.
    private static final int MAXIMO_LONGITUD = 16_384;

    private final ObjectMapper json;

    public FirmaLicenciaLocal(ObjectMapper json) {
        this.json = json;
    }

    /**
     * Orden de las propiedades = contrato del formato. `extras` lleva
     * @JsonInclude(NON_EMPTY): se omite del payload cuando está vacía.
     */
    public record Datos(
            UUID id,
            // null en una revisión.
            String codigoEquipo,
            int versionMayor,
            String negocio,
            Instant emitidaEn,
            // Presente sólo en una revisión.
            Instant revisionHasta,
            @JsonInclude(JsonInclude.Include.NON_EMPTY) List<String> extras) {

        /** Llave sin revisión ni extras. */
        public Datos(UUID id, String codigoEquipo, int versionMayor, String negocio, Instant emitidaEn) {
            // These shorter constructors pass List.of() for extras, so keys issued through them
            // omit the property.
            this(id, codigoEquipo, versionMayor, negocio, emitidaEn, null, List.of());
        }

        /** Llave sin extras. */
        public Datos(UUID id, String codigoEquipo, int versionMayor, String negocio,
                     Instant emitidaEn, Instant revisionHasta) {
            this(id, codigoEquipo, versionMayor, negocio, emitidaEn, revisionHasta, List.of());
        }

        public Datos {
            // A missing extras property arrives from the JSON as null and becomes an empty list.
            // List.copyOf rejects null elements, and in leer that failure is reported as an
            // invalid key.
            extras = extras == null ? List.of() : List.copyOf(extras);
        }

        /** Una revisión no está ligada a un código de equipo. */
        public boolean esRevision() {
            return revisionHasta != null;
        }

        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        public List<String> extras() {
            return extras;
        }
    }

    public String emitir(Datos datos, PrivateKey privada) {
        validar(datos); // nunca se firma una llave que esta misma app rechazaría
        // With no padding, the payload holds only URL-safe characters and never a '.', which keeps
        // the three-part split in leer unambiguous.
        String contenido = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(json.writeValueAsBytes(datos));
        String mensaje = PREFIJO + "." + contenido;
        try {
            Signature firma = Signature.getInstance("Ed25519");
            firma.initSign(privada);
            firma.update(mensaje.getBytes(StandardCharsets.UTF_8));
            return mensaje + "." + Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(firma.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("No se pudo firmar la licencia local.", e);
        }
    }

    /**
     * Lee la llave y comprueba que corresponde al equipo y a la versión mayor.
     */
    public Datos verificar(String llave, PublicKey publica, String codigoEquipo, int versionMayor) {
        // A normal key has already been validated, so its code is non-null here. The match is
        // exact, case-sensitive string equality, so the caller's code must be in the same form as
        // the issued one.
        Datos datos = leer(llave, publica);
        // Una llave normal exige el código exacto; una revisión no lo exige.
        if ((datos.esRevision() || datos.codigoEquipo().equals(codigoEquipo))
                && datos.versionMayor() == versionMayor) {
            return datos;
        }
        throw invalida();
    }

    /**
     * Comprueba formato y firma y devuelve los datos, sin comparar equipo ni
     * versión.
     */
    public Datos leer(String llave, PublicKey publica) {
        // The cap applies before any split or decode, so oversized input costs no Base64 or JSON
        // work.
        if (llave == null || llave.length() > MAXIMO_LONGITUD) {
            throw invalida();
        }
        // The -1 limit keeps trailing empty segments: 'WELVITIA-LOCAL-1.abc.' gives three parts and
        // is then rejected for its empty signature.
        String[] partes = llave.split("\\.", -1);
        if (partes.length != 3 || !PREFIJO.equals(partes[0])) {
            throw invalida();
        }
        try {
            byte[] firmaRecibida = Base64.getUrlDecoder().decode(partes[2]);
            // An Ed25519 signature is always 64 bytes.
            if (firmaRecibida.length != 64) {
                throw invalida();
            }
            Signature firma = Signature.getInstance("Ed25519");
            firma.initVerify(publica);
            // The signature is checked over the received text before any JSON parsing, so unsigned
            // content never reaches Jackson.
            firma.update((partes[0] + "." + partes[1]).getBytes(StandardCharsets.UTF_8));
            if (!firma.verify(firmaRecibida)) {
                throw invalida();
            }
            Datos datos = json.readValue(Base64.getUrlDecoder().decode(partes[1]), Datos.class);
            validar(datos);
            return datos;
        } catch (GeneralSecurityException | RuntimeException e) {
            throw invalida(); // cualquier fallo de decodificación o firma es una llave inválida
        }
    }

    /**
     * Runs both when issuing and when reading, so each side accepts the same data. For example,
     * extras ['Pro'] fails the lower-case pattern, versionMayor 0 fails, and a revision that
     * carries a device code fails.
     */
    private static void validar(Datos datos) {
        // Revisión ⇔ código de equipo null; toda otra combinación es inválida.
        if (datos == null || datos.id() == null || datos.emitidaEn() == null
                || (datos.esRevision()
                    ? datos.codigoEquipo() != null
                    : datos.codigoEquipo() == null || datos.codigoEquipo().isBlank()
                        || datos.codigoEquipo().length() > 256)) {
            throw invalida();
        }
        if (datos.versionMayor() < 1) {
            throw invalida();
        }
        if (datos.negocio() == null || datos.negocio().isBlank() || datos.negocio().length() > 200
                || datos.extras().size() > 50
                || datos.extras().stream().anyMatch(e -> e == null || !e.matches("[a-z0-9-]{1,40}"))) {
            throw invalida();
        }
    }

    // Mismo texto siempre: el error no distingue un formato mal de una firma mal.
    private static IllegalArgumentException invalida() {
        return new IllegalArgumentException(
                "La llave de licencia local no es válida para este equipo y versión.");
    }
}
