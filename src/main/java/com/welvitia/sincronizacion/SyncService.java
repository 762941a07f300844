/*
 * Serves the download sync. It reads the DB clock, picks a full copy or a differential, gets the
 * changed ids from SyncRepository, splits them into live ids and deletions, and loads the live
 * ones as DTOs through each domain service. The main bajar pages only over pedidos, while catalogs
 * and gastos come whole for the same base on each page. The three sub-syncs (gasto changes,
 * material movements, activity) page on their own through base and pagina. The tenant always comes
 * from TenantContext, so the calling thread must already have it set.
 */
package com.welvitia.sincronizacion;

import com.welvitia.abreviaturas.AbreviaturaService;
import com.welvitia.actividad.ActividadRepository;
import com.welvitia.clientes.ClienteService;
import com.welvitia.clientes.dto.ClienteDtos;
import com.welvitia.common.tenant.TenantContext;
import com.welvitia.gastos.GastoService;
import com.welvitia.inventario.MaterialService;
import com.welvitia.pedidos.PedidoService;
import com.welvitia.pedidos.dto.PedidoDtos;
import com.welvitia.sincronizacion.dto.SyncDtos;
import com.welvitia.tipoprenda.TipoPrendaService;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Orquesta el sync de bajada: el diferencial de SQL de cada tabla vuelto a su
 * DTO detallado, más el marcador con el que la app guardará el {@code ahora}
 * que recibe.
 *
 * <p>Copia completa: si el {@code desde} que manda la app es anterior a la
 * copia completa pedida para el tenant, o de más de 30 días, se trae todo en
 * vez de un diferencial.
 *
 * <p><b>Tope por página:</b> si hay demasiados cambios, la página entrega
 * lo que cabe (los primeros por su {@code cambio_en}) y el marcador
 * apunta al último entregado, así que la siguiente arranca justo ahí y nada se
 * pierde. Los gastos solo se consultan si se piden.
 *
 * <p>Todo el sync corre en una sola transacción de solo lectura.
 */
@Service
@Transactional(readOnly = true)
public class SyncService {

    /** Margen que se resta al {@code desde} de la app (también para los borrados). */
    static final Duration SOLAPE = Duration.ofMinutes(2);

    /** Tope de pedidos por página del sync de bajada. */
    static final int PEDIDOS_POR_PAGINA = 300;

    /** Tope de entradas por página de los sub-syncs paginados (actividad, movimientos, cambios de gastos). */
    static final int ENTRADAS_POR_PAGINA = 500;

    private final SyncRepository repo;
    private final ClienteService clientes;
    private final TipoPrendaService tiposPrenda;
    private final AbreviaturaService abreviaturas;
    private final MaterialService materiales;
    private final PedidoService pedidos;
    private final GastoService gastos;
    private final com.welvitia.actividad.ActividadRepository actividad;

    public SyncService(SyncRepository repo, ClienteService clientes, TipoPrendaService tiposPrenda,
                       AbreviaturaService abreviaturas, MaterialService materiales, PedidoService pedidos,
                       GastoService gastos, com.welvitia.actividad.ActividadRepository actividad) {
        this.repo = repo;
        this.clientes = clientes;
        this.tiposPrenda = tiposPrenda;
        this.abreviaturas = abreviaturas;
        this.materiales = materiales;
        this.pedidos = pedidos;
        this.gastos = gastos;
        this.actividad = actividad;
    }

    /** Sub-sync de bajada de los cambios de gastos, paginado. */
    public SyncDtos.SyncCambiosGastosResponse bajarCambiosGastos(java.time.Instant desde, boolean continuar) {
        // The clock is read before querying, and it becomes the cursor when this page turns out to
        // be the last one.
        Instant ahora = repo.ahora();
        UUID tenant = TenantContext.getTenantId();
        Pagina<SyncRepository.Cambio> p = pagina(
                repo.cambiosGastos(tenant, base(desde, continuar), ENTRADAS_POR_PAGINA),
                SyncRepository.Cambio::cambio, ahora);
        // The ids keep the query order, which is cambio_en then id, before cambiosPorIds loads
        // them.
        List<java.util.UUID> ids = p.filas().stream().map(SyncRepository.Cambio::id).toList();
        return new SyncDtos.SyncCambiosGastosResponse(p.cursor(), p.hayMas(), gastos.cambiosPorIds(ids));
    }

    /** Sub-sync de bajada de los movimientos de material, paginado. */
    public SyncDtos.SyncMovimientosResponse bajarMovimientos(Instant desde, boolean continuar) {
        Instant ahora = repo.ahora();
        UUID tenant = TenantContext.getTenantId();
        Pagina<SyncRepository.Cambio> p = pagina(
                repo.movimientos(tenant, base(desde, continuar), ENTRADAS_POR_PAGINA),
                SyncRepository.Cambio::cambio, ahora);
        List<UUID> ids = p.filas().stream().map(SyncRepository.Cambio::id).toList();
        return new SyncDtos.SyncMovimientosResponse(p.cursor(), p.hayMas(), materiales.movimientosPorIds(ids));
    }

