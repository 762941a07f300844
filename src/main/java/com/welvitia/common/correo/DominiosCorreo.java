/*
 * Decides whether an address's domain can take mail. The domain is taken after the last @ and
 * normalized. Reserved or test domains are rejected locally, without DNS. Otherwise the JDK's JNDI
 * DNS provider is asked for MX records, falling back to A/AAAA records. Each domain's answer is
 * kept as a Boolean in a Caffeine cache, so later calls for that domain skip DNS until the entry
 * expires or is evicted.
 */
package com.welvitia.common.correo;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Dos motivos para rechazar un correo:
 * <ul>
 *   <li><b>Dominio reservado.</b> Sintaxis válida, pero nunca va a recibir. Se decide sin tocar la
 *       red. Véase {@link #esDePrueba(String)}.
 *   <li><b>Dominio que no recibe correo.</b> Se pregunta al DNS; solo la ausencia verificada
 *       rechaza, y una falla de la consulta da el correo por bueno. Véase
 *       {@link #consultarDns(String)}.
 * </ul>
 * El DNS se pregunta una vez por dominio y la respuesta se recuerda seis horas.
 *
 * <p>{@link #validar} recibe {@code welvitia.correo.validar-dominio}; apagado, {@link #recibeCorreo}
 * acepta todo correo.
 */
@Component
public class DominiosCorreo {

    private static final Logger log = LoggerFactory.getLogger(DominiosCorreo.class);

    // Dominios y terminaciones reservados (RFC 2606 y RFC 6761); .local es el de mDNS.
    private static final Set<String> RESERVADOS = Set.of("example.com", "example.net", "example.org");
    /**
     * A suffix matches either as an ending or, without its dot, as the whole domain, so both
     * x.local and local match.
     */
    private static final Set<String> TERMINACIONES_RESERVADAS =
            Set.of(".test", ".example", ".invalid", ".localhost", ".local");

    /**
     * When false, recibeCorreo accepts every address, including reserved ones. esDePrueba ignores
     * this flag.
     */
    private final boolean validar;

    // RECIBE: el dominio recibe; NO_RECIBE: se verificó que no; DESCONOCIDO: la consulta falló.
    protected enum Consulta { RECIBE, NO_RECIBE, DESCONOCIDO }

    private final Cache<String, Boolean> cache = Caffeine.newBuilder()
            .maximumSize(5_000)
            .expireAfterWrite(Duration.ofHours(6))
            .build();

    public DominiosCorreo(
            @Value("${welvitia.correo.validar-dominio:true}") boolean validarDns) {
        this.validar = validarDns;
    }

    /**
     * Si el dominio del correo es reservado o de prueba. No depende de {@link #validar} ni consulta
     * la red; sin dominio legible devuelve false.
     */
    public boolean esDePrueba(String correo) {
        String dominio = dominio(correo);
        if (dominio == null) return false;
        return RESERVADOS.stream().anyMatch(r -> dominio.equals(r) || dominio.endsWith("." + r))
                || TERMINACIONES_RESERVADAS.stream()
                        .anyMatch(t -> dominio.endsWith(t) || dominio.equals(t.substring(1)));
    }

    public boolean recibeCorreo(String correo) {
        String dominio = dominio(correo);
        // An unreadable domain is accepted before any other check, even with validation on, so
        // "ana" and "ana@" both return true.
        if (dominio == null || !validar) return true;
        // Reserved domains are rejected here, before the cache, so they never reach DNS or take a
        // cache slot.
        if (esDePrueba(correo)) return false;
        // Solo la ausencia verificada rechaza: una consulta fallida da el correo por bueno.
        // Una consulta fallida devuelve null, que Caffeine no guarda, y se repite la próxima vez.
        Boolean recibe = cache.get(dominio, d -> {
            Consulta c = consultarDns(d);
            return c == Consulta.DESCONOCIDO ? null : c == Consulta.RECIBE;
        });
        return recibe == null || recibe;
    }

    protected Consulta consultarDns(String dominio) {
        Hashtable<String, String> entorno = new Hashtable<>();
        // No PROVIDER_URL is set, so the provider uses the platform's configured DNS servers.
        entorno.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
        // Espera corta y un solo reintento por consulta.
        entorno.put("com.sun.jndi.dns.timeout.initial", "2000");
        entorno.put("com.sun.jndi.dns.timeout.retries", "1");
        try {
            InitialDirContext dns = new InitialDirContext(entorno);
            try {
                // Only MX is requested, and get returns null when the answer has no MX attribute.
                Attribute mx = dns.getAttributes(dominio, new String[] {"MX"}).get("MX");
                if (mx == null || mx.size() == 0) {
                    // Sin MX, el correo se entrega al A/AAAA del propio dominio (RFC 5321).
                    Attributes direcciones = dns.getAttributes(dominio, new String[] {"A", "AAAA"});
                    return direcciones.size() > 0 ? Consulta.RECIBE : Consulta.NO_RECIBE;
                }
                // "MX 0 ." (RFC 7505): el dominio declara que no recibe correo.
                return esMxNulo(mx) ? Consulta.NO_RECIBE : Consulta.RECIBE;
            } finally {
                dns.close();
            }
        } catch (NameNotFoundException ausente) {
            // A name that does not exist is a verified absence, so it is cached as not receiving.
            return Consulta.NO_RECIBE;
        } catch (NamingException caida) {
            // Timeouts and other naming errors land here and give DESCONOCIDO, which recibeCorreo
            // treats as accepted.
            log.warn("No se pudo consultar el DNS de {}; se da por bueno: {}", dominio, caida.toString());
            return Consulta.DESCONOCIDO;
        }
    }

    private static boolean esMxNulo(Attribute mx) throws NamingException {
        // A null MX counts only as the sole record; if other MX records exist, the domain
        // receives.
        if (mx.size() != 1) return false;
        NamingEnumeration<?> valores = mx.getAll();
        // The value is matched as preference and target, accepting the target with or without the
        // root dot.
        String valor = String.valueOf(valores.next()).trim();
        return valor.equals("0 .") || valor.equals("0");
    }

    private static String dominio(String correo) {
        if (correo == null) return null;
        int arroba = correo.lastIndexOf('@');
        if (arroba < 0 || arroba == correo.length() - 1) return null;
        // Locale.ROOT keeps lowercasing independent of the server's default locale.
        String dominio = correo.substring(arroba + 1).trim().toLowerCase(Locale.ROOT);
        // Se quita el punto final: para el DNS es el mismo dominio.
        return dominio.endsWith(".") ? dominio.substring(0, dominio.length() - 1) : dominio;
    }
}
