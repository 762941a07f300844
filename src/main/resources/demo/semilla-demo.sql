-- Datos del negocio de ejemplo. Lo corre SembradorEjemplos dentro de su transacción, después de
-- vaciar el negocio; los valores llegan por los ajustes locales welvitia.semilla_*.

-- Cuenta del empleado de ejemplo (la contraseña la fija el sembrador si la hay).
INSERT INTO cuentas (id, email, nombre, apellido, activo, verificada)
VALUES ((current_setting('welvitia.semilla_prefijo') || substr(md5('cuenta-empleado'), 5))::uuid,
        current_setting('welvitia.semilla_correo_empleado'),
        current_setting('welvitia.semilla_nombre_empleado'),
        current_setting('welvitia.semilla_apellido_empleado'), TRUE, TRUE)
ON CONFLICT (id) DO UPDATE
   SET email = EXCLUDED.email, nombre = EXCLUDED.nombre, apellido = EXCLUDED.apellido,
       password_hash = NULL, google_sub = NULL, activo = TRUE, verificada = TRUE,
       eliminada_en = NULL, debe_cambiar_contrasena = FALSE;

-- Cuentas de ejemplo de versiones viejas de la semilla.
DELETE FROM cuentas
 WHERE id IN (SELECT (current_setting('welvitia.semilla_prefijo') || substr(md5(t), 5))::uuid
                FROM unnest(ARRAY['cuenta-laura', 'cuenta-andres', 'cuenta-carolina',
                                  'cuenta-jorge']) t);

-- Acceso del empleado, con algunos permisos del día a día.
INSERT INTO accesos (id, cuenta_id, tenant_id, activo, creado_en)
VALUES ((current_setting('welvitia.semilla_prefijo') || substr(md5('acceso-empleado'), 5))::uuid,
        (current_setting('welvitia.semilla_prefijo') || substr(md5('cuenta-empleado'), 5))::uuid,
        current_setting('welvitia.semilla_tenant')::uuid, TRUE, now() - interval '390 days');

INSERT INTO acceso_roles (acceso_id, rol_id)
SELECT (current_setting('welvitia.semilla_prefijo') || substr(md5('acceso-empleado'), 5))::uuid, id
  FROM roles WHERE nombre = 'EMPLEADO';

INSERT INTO acceso_permisos (acceso_id, permiso)
SELECT (current_setting('welvitia.semilla_prefijo') || substr(md5('acceso-empleado'), 5))::uuid, p
  FROM unnest(ARRAY['CREAR_PEDIDOS', 'FINALIZAR_PRENDAS', 'ENTREGAR_PRENDAS', 'REGISTRAR_ABONOS',
                    'CREAR_CLIENTES']) p;

-- Catálogo.
INSERT INTO tipos_prenda (id, tenant_id, creado_en, creado_por, nombre, codigo, precio_base)
SELECT gen_random_uuid(), current_setting('welvitia.semilla_tenant')::uuid,
       now() - interval '399 days', current_setting('welvitia.semilla_cuenta')::uuid,
       v.nombre, v.codigo, v.precio
  FROM (VALUES ('Bota de pantalón', 1, 12000),
               ('Ajuste de cintura', 2, 18000),
               ('Cambio de cremallera', 3, 15000),
               ('Arreglo de camisa', 4, 10000)) AS v (nombre, codigo, precio);

-- Clientes.
INSERT INTO clientes (id, tenant_id, creado_en, creado_por, nombre, apellido, telefono,
                      fecha_registro)
SELECT gen_random_uuid(), current_setting('welvitia.semilla_tenant')::uuid,
       now() - (v.dias || ' days')::interval, current_setting('welvitia.semilla_cuenta')::uuid,
       v.nombre, v.apellido, v.telefono,
       (now() AT TIME ZONE 'America/Bogota')::date - v.dias
  FROM (VALUES ('María', 'Gómez', '3001234567', 30),
               ('Carlos', 'Pérez', '3109876543', 20),
               ('Luisa', 'Martínez', '3155550101', 10),
               ('Andrés', 'Rojas', '3204445566', 5)) AS v (nombre, apellido, telefono, dias);

-- Pedidos: número, teléfono del cliente, días atrás que se recibió y días hasta la entrega.
INSERT INTO pedidos (id, tenant_id, creado_en, creado_por, numero, cliente_id, fecha,
                     fecha_entrega, clave_idempotencia)