    /** Sub-sync de bajada de la actividad reciente, paginado. */
    public SyncDtos.SyncActividadResponse bajarActividad(Instant desde, boolean continuar) {
        Instant ahora = repo.ahora();
        UUID tenant = TenantContext.getTenantId();
        Pagina<com.welvitia.actividad.ActividadRepository.EntradaCambio> p = pagina(
                actividad.cambios(tenant, base(desde, continuar), ENTRADAS_POR_PAGINA),
                com.welvitia.actividad.ActividadRepository.EntradaCambio::cambio, ahora);
        // Activity entries come already built from the repository, so no second lookup by id is
        // needed.
        return new SyncDtos.SyncActividadResponse(p.cursor(), p.hayMas(),
                p.filas().stream().map(com.welvitia.actividad.ActividadRepository.EntradaCambio::entrada).toList());
    }

    /** Página de hasta {@link #ENTRADAS_POR_PAGINA}: el cursor es el último entregado, o {@code ahora} al completo. */
    private record Pagina<T>(List<T> filas, Instant cursor, boolean hayMas) {}

    /**
     * Assumes the list came from a query with limit ENTRADAS_POR_PAGINA, so it holds at most one
     * extra row. Example: 501 rows gives the first 500, the cursor at the instant of row 500, and
     * hayMas true (499 if rows 500 and 501 share their instant); 320 rows gives all of them, the
     * cursor at ahora, and hayMas false. subList is a view over the repository list.
     */
    private static <T> Pagina<T> pagina(List<T> cambios, Function<T, Instant> momento, Instant ahora) {
        boolean hayMas = cambios.size() > ENTRADAS_POR_PAGINA;
        List<T> filas = hayMas ? cambios.subList(0, corte(cambios, momento, ENTRADAS_POR_PAGINA)) : cambios;
        return new Pagina<>(filas, hayMas ? momento.apply(filas.getLast()) : ahora, hayMas);
    }

    /**
     * Dónde cortar una lista que trae una fila de más: antes de las filas con el mismo instante que
     * la primera que no cabe, porque la página siguiente filtra estrictamente después del cursor y
     * las perdería. Si todas las de la página lo comparten, corta en el tope.
     */
    private static <T> int corte(List<T> cambios, Function<T, Instant> momento, int tope) {
        Instant siguiente = momento.apply(cambios.get(tope));
        int n = tope;
        while (n > 0 && momento.apply(cambios.get(n - 1)).equals(siguiente)) n--;
        return n == 0 ? tope : n;
    }

    /** Base de filtrado de un sub-sync: el {@code desde} con el solape (salvo continuar). */
    private static Instant base(Instant desde, boolean continuar) {
        // A null desde stays null, meaning full history. A continuing page filters exactly from a
        // delivered instant. A first page subtracts the overlap, so 10:00 becomes 9:58.
        return desde == null || continuar ? desde : desde.minus(SOLAPE);
    }

    /** Sync de bajada sin momento de inicio de la petición. */
    public SyncDtos.SyncResponse bajar(Instant desde, boolean continuar, boolean conGastos) {
        // With no inicioPeticion, a continuing page never switches to a full copy because of a
        // requested copy.
        return bajar(desde, continuar, null, conGastos);
    }

