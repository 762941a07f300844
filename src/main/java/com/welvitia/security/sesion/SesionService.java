/*
 * Opens, rotates, lists and closes sessions. Each refresh rotates the token: the previous one
 * still works for welvitia.sesion.gracia-rotacion-segundos (two tabs refreshing at once), and a
 * reuse after that closes the session, since the token was likely stolen.
 */
package com.welvitia.security.sesion;

import com.welvitia.security.token.TokenAleatorio;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Sesiones de las cuentas. */
@Service
public class SesionService {

    /** Sesión recién abierta o rotada, con el refresh token en claro (solo existe aquí). */
    public record SesionAbierta(Sesion sesion, String refreshToken) {
    }

    private final SesionRepository repo;
    private final SesionProperties props;

    public SesionService(SesionRepository repo, SesionProperties props) {
        this.repo = repo;
        this.props = props;
    }

    @Transactional
    public SesionAbierta abrir(UUID cuentaId, UUID tenantId, ContextoCliente cliente) {
        Instant ahora = Instant.now();
        String token = TokenAleatorio.nuevo();
        Sesion s = new Sesion();
        s.setId(UUID.randomUUID());
        s.setCuentaId(cuentaId);
        s.setTenantId(tenantId);
        s.setRefreshHash(TokenAleatorio.hash(token));
        s.setDispositivo(cliente.dispositivo());
        s.setIp(cliente.ip());
        s.setCliente(cliente.cliente());
        s.setCreadoEn(ahora);
        s.setUltimoUso(ahora);
        s.setExpira(ahora.plus(Duration.ofDays(props.duracionDias())));
        return new SesionAbierta(repo.save(s), token);
    }

    /**
     * Cambia el refresh token de la sesión por uno nuevo. Vacío cuando el token no es de una sesión
     * vigente; el reuso de un token ya rotado, pasada la gracia, cierra la sesión.
     */
    @Transactional
    public Optional<SesionAbierta> rotar(String refreshToken) {
        if (refreshToken == null || refreshToken.isBlank()) {
            return Optional.empty();
        }
        String hash = TokenAleatorio.hash(refreshToken);
        Instant ahora = Instant.now();
        for (Sesion s : repo.buscarPorRefresh(hash)) {
            if (!s.vigente(ahora)) {
                return Optional.empty();
            }
            boolean anterior = !hash.equals(s.getRefreshHash());
            if (anterior && (s.getRotadoEn() == null
                    || s.getRotadoEn().plusSeconds(props.graciaRotacionSegundos()).isBefore(ahora))) {
                s.setRevocada(true);
                return Optional.empty();
            }
            String nuevo = TokenAleatorio.nuevo();
            if (!anterior) {
                s.setRefreshAnteriorHash(hash);
                s.setRotadoEn(ahora);
            }
            s.setRefreshHash(TokenAleatorio.hash(nuevo));
            s.setUltimoUso(ahora);
            return Optional.of(new SesionAbierta(s, nuevo));
        }
        return Optional.empty();
    }

    /** Cambia el negocio activo de la sesión. */
    @Transactional
    public void cambiarNegocio(UUID cuentaId, UUID sesionId, UUID tenantId) {
        repo.findByIdAndCuentaId(sesionId, cuentaId).ifPresent(s -> s.setTenantId(tenantId));
    }

    @Transactional(readOnly = true)
    public List<SesionActivaResponse> activas(UUID cuentaId, UUID actual) {
        return repo.abiertas(cuentaId, Instant.now()).stream()
                .map(s -> new SesionActivaResponse(s.getId(), s.getDispositivo(), s.getIp(),
                        s.getCreadoEn(), s.getUltimoUso(), s.getId().equals(actual)))
                .toList();
    }

    @Transactional
    public void cerrar(UUID cuentaId, UUID sesionId) {
        repo.findByIdAndCuentaId(sesionId, cuentaId).ifPresent(s -> s.setRevocada(true));
    }

    /** Cierra la sesión de ese refresh token (salir sin access token vigente). */
    @Transactional
    public void cerrarPorRefresh(String refreshToken) {
        if (refreshToken != null && !refreshToken.isBlank()) {
            repo.buscarPorRefresh(TokenAleatorio.hash(refreshToken)).forEach(s -> s.setRevocada(true));
        }
    }

    @Transactional
    public void cerrarOtras(UUID cuentaId, UUID actual) {
        repo.revocarOtras(cuentaId, actual);
    }

    @Transactional
    public void cerrarTodas(UUID cuentaId) {
        repo.revocarTodas(cuentaId);
    }

    @Transactional
    public void cerrarEnNegocio(UUID cuentaId, UUID tenantId) {
        repo.revocarEnNegocio(cuentaId, tenantId);
    }
}