SELECT gen_random_uuid(), current_setting('welvitia.semilla_tenant')::uuid,
       (((now() AT TIME ZONE 'America/Bogota')::date - v.dias) + time '10:00')
           AT TIME ZONE 'America/Bogota',
       current_setting('welvitia.semilla_cuenta')::uuid, v.numero, c.id,
       (now() AT TIME ZONE 'America/Bogota')::date - v.dias,
       (now() AT TIME ZONE 'America/Bogota')::date - v.dias + v.plazo,
       gen_random_uuid()
  FROM (VALUES (1, '3001234567', 10, 5),
               (2, '3109876543', 2, 3),
               (3, '3155550101', 1, 1),
               (4, '3204445566', 0, 3)) AS v (numero, telefono, dias, plazo)
  JOIN clientes c ON c.tenant_id = current_setting('welvitia.semilla_tenant')::uuid
                 AND c.telefono = v.telefono;

-- Prendas de cada pedido.
INSERT INTO prendas (id, tenant_id, creado_en, creado_por, pedido_id, posicion, tipo_prenda_id,
                     cantidad, descripcion, precio_unitario, estado)
SELECT gen_random_uuid(), p.tenant_id, p.creado_en, p.creado_por, p.id, v.posicion, t.id,
       v.cantidad, v.descripcion, t.precio_base, v.estado
  FROM (VALUES (1, 1, 1, 2, 'Pantalón azul y gris', 'ENTREGADO'),
               (1, 2, 3, 1, 'Chaqueta negra', 'ENTREGADO'),
               (2, 1, 2, 1, 'Pantalón de dril', 'FINALIZADO'),
               (3, 1, 4, 3, 'Camisas blancas', 'EN_PROCESO'),
               (4, 1, 1, 1, 'Jean', 'EN_PROCESO'),
               (4, 2, 2, 1, 'Falda', 'EN_PROCESO')) AS v (numero, posicion, codigo, cantidad,
                                                          descripcion, estado)
  JOIN pedidos p ON p.tenant_id = current_setting('welvitia.semilla_tenant')::uuid
                AND p.numero = v.numero
  JOIN tipos_prenda t ON t.tenant_id = p.tenant_id AND t.codigo = v.codigo;

-- Historial de estados: cada prenda se recibió en proceso; la que avanzó, el día de su entrega
-- (o ahora, si ese día no ha llegado).
INSERT INTO estado_prenda_historial (id, tenant_id, prenda_id, estado, fecha_cambio, usuario_id)
SELECT gen_random_uuid(), pr.tenant_id, pr.id, 'EN_PROCESO', pr.creado_en, pr.creado_por
  FROM prendas pr
 WHERE pr.tenant_id = current_setting('welvitia.semilla_tenant')::uuid;

INSERT INTO estado_prenda_historial (id, tenant_id, prenda_id, estado, fecha_cambio, usuario_id)
SELECT gen_random_uuid(), pr.tenant_id, pr.id, pr.estado,
       LEAST((p.fecha_entrega + time '16:00') AT TIME ZONE 'America/Bogota', now()), pr.creado_por
  FROM prendas pr
  JOIN pedidos p ON p.id = pr.pedido_id
 WHERE pr.tenant_id = current_setting('welvitia.semilla_tenant')::uuid
   AND pr.estado <> 'EN_PROCESO';

-- Abonos.
INSERT INTO abonos (id, tenant_id, creado_en, creado_por, pedido_id, monto, metodo,
                    clave_idempotencia)
SELECT gen_random_uuid(), p.tenant_id, p.creado_en + interval '1 minute', p.creado_por, p.id,
       v.monto, v.metodo, gen_random_uuid()
  FROM (VALUES (1, 39000, 'EFECTIVO'),
               (2, 10000, 'TRANSFERENCIA'),
               (3, 15000, 'EFECTIVO'),
               (4, 10000, 'EFECTIVO')) AS v (numero, monto, metodo)
  JOIN pedidos p ON p.tenant_id = current_setting('welvitia.semilla_tenant')::uuid
                AND p.numero = v.numero;

-- El próximo pedido sigue la numeración.
INSERT INTO consecutivos (tenant_id, tipo, ultimo)
VALUES (current_setting('welvitia.semilla_tenant')::uuid, 'PEDIDO', 4);

-- Marca de la versión de la semilla (la busca SembradorEjemplos.falta).
INSERT INTO actividad (id, tenant_id, cuenta_id, categoria, accion, resumen)
VALUES ((current_setting('welvitia.semilla_prefijo')
            || substr(md5('version-semilla-' || current_setting('welvitia.semilla_version')), 5))::uuid,
        current_setting('welvitia.semilla_tenant')::uuid,
        current_setting('welvitia.semilla_cuenta')::uuid, 'NEGOCIO', 'NEGOCIO_EDITADO',
        'Negocio de ejemplo preparado por ' || current_setting('welvitia.semilla_nombre_admin'));

-- Los equipos que ya tenían una copia la bajan completa otra vez.
UPDATE tenants SET sync_completo_desde = clock_timestamp()
 WHERE id = current_setting('welvitia.semilla_tenant')::uuid;