    /**
     * Sync de bajada. {@code inicioPeticion} es el momento en que empezó la petición
     * paginada: si es anterior a la copia completa pedida, la página se trae completa.
     * Sin {@code conGastos}, los gastos bajan vacíos.
     */
    public SyncDtos.SyncResponse bajar(Instant desde, boolean continuar, Instant inicioPeticion,
                                       boolean conGastos) {
        // Same clock as every query in this transaction, and it becomes the final cursor when no
        // pages remain.
        Instant ahora = repo.ahora();
        UUID tenant = TenantContext.getTenantId();

        // ¿Copia completa? Primera vez (desde null); página siguiente de una petición que
        // empezó antes de la copia completa pedida; o marcador de más de 30 días o anterior a esa copia.
        boolean completo = desde == null
                || (continuar && inicioPeticion != null && copiaCompletaDespues(tenant, inicioPeticion))
                || (!continuar && (desde.isBefore(ahora.minus(Duration.ofDays(30)))
                                   || copiaCompletaDespues(tenant, desde)));
        // Las páginas siguientes arrancan exactas del cursor; la primera, con solape.
        Instant base = completo ? null : (continuar ? desde : desde.minus(SOLAPE));

        // Gathers both physical deletions and soft-deleted rows, which each vigentes call below
        // appends. It stays empty on a full copy except for nothing, since full listings exclude
        // deleted rows.
        List<SyncDtos.Eliminado> eliminados = new ArrayList<>();
        // los borrados físicos solo van en un diferencial
        if (base != null) repo.borrados(tenant, base)
                .forEach(b -> eliminados.add(new SyncDtos.Eliminado(b.tabla(), b.id())));

        // Corte de pedidos (el más grande). El diferencial va en orden del cambio
        // efectivo del pedido —propio o el de sus prendas y abonos—; la query pide uno
        // más y eso alcanza para saber si hay más páginas, sin contar todo cada vez.
        List<SyncRepository.Cambio> cambiosPedidos = repo.pedidos(tenant, base, PEDIDOS_POR_PAGINA);
        // The extra row from limit+1 is the only sign that more pedidos remain, so no count is
        // needed unless it appears.
        boolean hayMas = cambiosPedidos.size() > PEDIDOS_POR_PAGINA;
        // Cuts to 300, or before the pedidos that share the instant of the 301st. restantes is then
        // the live count after the base minus the live ones on this page: 750 counted, 300
        // delivered with 5 deleted, gives 750 − 295 = 455. Math.max keeps it from going negative.
        if (hayMas) cambiosPedidos = cambiosPedidos.subList(0,
                corte(cambiosPedidos, SyncRepository.Cambio::cambio, PEDIDOS_POR_PAGINA));
        // el resto solo se cuenta cuando hay más páginas: 0 = completo, >0 = en curso
        long restantes = hayMas
                ? Math.max(0, repo.contarPedidos(tenant, base) - vigentesDe(cambiosPedidos)) : 0;

        // Deleted pedidos go into eliminados, and only the live ids are loaded.
        List<PedidoDtos.PedidoResponse> pedidosVigentes =
                pedidos.porIds(vigentes(cambiosPedidos, "pedidos", eliminados));

        // Clientes: los cambiados y los de los pedidos de la página, así cada pedido
        // llega con su cliente.
        Set<UUID> idsClientes = new LinkedHashSet<>(vigentes(
                repo.catalogo(SyncRepository.Tabla.CLIENTES, tenant, base), "clientes", eliminados));
        // Adds the client of every delivered pedido even if that client didn't change. The
        // LinkedHashSet drops a client that both changed and owns a pedido.
        pedidosVigentes.forEach(p -> idsClientes.add(p.cliente().id()));
        // The set keeps changed clients first, then the pedidos' clients in page order.
        List<ClienteDtos.ClienteResponse> clientesVigentes = clientes.porIds(idsClientes);

        // The cursor is the effective change of the last delivered pedido when there are more
        // pages, otherwise ahora. Java evaluates the arguments left to right, so every vigentes
        // call has already appended its deletions before eliminados is passed last.
        return new SyncDtos.SyncResponse(
                hayMas ? cambiosPedidos.getLast().cambio() : ahora,
                ahora, completo, hayMas, restantes,
                clientesVigentes,
                tiposPrenda.porIds(vigentes(repo.catalogo(SyncRepository.Tabla.TIPOS_PRENDA, tenant, base), "tipos_prenda", eliminados)),
                abreviaturas.porIds(vigentes(repo.catalogo(SyncRepository.Tabla.ABREVIATURAS, tenant, base), "abreviaturas", eliminados)),
                materiales.porIds(vigentes(repo.catalogo(SyncRepository.Tabla.MATERIALES, tenant, base), "materiales", eliminados)),
                pedidosVigentes,
                // Gastos solo si se piden; si no, bajan vacíos y no se consultan.
                conGastos ? gastos.porIds(vigentes(repo.gastos(tenant, base), "gastos", eliminados)) : List.of(),
                eliminados);
    }

    /** Si el tenant pidió una copia completa posterior a {@code desde}. */
    private boolean copiaCompletaDespues(UUID tenant, Instant desde) {
        // At most one lookup per bajar, because the two calls in the completo condition sit in
        // exclusive branches.
        Instant pedida = repo.copiaCompletaDesde(tenant);
        return pedida != null && desde.isBefore(pedida);
    }

    /**
     * Counts only live pedidos, matching contarPedidos, which also excludes deleted ones.
     */
    private static long vigentesDe(List<SyncRepository.Cambio> cambios) {
        return cambios.stream().filter(c -> !c.eliminado()).count();
    }

    /**
     * Splits changes into live ids to load and deletions. Deletions are appended to fuera,
     * labelled with tipo, the same table names the repository queries use.
     */
    private static List<UUID> vigentes(List<SyncRepository.Cambio> cambios, String tipo,
                                       List<SyncDtos.Eliminado> fuera) {
        List<UUID> ids = new ArrayList<>();
        for (SyncRepository.Cambio c : cambios) {
            if (c.eliminado()) {
                fuera.add(new SyncDtos.Eliminado(tipo, c.id()));
            } else {
                ids.add(c.id());
            }
        }
        return ids;
    }
}
