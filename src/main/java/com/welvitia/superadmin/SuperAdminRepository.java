/*
 * Holds the SQL for SuperAdmin invitations stored in superadmin_invitaciones, plus one update that
 * revokes sessions. Rows keep only the hash of the invitation token. An invitation counts as
 * pending while usado_en is null and expira is later than the database's now(). Lookups that may
 * find nothing return an empty Optional instead of throwing, and the service turns that emptiness
 * into its own errors.
 */
package com.welvitia.superadmin;

import com.welvitia.superadmin.dto.SuperAdminDtos;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

// Repositorio (JdbcTemplate) de invitaciones a SuperAdmin.
@Repository
public class SuperAdminRepository {

  /** Invitación vigente. */
  public record InvitacionVigente(UUID id, String email, String nombre, String apellido) {}

  /**
   * Every statement uses named parameters bound through MapSqlParameterSource, never string
   * concatenation of values.
   */
  private final NamedParameterJdbcTemplate jdbc;

  public SuperAdminRepository(NamedParameterJdbcTemplate jdbc) {
    this.jdbc = jdbc;
  }

  /** Invalida invitaciones previas pendientes de ese correo y crea una nueva. */
  public void crearInvitacion(
      String email,
      String nombre,
      String apellido,
      String tokenHash,
      Instant expira,
      UUID invitadoPor) {
    // Removes earlier unused rows for the same email before inserting, ignoring case. Old links
    // stop resolving, so each call leaves at most one unused invitation per address. Rows already
    // used are kept, and unused expired ones are deleted too.
    jdbc.update(
        """
        DELETE FROM superadmin_invitaciones WHERE lower(email) = lower(:email) AND usado_en IS NULL
        """,
        new MapSqlParameterSource("email", email));
    // Each invitation gets a fresh random id. The expiry Instant is bound as an OffsetDateTime at
    // UTC so the stored timestamp carries an explicit offset.
    jdbc.update(
        """
        INSERT INTO superadmin_invitaciones
            (id, email, nombre, apellido, token_hash, expira, invitado_por)
        VALUES (:id, :email, :nombre, :apellido, :token, :expira, :por)
        """,
        new MapSqlParameterSource()
            .addValue("id", UUID.randomUUID())
            .addValue("email", email)
            .addValue("nombre", nombre)
            .addValue("apellido", apellido)
            .addValue("token", tokenHash)
            .addValue("expira", expira.atOffset(ZoneOffset.UTC))
            .addValue("por", invitadoPor));
  }

  /** Invitaciones pendientes (no usadas y vigentes). */
  public List<SuperAdminDtos.InvitacionSuperAdminResponse> pendientes() {
    // Expiry is filtered at read time, so expired but unused rows stay in the table and are simply
    // not listed. Newest invitations come first.
    return jdbc.query(
        """
        SELECT id, email, nombre, apellido, expira FROM superadmin_invitaciones
         WHERE usado_en IS NULL AND expira > now()
         ORDER BY creado_en DESC
        """,
        (rs, i) ->
            new SuperAdminDtos.InvitacionSuperAdminResponse(
                rs.getObject("id", UUID.class),
                rs.getString("email"),
                rs.getString("nombre"),
                rs.getString("apellido"),
                rs.getObject("expira", OffsetDateTime.class).toInstant()));
  }

  /** Cancela; devuelve el correo (para auditar) o vacío si no había pendiente. */
  public Optional<String> cancelarInvitacion(UUID id) {
    // The DELETE with RETURNING both removes the row and reports its email in one statement, which
    // is why query is used here instead of update. An id that is unknown or already used returns
    // no row, so the result is empty. Expiry is not checked here, so an expired unused invitation
    // can still be cancelled.
    return jdbc
        .query(
            "DELETE FROM superadmin_invitaciones WHERE id = :id AND usado_en IS NULL RETURNING email",
            new MapSqlParameterSource("id", id),
            (rs, n) -> rs.getString("email"))
        .stream()
        .findFirst();
  }

  /** Invitación cuyo token (hash) es vigente y no usada. */
  public Optional<InvitacionVigente> vigente(String tokenHash) {
    // Matches the stored hash exactly. A used or expired row gives an empty result, and if several
    // rows matched, only the first would be returned.
    return jdbc
        .query(
            """
            SELECT id, email, nombre, apellido FROM superadmin_invitaciones
             WHERE token_hash = :token AND usado_en IS NULL AND expira > now()
            """,
            new MapSqlParameterSource("token", tokenHash),
            (rs, i) ->
                new InvitacionVigente(
                    rs.getObject("id", UUID.class),
                    rs.getString("email"),
                    rs.getString("nombre"),
                    rs.getString("apellido")))
        .stream()
        .findFirst();
  }

  /** Marca la invitación como consumida. */
  public void marcarUsada(UUID id) {
    // Sets the timestamp unconditionally. Any expiry or prior-use check must already have been
    // done by the caller through vigente.
    jdbc.update(
        "UPDATE superadmin_invitaciones SET usado_en = now() WHERE id = :id",
        new MapSqlParameterSource("id", id));
  }

  /** Revoca todas las sesiones activas de la cuenta. */
  public void cerrarSesionesDeCuenta(UUID cuentaId) {
    // Only rows not yet revoked are touched. An account with no sessions updates zero rows and
    // does not fail, so repeating the call is harmless.
    jdbc.update(
        "UPDATE sesiones SET revocada = TRUE WHERE cuenta_id = :cuenta AND NOT revocada",
        new MapSqlParameterSource("cuenta", cuentaId));
  }
}
