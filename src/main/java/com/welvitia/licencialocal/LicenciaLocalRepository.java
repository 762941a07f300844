/*
 * Reads and writes Local licences and their history with plain SQL through
 * NamedParameterJdbcTemplate. Every read of a licence is built on the shared BASE select. BASE
 * works out the buyer's display name and a backup state measured against an :ahora parameter, so
 * every query that uses it must bind ahora. listar builds one filter clause and uses it for both
 * the total count and the page query. All timestamps are written as UTC OffsetDateTime through
 * fecha and read back as Instant through instante. History rows point at the licence, so they must
 * be deleted before the licence itself.
 */
package com.welvitia.licencialocal;

import com.welvitia.common.tiempo.Fechas;
import com.welvitia.common.tiempo.OrigenCambio;
import com.welvitia.licencialocal.dto.LicenciaLocalDtos;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/** Acceso JDBC a las licencias de Local y su historial de emisiones. */
@Repository
public class LicenciaLocalRepository {

	private final NamedParameterJdbcTemplate jdbc;

	public LicenciaLocalRepository(NamedParameterJdbcTemplate jdbc) {
		this.jdbc = jdbc;
	}

	/**
	 * The backup state is SIN_ACTIVAR when copia_hasta is null, ACTIVA when it is later than
	 * :ahora, and otherwise VENCIDA, which includes an end exactly equal to :ahora. Trimming the
	 * name keeps a missing surname from leaving a trailing space.
	 */
	private static final String BASE = """
			SELECT l.*, trim(l.cliente_nombre || ' ' || coalesce(l.cliente_apellido, '')) AS cliente,
			l.cliente_correo AS correo,
			l.cliente_telefono AS telefono,
			CASE WHEN l.copia_hasta IS NULL THEN 'SIN_ACTIVAR'
			     WHEN l.copia_hasta > :ahora THEN 'ACTIVA' ELSE 'VENCIDA' END AS estado_copia
			FROM licencias_locales l
			""";

	/**
	 * Runs two queries with the same parameters: a count over the filters, then the sorted and
	 * limited page, which are joined into a PageImpl.
	 */
	public Page<LicenciaLocalDtos.LicenciaResponse> listar(String buscar, String estado, UUID cuenta, LocalDate desde,
			LocalDate hasta, String orden, Pageable page) {
		// An empty string turns off the buscar and estado filters, and a null turns off the
		// others. The CASTs give PostgreSQL a type for a null parameter. An estado outside the
		// three known values matches no rows. The ACTIVA and VENCIDA tests split on :ahora exactly
		// as BASE does.
		String filtros = """
				WHERE (:buscar = '' OR lower(l.negocio || ' ' || l.cliente_nombre || ' ' || coalesce(l.cliente_apellido, '') || ' ' || coalesce(l.cliente_correo, '') || ' ' || coalesce(l.cliente_telefono, '') || ' ' || coalesce(l.codigo_equipo, '')) LIKE :buscar)
				AND (CAST(:desde AS TIMESTAMPTZ) IS NULL OR l.creada_en >= :desde)
				AND (CAST(:hasta AS TIMESTAMPTZ) IS NULL OR l.creada_en < :hasta)
				AND (CAST(:cuenta AS UUID) IS NULL OR l.cuenta_id = :cuenta)
				AND (:estado = '' OR (:estado = 'SIN_ACTIVAR' AND l.copia_hasta IS NULL)
				  OR (:estado = 'ACTIVA' AND l.copia_hasta > :ahora)
				  OR (:estado = 'VENCIDA' AND l.copia_hasta <= :ahora))
				""";
		// The search text is lowercased, trimmed and wrapped for LIKE, so " Café " becomes
		// "%café%". hasta moves to the next midnight in Fechas.ZONA and is used as an exclusive
		// bound, so equal desde and hasta cover that whole day.
		var params = new MapSqlParameterSource()
				.addValue("buscar", buscar == null || buscar.isBlank() ? "" : "%" + buscar.toLowerCase(Locale.ROOT).trim() + "%")
				.addValue("desde", desde == null ? null : desde.atStartOfDay(Fechas.ZONA).toOffsetDateTime())
				.addValue("hasta", hasta == null ? null : hasta.plusDays(1).atStartOfDay(Fechas.ZONA).toOffsetDateTime())
				.addValue("estado", estado == null ? "" : estado)
				.addValue("cuenta", cuenta)
				.addValue("ahora", OffsetDateTime.now(ZoneOffset.UTC))
				.addValue("limite", page.getPageSize())
				.addValue("offset", page.getOffset());
		// The count has no ORDER BY or LIMIT, so it gives the total for every page.
		long total = jdbc.queryForObject("SELECT count(*) FROM licencias_locales l " + filtros, params, Long.class);
		// Only these fixed SQL fragments reach the ORDER BY string; any other value,
		// "registro,desc" included, sorts newest first.
		String criterio = switch (orden) {
			case "registro,asc" -> "l.creada_en ASC";
			case "negocio,asc" -> "lower(l.negocio) ASC";
			case "copia,asc" -> "l.copia_hasta ASC NULLS LAST";
			default -> "l.creada_en DESC";
		};
		// l.id breaks ties so rows with equal sort keys keep one order across pages. For example,
		// page 2 with size 20 gives OFFSET 40.
		List<LicenciaLocalDtos.LicenciaResponse> filas = jdbc.query(
				BASE + filtros + " ORDER BY " + criterio + ", l.id LIMIT :limite OFFSET :offset",
				params, (RowMapper<LicenciaLocalDtos.LicenciaResponse>) (rs, n) -> mapear(rs));
		return new PageImpl<>(filas, page, total);
	}

