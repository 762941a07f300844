/*
 * Base of the integration tests: the real program on a random port, profile test, against the
 * PostgreSQL that .ci/run starts. Calls go over HTTP as a client's would; the fixture makes an owner
 * or an employee through the program's own repositories and SesionService, and signs the token with
 * JwtService. Each test makes its own business, so tests share the database without clashing.
 */
package com.welvitia;

import com.welvitia.security.acceso.Acceso;
import com.welvitia.security.acceso.AccesoRepository;
import com.welvitia.security.acceso.Permiso;
import com.welvitia.security.cuenta.Cuenta;
import com.welvitia.security.cuenta.CuentaRepository;
import com.welvitia.security.jwt.JwtService;
import com.welvitia.security.rol.RolRepository;
import com.welvitia.security.sesion.ContextoCliente;
import com.welvitia.security.sesion.SesionService;
import com.welvitia.tenant.TenantRepository;
import com.welvitia.tenant.domain.Tenant;
import com.welvitia.tenant.domain.TipoNegocio;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.context.ActiveProfiles;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
public abstract class PruebaIntegracion {

    public static final String CONTRASENA = "Clave12345";

    /** Respuesta de una llamada: estado, cuerpo JSON (o null) y la respuesta cruda. */
    public record Respuesta(int estado, JsonNode json, HttpResponse<String> cruda) {
        public String codigo() {
            return json == null ? null : json.path("code").asString(null);
        }
    }

    /** Una cuenta con sesión abierta en un negocio. */
    public record Usuario(Cuenta cuenta, UUID tenantId, UUID accesoId, String token) {}

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @LocalServerPort
    protected int puerto;
    @Autowired
    protected ObjectMapper json;
    @Autowired
    protected CuentaRepository cuentas;
    @Autowired
    protected TenantRepository tenants;
    @Autowired
    protected AccesoRepository accesos;
    @Autowired
    protected RolRepository roles;
    @Autowired
    protected SesionService sesiones;
    @Autowired
    protected JwtService jwt;
    @Autowired
    protected PasswordEncoder encoder;

