package com.welvitia.empleados;

import java.util.UUID;

/**
 * Se aceptó la invitación unida a un acceso traído al importar: el acceso importado, el acceso final,
 * la cuenta anterior y la cuenta real de la persona.
 */
public record AccesoImportadoAceptado(
        UUID tenantId, UUID accesoImportado, UUID accesoFinal, UUID cuentaAnterior, UUID cuentaReal) {}