	/**
	 * With bloquear, FOR UPDATE OF l locks the licence row until the caller's transaction ends.
	 * The Optional is empty when the id does not exist.
	 */
	public Optional<LicenciaLocalDtos.LicenciaResponse> obtener(UUID id, boolean bloquear) {
		return jdbc.query(BASE + " WHERE l.id=:id" + (bloquear ? " FOR UPDATE OF l" : ""),
				new MapSqlParameterSource("id", id).addValue("ahora", OffsetDateTime.now(ZoneOffset.UTC)),
				(RowMapper<LicenciaLocalDtos.LicenciaResponse>) (rs, n) -> mapear(rs)).stream().findFirst();
	}

	/**
	 * copia_hasta, extras and liberada_en are not set by this insert.
	 */
	public void crear(UUID id, UUID cuenta, Comprador comprador, String negocio, String equipo, int version,
			Instant ahora, Instant revisionHasta, String llave) {
		jdbc.update("""
				INSERT INTO licencias_locales (id, cuenta_id, cliente_nombre, cliente_apellido, cliente_telefono, cliente_correo, negocio, codigo_equipo, version_mayor, creada_en, revision_hasta, llave)
				VALUES (:id, :cuenta, :nombre, :apellido, :telefono, :correo, :negocio, :equipo, :version, :ahora, :revision, :llave)
				""", new MapSqlParameterSource("id", id).addValue("cuenta", cuenta)
				.addValue("nombre", comprador.nombre()).addValue("apellido", comprador.apellido())
				.addValue("telefono", comprador.telefono()).addValue("correo", comprador.correo())
				.addValue("negocio", negocio).addValue("equipo", equipo).addValue("version", version)
				.addValue("ahora", fecha(ahora)).addValue("revision", fecha(revisionHasta)).addValue("llave", llave));
	}

	/** El primer negocio registrado para ese equipo, si lo hay. */
	public Optional<String> negocioDelEquipo(String equipo) {
		// Sorting by creada_en picks the earliest licence's business; the result is empty for an
		// equipo that has never been registered.
		return jdbc.query("SELECT negocio FROM licencias_locales WHERE codigo_equipo = :equipo ORDER BY creada_en LIMIT 1",
				new MapSqlParameterSource("equipo", equipo),
				(RowMapper<String>) (rs, n) -> rs.getString("negocio")).stream().findFirst();
	}

	/** Datos del comprador de la licencia. */
	public record Comprador(String nombre, String apellido, String telefono, String correo) {}

	public void reemitir(UUID id, String equipo, String negocio, String llave) {
		// Clearing liberada_en binds a released licence to the given equipo again, together with
		// the new key.
		jdbc.update("UPDATE licencias_locales SET codigo_equipo=:equipo, negocio=:negocio, llave=:llave, liberada_en=NULL WHERE id=:id",
				new MapSqlParameterSource("id", id).addValue("equipo", equipo)
						.addValue("negocio", negocio).addValue("llave", llave));
	}

	/** Persiste los extras activos (etiquetas separadas por coma) y la llave. */
	public void extras(UUID id, List<String> extras, String llave) {
		// An empty list is stored as an empty string, which lista reads back as an empty list.
		jdbc.update("UPDATE licencias_locales SET extras=:extras, llave=:llave WHERE id=:id",
				new MapSqlParameterSource("id", id).addValue("extras", String.join(",", extras))
						.addValue("llave", llave));
	}

	public void liberar(UUID id) {
		// Uses the database clock rather than the JVM clock that the other writes use.
		jdbc.update("UPDATE licencias_locales SET liberada_en=now() WHERE id=:id", new MapSqlParameterSource("id", id));
	}

	/** Fija la fecha de fin de la copia en la nube. */
	public void copia(UUID id, Instant hasta) {
		// A null hasta stores NULL, which BASE reports as SIN_ACTIVAR.
		jdbc.update("UPDATE licencias_locales SET copia_hasta=:hasta WHERE id=:id",
				new MapSqlParameterSource("id", id).addValue("hasta", fecha(hasta)));
	}