    protected Respuesta llamar(String metodo, String ruta, String token, Object cuerpo, String... cabeceras) {
        try {
            String texto = cuerpo == null ? null
                    : cuerpo instanceof String s ? s : json.writeValueAsString(cuerpo);
            HttpRequest.Builder req = HttpRequest.newBuilder(URI.create("http://localhost:" + puerto + ruta))
                    .method(metodo, texto == null ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofString(texto));
            if (texto != null) {
                req.header("Content-Type", "application/json");
            }
            if (token != null) {
                req.header("Authorization", "Bearer " + token);
            }
            for (int i = 0; i < cabeceras.length; i += 2) {
                req.header(cabeceras[i], cabeceras[i + 1]);
            }
            HttpResponse<String> r = HTTP.send(req.build(), HttpResponse.BodyHandlers.ofString());
            JsonNode nodo = null;
            if (r.body() != null && !r.body().isBlank()
                    && r.headers().firstValue("Content-Type").orElse("").contains("json")) {
                nodo = json.readTree(r.body());
            }
            return new Respuesta(r.statusCode(), nodo, r);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected Respuesta get(String ruta, String token) {
        return llamar("GET", ruta, token, null);
    }

    protected Respuesta post(String ruta, String token, Object cuerpo, String... cabeceras) {
        return llamar("POST", ruta, token, cuerpo, cabeceras);
    }

    protected static String unico(String prefijo) {
        return prefijo + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Cuenta activa y verificada con contraseña {@link #CONTRASENA}. */
    protected Cuenta nuevaCuenta(String email) {
        Cuenta c = new Cuenta();
        c.setId(UUID.randomUUID());
        c.setEmail(email);
        c.setNombre("Ana");
        c.setApellido("Prueba");
        c.setPasswordHash(encoder.encode(CONTRASENA));
        c.empezarPrueba(Instant.now().plus(30, ChronoUnit.DAYS));
        return cuentas.save(c);
    }

    /** Un negocio nuevo con su dueño (ADMINISTRADOR) y una sesión abierta del dueño. */
    protected Usuario nuevoDueno() {
        Cuenta dueno = nuevaCuenta(unico("dueno") + "@prueba.test");
        Tenant t = new Tenant();
        t.setId(UUID.randomUUID());
        t.setNombre(unico("Taller "));
        t.setTipoNegocio(TipoNegocio.values()[0]);
        t.setSlug(unico("taller-"));
        t.setDuenoCuentaId(dueno.getId());
        tenants.save(t);
        return entrar(dueno, t.getId(), "ADMINISTRADOR");
    }

    /** Un empleado del negocio con los permisos dados. */
    protected Usuario nuevoEmpleado(UUID tenantId, Permiso... permisos) {
        Cuenta c = nuevaCuenta(unico("empleado") + "@prueba.test");
        return entrar(c, tenantId, "EMPLEADO", permisos);
    }

    protected Usuario entrar(Cuenta cuenta, UUID tenantId, String rol, Permiso... permisos) {
        Acceso a = new Acceso();
        a.setCuentaId(cuenta.getId());
        a.setTenantId(tenantId);
        a.setRoles(new java.util.HashSet<>(Set.of(roles.findByNombre(rol).orElseThrow())));
        a.getPermisos().addAll(List.of(permisos));
        a = accesos.save(a);
        var abierta = sesiones.abrir(cuenta.getId(), tenantId, new ContextoCliente("127.0.0.1", "prueba", "web"));
        String token = jwt.generarAccessToken(cuenta.getId(), tenantId, abierta.sesion().getId(), List.of(rol));
        return new Usuario(cuenta, tenantId, a.getId(), token);
    }

    /** GreenMail en el puerto SMTP de las pruebas (WELVITIA_SMTP_PRUEBAS, 3025 si falta). */
    protected static GreenMailExtension servidorCorreo() {
        int puertoSmtp = Integer.parseInt(System.getenv().getOrDefault("WELVITIA_SMTP_PRUEBAS", "3025"));
        return new GreenMailExtension(new ServerSetup(puertoSmtp, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
                .withPerMethodLifecycle(false);
    }

    /** Espera (hasta 10 s) el correo número {@code n} (desde 1) a esa dirección: asunto y texto plano. */
    protected static String[] correo(GreenMailExtension servidor, String para, int n) {
        try {
            for (int i = 0; i < 100; i++) {
                MimeMessage[] recibidos = servidor.getReceivedMessagesForDomain(para);
                if (recibidos.length >= n) {
                    return new String[] {recibidos[n - 1].getSubject(), textoPlano(recibidos[n - 1])};
                }
                Thread.sleep(100);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        throw new AssertionError("No llegó el correo " + n + " a " + para);
    }

    private static String textoPlano(Part parte) throws Exception {
        if (parte.isMimeType("text/plain")) {
            return (String) parte.getContent();
        }
        if (parte.getContent() instanceof Multipart partes) {
            for (int i = 0; i < partes.getCount(); i++) {
                String texto = textoPlano(partes.getBodyPart(i));
                if (texto != null) {
                    return texto;
                }
            }
        }
        return null;
    }

    /** El token de un enlace {@code ...#token=...} dentro del texto de un correo. */
    protected static String tokenDelEnlace(String texto) {
        var m = java.util.regex.Pattern.compile("token=([A-Za-z0-9_-]+)").matcher(texto);
        if (!m.find()) {
            throw new IllegalStateException("Sin token en el correo: " + texto);
        }
        return m.group(1);
    }

    /** Un SuperAdmin con sesión de plataforma (sin negocio); reutiliza la cuenta si ya existe. */
    protected Usuario superAdmin(String email) {
        Cuenta c = cuentas.buscarPorEmail(email).orElseGet(() -> nuevaCuenta(email));
        c.setSuperAdmin(true);
        c = cuentas.save(c);
        var abierta = sesiones.abrir(c.getId(), null, new ContextoCliente("127.0.0.1", "prueba", "web"));
        String token = jwt.generarAccessToken(c.getId(), null, abierta.sesion().getId(), List.of("SUPER_ADMIN"));
        return new Usuario(c, null, null, token);
    }

    /** Pasa al dueño al plan licenciado (exportar e importar lo exigen). */
    protected Usuario licenciado(Usuario u) {
        Cuenta c = cuentas.findById(u.cuenta().getId()).orElseThrow();
        c.setPlan(com.welvitia.tenant.domain.PlanTenant.LICENCIADO);
        c.setLicenciaHasta(Instant.now().plus(365, ChronoUnit.DAYS));
        cuentas.save(c);
        return u;
    }

    /**
     * Datos de un negocio: un pedido de 2 × 20 000 con abono inicial de 15 000 en efectivo (su
     * cliente, con el teléfono dado), un gasto de 5 000 en efectivo y 10 carretes de un material.
     * Devuelve el pedido.
     */
    protected JsonNode conMovimientos(Usuario u, String telefono) {
        String tipo = post("/api/v1/tipos-prenda", u.token(), java.util.Map.of("nombre", "Camisa", "precioBase", 20000))
                .json().path("id").asString();
        JsonNode pedido = post("/api/v1/pedidos", u.token(), java.util.Map.of(
                "clienteNuevo", java.util.Map.of("nombre", "Rosa", "apellido", "Díaz", "telefono", telefono),
                "fechaEntrega", java.time.LocalDate.now(java.time.ZoneId.of("America/Bogota")).plusDays(2).toString(),
                "prendas", List.of(java.util.Map.of("tipoPrendaId", tipo, "cantidad", 2,
                        "descripcion", "Ajuste de mangas", "precioUnitario", 20000)),
                "abonoInicial", java.util.Map.of("monto", 15000, "metodo", "EFECTIVO")),
                "Idempotency-Key", UUID.randomUUID().toString()).json();
        post("/api/v1/gastos", u.token(), java.util.Map.of("razon", "Hilos", "monto", 5000, "metodo", "EFECTIVO"),
                "Idempotency-Key", UUID.randomUUID().toString());
        post("/api/v1/materiales", u.token(), java.util.Map.of("nombre", "Hilo negro", "unidad", "CARRETE",
                "stockMinimo", 1, "cantidadInicial", 10));
        return pedido;
    }

    /** El .zip que exporta el dueño (confirmando con su contraseña). */
    protected byte[] exportarZip(Usuario u) {
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create("http://localhost:" + puerto + "/api/v1/negocio/exportacion"))
                    .header("Authorization", "Bearer " + u.token())
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString("{\"confirmacion\":\"" + CONTRASENA + "\"}"))
                    .build();
            HttpResponse<byte[]> r = HTTP.send(req, HttpResponse.BodyHandlers.ofByteArray());
            if (r.statusCode() != 200) {
                throw new AssertionError("Exportación: " + r.statusCode() + " " + new String(r.body()));
            }
            return r.body();
        } catch (java.io.IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
