/*
 * Exposes the Local licence administration as REST endpoints under one base path. Every endpoint
 * requires the SUPER_ADMIN role, which is checked at class level. Each handler hands its work to
 * LicenciaLocalService, except the last cloud backup lookup, which goes to CopiaNubeService.
 * Responses that carry a licence key are sent with Cache-Control no-store.
 */
package com.welvitia.licencialocal;

import com.welvitia.common.web.PaginaResponse;
import com.welvitia.licencialocal.dto.CopiaNubeDtos;
import com.welvitia.licencialocal.dto.LicenciaLocalDtos;
import com.welvitia.licencialocal.nube.CopiaNubeService;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import jakarta.validation.Valid;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** Administración de las licencias de Local (solo SUPER_ADMIN). */
@RestController
@RequestMapping("/api/v1/admin/licencias-locales")
@PreAuthorize("hasRole('SUPER_ADMIN')")
@SecurityRequirement(name = "Bearer")
public class LicenciaLocalController {

	/**
	 * Does all reads and changes on licences; the cloud-copy endpoint also calls it to check that
	 * the licence exists.
	 */
	private final LicenciaLocalService service;
	/**
	 * Used only to read the latest cloud backup of a licence.
	 */
	private final CopiaNubeService copiaNube;

	public LicenciaLocalController(LicenciaLocalService service, CopiaNubeService copiaNube) {
		this.service = service;
		this.copiaNube = copiaNube;
	}

	/**
	 * Every filter is optional; the order defaults to "registro,desc" when the client sends none,
	 * and Spring builds the page and size from the usual paging parameters.
	 */
	@GetMapping
	public PaginaResponse<LicenciaLocalDtos.LicenciaResponse> listar(
			@RequestParam(required = false) String buscar,
			@RequestParam(required = false) String estado,
			@RequestParam(required = false) UUID cuenta,
			@RequestParam(required = false) LocalDate desde,
			@RequestParam(required = false) LocalDate hasta,
			@RequestParam(defaultValue = "registro,desc") String orden,
			Pageable pageable) {
		// PaginaResponse.de turns the service's Spring Page into this API's own paging body.
		return PaginaResponse.de(service.listar(buscar, estado, cuenta, desde, hasta, orden, pageable));
	}

	/**
	 * Answers 201 Created, not 200, because a new licence and its key are created on each call.
	 */
	@PostMapping
	public ResponseEntity<LicenciaLocalDtos.EmisionResponse> emitir(@Valid @RequestBody LicenciaLocalDtos.EmitirRequest r) {
		// La respuesta lleva la llave: que ni el navegador ni las cachés la guarden.
		return ResponseEntity.status(HttpStatus.CREATED).cacheControl(CacheControl.noStore()).body(service.emitir(r));
	}

	@GetMapping("/{id}")
	public LicenciaLocalDtos.LicenciaResponse obtener(@PathVariable UUID id) {
		return service.obtener(id);
	}

	/**
	 * Returns the service's deletion summary in the body rather than an empty 204.
	 */
	@DeleteMapping("/{id}")
	public LicenciaLocalDtos.EliminacionResponse eliminar(@PathVariable UUID id) {
		return service.eliminar(id);
	}

	/** Recupera la llave de acceso. */
	@GetMapping("/{id}/llave")
	public ResponseEntity<LicenciaLocalDtos.EmisionResponse> llave(@PathVariable UUID id) {
		// Marked no-store for the same reason as emission, since the body holds the stored key.
		return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(service.llave(id));
	}

	/** Historial de emisiones y cambios: quién, cuándo, canal y meses de copia. */
	@GetMapping("/{id}/historial")
	public List<LicenciaLocalDtos.EventoResponse> historial(@PathVariable UUID id) {
		return service.historial(id);
	}

	/** Reemite la llave de la licencia. */
	@PostMapping("/{id}/reemisiones")
	public ResponseEntity<LicenciaLocalDtos.EmisionResponse> reemitir(@PathVariable UUID id,
			@Valid @RequestBody LicenciaLocalDtos.ReemitirRequest r) {
		// Answers 200 with the newly issued key in the body, also marked no-store.
		return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(service.reemitir(id, r));
	}

	/** Catálogo de extras disponibles. */
	@GetMapping("/extras")
	public List<LicenciaLocalDtos.ExtraResponse> catalogo() {
		return service.catalogo();
	}

	/** Cambia los extras activos y devuelve la llave emitida. */
	@PutMapping("/{id}/extras")
	public ResponseEntity<LicenciaLocalDtos.EmisionResponse> extras(@PathVariable UUID id,
			@Valid @RequestBody LicenciaLocalDtos.ExtrasRequest r) {
		// The service issues a key again when the extras change, so this body also carries the key
		// and gets no-store.
		return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(service.cambiarExtras(id, r));
	}

	/** Última copia en la nube de la licencia. */
	@GetMapping("/{id}/copia-nube")
	public CopiaNubeDtos.UltimaCopiaNubeResponse copiaNube(@PathVariable UUID id) {
		// The returned licence is discarded; the call only has to succeed before the backup is
		// looked up.
		service.obtener(id); // la licencia debe existir
		return copiaNube.ultima(id);
	}

	/** Activa o renueva la copia en la nube por los meses indicados. */
	@PostMapping("/{id}/copia")
	public LicenciaLocalDtos.LicenciaResponse copia(@PathVariable UUID id,
			@Valid @RequestBody LicenciaLocalDtos.CopiaRequest r) {
		// Only the month count is taken from the body; the returned licence shows the new backup
		// end.
		return service.activarCopia(id, r.meses());
	}
}