	public void eliminar(UUID id) {
		// El historial cuelga de la licencia: se borra primero.
		var params = new MapSqlParameterSource("id", id);
		// Deleting history first keeps the licence from being removed while rows still point at
		// it.
		jdbc.update("DELETE FROM licencias_locales_historial WHERE licencia_id=:id", params);
		jdbc.update("DELETE FROM licencias_locales WHERE id=:id", params);
	}

	/** Llave guardada para una licencia. */
	public String llave(UUID id) {
		// Spring's queryForObject throws when no row matches instead of returning null.
		return jdbc.queryForObject("SELECT llave FROM licencias_locales WHERE id=:id", Map.of("id", id), String.class);
	}

	/** Licencias cuya copia venció antes de la fecha dada. */
	public List<UUID> copiaTerminadaAntes(Instant antes) {
		// Licences whose copia_hasta is NULL never match this comparison.
		return jdbc.queryForList("SELECT id FROM licencias_locales WHERE copia_hasta < :antes",
				new MapSqlParameterSource("antes", fecha(antes)), UUID.class);
	}

	/** Registra un evento en el historial de emisiones. */
	public void registrar(UUID licencia, UUID actor, String accion, String equipo, String motivo, Integer meses,
			Instant hasta, String llave) {
		// Channel and sync time are read from OrigenCambio when the row is written; the channel is
		// stored by its enum name, or NULL when there is none.
		jdbc.update("""
				INSERT INTO licencias_locales_historial (id, licencia_id, actor_id, accion, codigo_equipo, motivo, meses, copia_hasta, llave, canal, sincronizado_en)
				VALUES (:id,:licencia,:actor,:accion,:equipo,:motivo,:meses,:hasta,:llave,:canal,:sincronizado)
				""", new MapSqlParameterSource("id", UUID.randomUUID()).addValue("licencia", licencia)
				.addValue("actor", actor).addValue("accion", accion).addValue("equipo", equipo)
				.addValue("motivo", motivo).addValue("meses", meses).addValue("hasta", fecha(hasta))
				.addValue("llave", llave)
				.addValue("canal", OrigenCambio.canal() == null ? null : OrigenCambio.canal().name())
				.addValue("sincronizado", fecha(OrigenCambio.sincronizadoEn())));
	}

	public List<LicenciaLocalDtos.EventoResponse> historial(UUID id) {
		// The LEFT JOIN keeps events whose actor has no account, and the fixed label is shown for
		// them. Events are listed newest first, with id breaking ties.
		return jdbc.query("""
				SELECT h.*, coalesce(c.nombre || ' ' || c.apellido, 'El cliente (WelviTia Local)') AS super_admin
				FROM licencias_locales_historial h LEFT JOIN cuentas c ON c.id=h.actor_id
				WHERE licencia_id=:id ORDER BY h.creado_en DESC,h.id
				""", Map.of("id", id), (RowMapper<LicenciaLocalDtos.EventoResponse>) (rs, n) -> new LicenciaLocalDtos.EventoResponse(rs.getObject("id", UUID.class),
				rs.getString("accion"), rs.getString("codigo_equipo"), rs.getString("motivo"),
				rs.getObject("meses", Integer.class), instante(rs, "copia_hasta"), rs.getString("super_admin"),
				rs.getString("canal"), instante(rs, "sincronizado_en"), instante(rs, "creado_en")));
	}

	/**
	 * Needs the aliases computed in BASE (cliente, correo, telefono, estado_copia), so it works
	 * only on BASE queries. getInt turns a NULL version_mayor into 0.
	 */
	private static LicenciaLocalDtos.LicenciaResponse mapear(ResultSet r) throws SQLException {
		return new LicenciaLocalDtos.LicenciaResponse(r.getObject("id", UUID.class), r.getObject("cuenta_id", UUID.class),
				r.getString("cliente"), r.getString("correo"), r.getString("telefono"),
				r.getString("negocio"), r.getString("codigo_equipo"), r.getInt("version_mayor"),
				instante(r, "creada_en"), instante(r, "copia_hasta"), r.getString("estado_copia"),
				instante(r, "revision_hasta"), lista(r.getString("extras")), instante(r, "liberada_en"),
				r.getString("cliente_nombre"), r.getString("cliente_apellido"));
	}

	/**
	 * Splits on commas, so "a,b" gives [a, b]; a null or blank column gives an empty list.
	 */
	private static List<String> lista(String csv) {
		return csv == null || csv.isBlank() ? List.of() : List.of(csv.split(","));
	}

	/**
	 * A NULL column becomes a null Instant instead of failing.
	 */
	private static Instant instante(ResultSet r, String campo) throws SQLException {
		OffsetDateTime t = r.getObject(campo, OffsetDateTime.class);
		return t == null ? null : t.toInstant();
	}

	/**
	 * Turns null into NULL and pins every non-null instant to UTC before it is bound.
	 */
	private static OffsetDateTime fecha(Instant t) {
		return t == null ? null : t.atOffset(ZoneOffset.UTC);
	}
}
