-- Esquema inicial de WelviTia (PostgreSQL).

-- Cuentas: identidad de cada persona, sus preferencias y su plan.
CREATE TABLE cuentas (
    id                      uuid         PRIMARY KEY,
    email                   varchar      UNIQUE,
    usuario                 varchar      UNIQUE,
    password_hash           varchar,
    google_sub              varchar      UNIQUE,
    nombre                  varchar      NOT NULL,
    apellido                varchar      NOT NULL,
    numero_documento        varchar,
    telefono                varchar,
    activo                  boolean      NOT NULL DEFAULT true,
    super_admin             boolean      NOT NULL DEFAULT false,
    verificada              boolean      NOT NULL DEFAULT true,
    debe_cambiar_contrasena boolean      NOT NULL DEFAULT false,
    enter_siguiente_campo   boolean      NOT NULL DEFAULT false,
    nombre_un_campo         boolean      NOT NULL DEFAULT false,
    enter_crear_imprimir    boolean      NOT NULL DEFAULT false,
    plan                    varchar      NOT NULL DEFAULT 'DEMO',
    licencia_hasta          timestamptz,
    prueba_hasta            timestamptz,
    maximo_negocios         integer      NOT NULL DEFAULT 1,
    eliminada_en            timestamptz,
    creado_en               timestamptz  NOT NULL DEFAULT now()
);

-- Negocios (tenants). El plan no vive aquí: sale de la cuenta del dueño.
CREATE TABLE tenants (
    id                        uuid         PRIMARY KEY,
    nombre                    varchar      NOT NULL,
    nombre_clave              varchar,
    tipo_negocio              varchar      NOT NULL,
    slug                      varchar      NOT NULL UNIQUE,
    dueno_cuenta_id           uuid         REFERENCES cuentas (id) ON DELETE SET NULL,
    activo                    boolean      NOT NULL DEFAULT true,
    nit                       varchar,
    direccion                 varchar,
    telefono                  varchar,
    condiciones_ticket        text,
    inicio_caja_min           integer      NOT NULL DEFAULT 300,
    fin_caja_min              integer      NOT NULL DEFAULT 1380,
    finalizado_automatico     boolean      NOT NULL DEFAULT false,
    dias_garantia             integer      NOT NULL DEFAULT 7,
    creado_en                 timestamptz  NOT NULL DEFAULT now(),
    soporte_visita_en         timestamptz,
    soporte_visto_en          timestamptz,
    aviso_previo_para         timestamptz,
    aviso_vencida_para        timestamptz,
    bloqueo_motivo            text,
    eliminacion_solicitada_en timestamptz,
    eliminacion_origen        varchar,
    aviso_abandono_para       timestamptz,
    eliminado_en              timestamptz,
    dueno_nombre              varchar,
    dueno_email               varchar,
    sync_completo_desde       timestamptz
);
CREATE INDEX tenants_dueno_idx ON tenants (dueno_cuenta_id);
CREATE INDEX tenants_nombre_clave_idx ON tenants (nombre_clave) WHERE eliminado_en IS NULL;

-- Licencia de cada negocio: la del dueño (una fila por negocio, aunque no tenga dueño).
CREATE VIEW licencias_negocio AS
SELECT t.id AS tenant_id,
       c.plan,
       c.licencia_hasta,
       c.prueba_hasta,
       CASE WHEN c.plan = 'LICENCIADO' THEN c.licencia_hasta ELSE c.prueba_hasta END AS vence
  FROM tenants t
  LEFT JOIN cuentas c ON c.id = t.dueno_cuenta_id;

-- Roles y accesos de cada persona a cada negocio.
CREATE TABLE roles (
    id     uuid    PRIMARY KEY DEFAULT gen_random_uuid(),
    nombre varchar NOT NULL UNIQUE
);

CREATE TABLE accesos (
    id           uuid         PRIMARY KEY,
    cuenta_id    uuid         NOT NULL REFERENCES cuentas (id) ON DELETE CASCADE,
    tenant_id    uuid         NOT NULL REFERENCES tenants (id) ON DELETE CASCADE,
    activo       boolean      NOT NULL DEFAULT true,
    eliminado_en timestamptz,
    creado_en    timestamptz  NOT NULL DEFAULT now(),
    CONSTRAINT accesos_tenant_cuenta_uk UNIQUE (tenant_id, cuenta_id)
);
CREATE INDEX accesos_cuenta_idx ON accesos (cuenta_id);

CREATE TABLE acceso_roles (
    acceso_id uuid NOT NULL REFERENCES accesos (id) ON DELETE CASCADE,
    rol_id    uuid NOT NULL REFERENCES roles (id) ON DELETE CASCADE,
    PRIMARY KEY (acceso_id, rol_id)
);

CREATE TABLE acceso_permisos (
    acceso_id uuid    NOT NULL REFERENCES accesos (id) ON DELETE CASCADE,
    permiso   varchar NOT NULL,
    PRIMARY KEY (acceso_id, permiso)
);

-- Invitaciones al equipo de un negocio.
CREATE TABLE invitaciones (
    id               uuid         PRIMARY KEY,
    tenant_id        uuid         NOT NULL REFERENCES tenants (id) ON DELETE CASCADE,
    email            varchar      NOT NULL,
    nombre           varchar      NOT NULL,
    apellido         varchar      NOT NULL,
    telefono         varchar,
    numero_documento varchar,
    rol              varchar      NOT NULL,
    acceso_id        uuid         REFERENCES accesos (id) ON DELETE SET NULL,
    token_hash       varchar      NOT NULL UNIQUE,
    expira           timestamptz  NOT NULL,
    usado_en         timestamptz,
    creado_en        timestamptz  NOT NULL DEFAULT now()
);
CREATE INDEX invitaciones_pendientes_idx ON invitaciones (tenant_id) WHERE usado_en IS NULL;
CREATE INDEX invitaciones_email_idx ON invitaciones (tenant_id, lower(email));

-- Sesiones, recuperación de contraseña, verificación de correo y términos aceptados.
CREATE TABLE sesiones (
    id                    uuid         PRIMARY KEY DEFAULT gen_random_uuid(),
    cuenta_id             uuid         NOT NULL REFERENCES cuentas (id) ON DELETE CASCADE,
    tenant_id             uuid         REFERENCES tenants (id) ON DELETE CASCADE,
    refresh_hash          varchar,
    refresh_anterior_hash varchar,
    rotado_en             timestamptz,
    dispositivo           varchar,
    ip                    varchar,
    cliente               varchar,
    creado_en             timestamptz  NOT NULL DEFAULT now(),
    ultimo_uso            timestamptz  NOT NULL DEFAULT now(),
    expira                timestamptz  NOT NULL,
    revocada              boolean      NOT NULL DEFAULT false
);
CREATE UNIQUE INDEX sesiones_refresh_uk ON sesiones (refresh_hash) WHERE refresh_hash IS NOT NULL;
CREATE INDEX sesiones_refresh_anterior_idx ON sesiones (refresh_anterior_hash) WHERE refresh_anterior_hash IS NOT NULL;
CREATE INDEX sesiones_cuenta_idx ON sesiones (cuenta_id);
CREATE INDEX sesiones_tenant_idx ON sesiones (tenant_id);

CREATE TABLE recuperaciones_contrasena (
    id         uuid        PRIMARY KEY DEFAULT gen_random_uuid(),
    cuenta_id  uuid        NOT NULL REFERENCES cuentas (id) ON DELETE CASCADE,
    token_hash varchar     NOT NULL UNIQUE,
    creado_en  timestamptz NOT NULL DEFAULT now(),
    expira     timestamptz NOT NULL,
    usado_en   timestamptz
);
CREATE INDEX recuperaciones_cuenta_idx ON recuperaciones_contrasena (cuenta_id, creado_en);

CREATE TABLE verificaciones_correo (
    id          uuid        PRIMARY KEY DEFAULT gen_random_uuid(),
    cuenta_id   uuid        NOT NULL REFERENCES cuentas (id) ON DELETE CASCADE,
    codigo_hash varchar     NOT NULL,
    intentos    integer     NOT NULL DEFAULT 0,
    creado_en   timestamptz NOT NULL DEFAULT now(),
    expira      timestamptz NOT NULL,
    usado_en    timestamptz
);
CREATE INDEX verificaciones_cuenta_idx ON verificaciones_correo (cuenta_id, creado_en);

CREATE TABLE aceptaciones_terminos (
    id          uuid        PRIMARY KEY DEFAULT gen_random_uuid(),
    cuenta_id   uuid        NOT NULL REFERENCES cuentas (id) ON DELETE CASCADE,
    version     varchar     NOT NULL,
    aceptado_en timestamptz NOT NULL DEFAULT now(),
    CONSTRAINT aceptaciones_terminos_uk UNIQUE (cuenta_id, version)
);

-- Clientes del negocio.
CREATE TABLE clientes (
    id              uuid         PRIMARY KEY,
    tenant_id       uuid         NOT NULL REFERENCES tenants (id),
    version         bigint       NOT NULL DEFAULT 0,
    creado_en       timestamptz  NOT NULL DEFAULT now(),
    creado_por      uuid,
    actualizado_en  timestamptz,
    actualizado_por uuid,
    nombre          varchar      NOT NULL,
    apellido        varchar      NOT NULL DEFAULT '',
    telefono        varchar      NOT NULL,
    fecha_registro  date         NOT NULL DEFAULT CURRENT_DATE,
    eliminado       boolean      NOT NULL DEFAULT false,
    cambio_en       timestamptz  NOT NULL DEFAULT clock_timestamp()
);
CREATE UNIQUE INDEX clientes_telefono_uk ON clientes (tenant_id, telefono) WHERE NOT eliminado;
CREATE INDEX clientes_cambio_idx ON clientes (tenant_id, cambio_en);

-- Catálogo: tipos de prenda y abreviaturas.
CREATE TABLE tipos_prenda (
    id              uuid           PRIMARY KEY,
    tenant_id       uuid           NOT NULL REFERENCES tenants (id),
    version         bigint         NOT NULL DEFAULT 0,
    creado_en       timestamptz    NOT NULL DEFAULT now(),
    creado_por      uuid,
    actualizado_en  timestamptz,
    actualizado_por uuid,
    nombre          varchar        NOT NULL,
    codigo          integer,
    precio_base     numeric(12,2),
    activo          boolean        NOT NULL DEFAULT true,
    eliminado       boolean        NOT NULL DEFAULT false,
    cambio_en       timestamptz    NOT NULL DEFAULT clock_timestamp()
);
CREATE UNIQUE INDEX tipos_prenda_nombre_uk ON tipos_prenda (tenant_id, lower(nombre)) WHERE NOT eliminado;
CREATE UNIQUE INDEX tipos_prenda_codigo_uk ON tipos_prenda (tenant_id, codigo)
    WHERE NOT eliminado AND codigo IS NOT NULL;
CREATE INDEX tipos_prenda_cambio_idx ON tipos_prenda (tenant_id, cambio_en);

CREATE TABLE abreviaturas (
    id              uuid         PRIMARY KEY,
    tenant_id       uuid         NOT NULL REFERENCES tenants (id),
    version         bigint       NOT NULL DEFAULT 0,
    creado_en       timestamptz  NOT NULL DEFAULT now(),
    creado_por      uuid,
    actualizado_en  timestamptz,
    actualizado_por uuid,
    clave           varchar      NOT NULL,
    valor           varchar      NOT NULL,
    cambio_en       timestamptz  NOT NULL DEFAULT clock_timestamp()
);
CREATE UNIQUE INDEX abreviaturas_clave_uk ON abreviaturas (tenant_id, lower(clave));
CREATE INDEX abreviaturas_cambio_idx ON abreviaturas (tenant_id, cambio_en);

-- Pedidos, sus prendas, historial de estados, garantías y abonos.
CREATE SEQUENCE pedidos_numero_global_seq;

CREATE TABLE pedidos (
    id                 uuid          PRIMARY KEY,
    tenant_id          uuid          NOT NULL REFERENCES tenants (id),
    version            bigint        NOT NULL DEFAULT 0,
    creado_en          timestamptz   NOT NULL DEFAULT now(),
    creado_por         uuid,
    actualizado_en     timestamptz,
    actualizado_por    uuid,
    numero_global      bigint        NOT NULL DEFAULT nextval('pedidos_numero_global_seq'),
    numero             bigint        NOT NULL,
    cliente_id         uuid          NOT NULL REFERENCES clientes (id),
    fecha              date          NOT NULL,
    fecha_entrega      date          NOT NULL,
    descuento          numeric(12,2) NOT NULL DEFAULT 0,
    cargo_garantia     numeric(12,2) NOT NULL DEFAULT 0,
    anulado            boolean       NOT NULL DEFAULT false,
    razon_anulacion    varchar,
    clave_idempotencia uuid          NOT NULL,
    eliminado          boolean       NOT NULL DEFAULT false,
    cambio_en          timestamptz   NOT NULL DEFAULT clock_timestamp(),
    CONSTRAINT pedidos_numero_global_uk UNIQUE (numero_global),
    CONSTRAINT pedidos_numero_uk UNIQUE (tenant_id, numero),
    CONSTRAINT pedidos_clave_uk UNIQUE (tenant_id, clave_idempotencia)
);
ALTER SEQUENCE pedidos_numero_global_seq OWNED BY pedidos.numero_global;
CREATE INDEX pedidos_cliente_idx ON pedidos (tenant_id, cliente_id);
CREATE INDEX pedidos_entrega_idx ON pedidos (tenant_id, fecha_entrega);
CREATE INDEX pedidos_cambio_idx ON pedidos (tenant_id, cambio_en);

CREATE TABLE prendas (
    id              uuid          PRIMARY KEY,
    tenant_id       uuid          NOT NULL REFERENCES tenants (id),
    version         bigint        NOT NULL DEFAULT 0,
    creado_en       timestamptz   NOT NULL DEFAULT now(),
    creado_por      uuid,
    actualizado_en  timestamptz,
    actualizado_por uuid,
    pedido_id       uuid          NOT NULL REFERENCES pedidos (id) ON DELETE CASCADE,
    posicion        integer       NOT NULL,
    tipo_prenda_id  uuid          NOT NULL REFERENCES tipos_prenda (id),
    cantidad        integer       NOT NULL,
    descripcion     varchar       NOT NULL,
    precio_unitario numeric(12,2) NOT NULL,
    estado          varchar       NOT NULL,
    responsable_id  uuid          REFERENCES accesos (id) ON DELETE SET NULL,
    en_garantia     boolean       NOT NULL DEFAULT false,
    eliminado       boolean       NOT NULL DEFAULT false,
    cambio_en       timestamptz   NOT NULL DEFAULT clock_timestamp()
);
CREATE INDEX prendas_pedido_idx ON prendas (pedido_id);
CREATE INDEX prendas_tipo_idx ON prendas (tipo_prenda_id);
CREATE INDEX prendas_cambio_idx ON prendas (tenant_id, cambio_en);

CREATE TABLE estado_prenda_historial (
    id              uuid        PRIMARY KEY,
    tenant_id       uuid        NOT NULL REFERENCES tenants (id),
    prenda_id       uuid        NOT NULL REFERENCES prendas (id) ON DELETE CASCADE,
    estado          varchar     NOT NULL,
    fecha_cambio    timestamptz NOT NULL DEFAULT now(),
    usuario_id      uuid,
    canal           varchar,
    sincronizado_en timestamptz
);
CREATE INDEX estado_prenda_historial_prenda_idx ON estado_prenda_historial (prenda_id, fecha_cambio);

CREATE TABLE garantias (
    id                 uuid          PRIMARY KEY,
    tenant_id          uuid          NOT NULL REFERENCES tenants (id),
    version            bigint        NOT NULL DEFAULT 0,
    creado_en          timestamptz   NOT NULL DEFAULT now(),
    creado_por         uuid,
    actualizado_en     timestamptz,
    actualizado_por    uuid,
    pedido_id          uuid          NOT NULL REFERENCES pedidos (id) ON DELETE CASCADE,
    motivo             varchar(250)  NOT NULL,
    cobro              numeric(12,2) NOT NULL DEFAULT 0,
    clave_idempotencia uuid          NOT NULL,
    canal              varchar,
    CONSTRAINT garantias_clave_uk UNIQUE (tenant_id, clave_idempotencia)
);
CREATE INDEX garantias_pedido_idx ON garantias (pedido_id);

CREATE TABLE garantia_prendas (
    garantia_id uuid NOT NULL REFERENCES garantias (id) ON DELETE CASCADE,
    prenda_id   uuid NOT NULL REFERENCES prendas (id) ON DELETE CASCADE,
    PRIMARY KEY (garantia_id, prenda_id)
);
CREATE INDEX garantia_prendas_prenda_idx ON garantia_prendas (prenda_id);

CREATE TABLE abonos (
    id                      uuid          PRIMARY KEY,
    tenant_id               uuid          NOT NULL REFERENCES tenants (id),
    version                 bigint        NOT NULL DEFAULT 0,
    creado_en               timestamptz   NOT NULL DEFAULT now(),
    creado_por              uuid,
    actualizado_en          timestamptz,
    actualizado_por         uuid,
    pedido_id               uuid          NOT NULL REFERENCES pedidos (id) ON DELETE CASCADE,
    monto                   numeric(12,2) NOT NULL,
    metodo                  varchar       NOT NULL,
    anulado                 boolean       NOT NULL DEFAULT false,
    motivo_anulacion        varchar,
    razon_anulacion         varchar,
    anulado_en              timestamptz,
    anulado_por             uuid,
    anulado_canal           varchar,
    anulado_sincronizado_en timestamptz,
    clave_idempotencia      uuid          NOT NULL,
    canal                   varchar,
    sincronizado_en         timestamptz,
    cambio_en               timestamptz   NOT NULL DEFAULT clock_timestamp(),
    CONSTRAINT abonos_clave_uk UNIQUE (tenant_id, clave_idempotencia)
);
CREATE INDEX abonos_pedido_idx ON abonos (pedido_id);
CREATE INDEX abonos_creado_idx ON abonos (tenant_id, creado_en);
CREATE INDEX abonos_cambio_idx ON abonos (tenant_id, cambio_en);

-- Gastos, su bitácora y los pagos a personas.
CREATE TABLE gastos (
    id                 uuid          PRIMARY KEY,
    tenant_id          uuid          NOT NULL REFERENCES tenants (id),
    version            bigint        NOT NULL DEFAULT 0,
    creado_en          timestamptz   NOT NULL DEFAULT now(),
    creado_por         uuid,
    actualizado_en     timestamptz,
    actualizado_por    uuid,
    razon              varchar       NOT NULL,
    monto              numeric(12,2) NOT NULL,
    metodo             varchar       NOT NULL,
    fecha              date          NOT NULL,
    tipo               varchar       NOT NULL DEFAULT 'GASTO',
    clave_idempotencia uuid          NOT NULL,
    eliminado          boolean       NOT NULL DEFAULT false,
    cambio_en          timestamptz   NOT NULL DEFAULT clock_timestamp(),
    CONSTRAINT gastos_clave_uk UNIQUE (tenant_id, clave_idempotencia)
);
CREATE INDEX gastos_fecha_idx ON gastos (tenant_id, fecha);
CREATE INDEX gastos_cambio_idx ON gastos (tenant_id, cambio_en);

CREATE TABLE gasto_cambios (
    id              uuid           PRIMARY KEY,
    tenant_id       uuid           NOT NULL REFERENCES tenants (id),
    version         bigint         NOT NULL DEFAULT 0,
    creado_en       timestamptz    NOT NULL DEFAULT now(),
    creado_por      uuid,
    actualizado_en  timestamptz,
    actualizado_por uuid,
    gasto_id        uuid           NOT NULL,
    accion          varchar        NOT NULL,
    razon_antes     varchar,
    monto_antes     numeric(12,2),
    metodo_antes    varchar,
    fecha_antes     date,
    razon_despues   varchar,
    monto_despues   numeric(12,2),
    metodo_despues  varchar,
    fecha_despues   date,
    canal           varchar,
    sincronizado_en timestamptz,
    cambio_en       timestamptz    NOT NULL DEFAULT clock_timestamp()
);
CREATE INDEX gasto_cambios_gasto_idx ON gasto_cambios (gasto_id, creado_en);
CREATE INDEX gasto_cambios_cambio_idx ON gasto_cambios (tenant_id, cambio_en);

CREATE TABLE pagos_persona (
    id              uuid         PRIMARY KEY REFERENCES gastos (id) ON DELETE CASCADE,
    tenant_id       uuid         NOT NULL REFERENCES tenants (id),
    version         bigint       NOT NULL DEFAULT 0,
    creado_en       timestamptz  NOT NULL DEFAULT now(),
    creado_por      uuid,
    actualizado_en  timestamptz,
    actualizado_por uuid,
    acceso_id       uuid         NOT NULL REFERENCES accesos (id),
    beneficiario    varchar      NOT NULL,
    documento       varchar,
    numero          bigint       NOT NULL,
    detalle         varchar,
    CONSTRAINT pagos_persona_numero_uk UNIQUE (tenant_id, numero)
);
CREATE INDEX pagos_persona_acceso_idx ON pagos_persona (acceso_id);

-- Inventario: materiales y sus movimientos.
CREATE TABLE materiales (
    id              uuid          PRIMARY KEY,
    tenant_id       uuid          NOT NULL REFERENCES tenants (id),
    version         bigint        NOT NULL DEFAULT 0,
    creado_en       timestamptz   NOT NULL DEFAULT now(),
    creado_por      uuid,
    actualizado_en  timestamptz,
    actualizado_por uuid,
    nombre          varchar       NOT NULL,
    unidad          varchar       NOT NULL,
    cantidad        numeric(12,2) NOT NULL DEFAULT 0,
    stock_minimo    numeric(12,2) NOT NULL DEFAULT 0,
    activo          boolean       NOT NULL DEFAULT true,
    eliminado       boolean       NOT NULL DEFAULT false,
    cambio_en       timestamptz   NOT NULL DEFAULT clock_timestamp()
);
CREATE UNIQUE INDEX materiales_nombre_uk ON materiales (tenant_id, lower(nombre)) WHERE NOT eliminado;
CREATE INDEX materiales_cambio_idx ON materiales (tenant_id, cambio_en);

CREATE TABLE material_movimientos (
    id                  uuid          PRIMARY KEY,
    tenant_id           uuid          NOT NULL REFERENCES tenants (id),
    version             bigint        NOT NULL DEFAULT 0,
    creado_en           timestamptz   NOT NULL DEFAULT now(),
    creado_por          uuid,
    actualizado_en      timestamptz,
    actualizado_por     uuid,
    material_id         uuid          NOT NULL REFERENCES materiales (id) ON DELETE CASCADE,
    tipo                varchar       NOT NULL,
    cantidad            numeric(12,2) NOT NULL,
    razon               varchar       NOT NULL,
    cantidad_resultante numeric(12,2) NOT NULL,
    unidad              varchar       NOT NULL,
    clave_idempotencia  uuid          NOT NULL,
    canal               varchar,
    sincronizado_en     timestamptz,
    cambio_en           timestamptz   NOT NULL DEFAULT clock_timestamp(),
    CONSTRAINT material_movimientos_clave_uk UNIQUE (tenant_id, clave_idempotencia)
);
CREATE INDEX material_movimientos_material_idx ON material_movimientos (material_id, creado_en);
CREATE INDEX material_movimientos_cambio_idx ON material_movimientos (tenant_id, cambio_en);

-- Consecutivos por negocio (pedidos y comprobantes de pago).
CREATE TABLE consecutivos (
    tenant_id uuid    NOT NULL REFERENCES tenants (id),
    tipo      varchar NOT NULL,
    ultimo    bigint  NOT NULL DEFAULT 0,
    PRIMARY KEY (tenant_id, tipo)
);

-- Logo del negocio (PNG).
CREATE TABLE logos_negocio (
    tenant_id      uuid        PRIMARY KEY REFERENCES tenants (id),
    contenido      bytea       NOT NULL,
    actualizado_en timestamptz NOT NULL DEFAULT now()
);

-- Bitácora de actividad del negocio.
CREATE TABLE actividad (
    id              uuid         PRIMARY KEY,
    tenant_id       uuid         NOT NULL,
    cuenta_id       uuid,
    categoria       varchar      NOT NULL,
    accion          varchar      NOT NULL,
    entidad_id      uuid,
    resumen         text         NOT NULL,
    canal           varchar,
    sincronizado_en timestamptz,
    creado_en       timestamptz  NOT NULL DEFAULT now(),
    cambio_en       timestamptz  NOT NULL DEFAULT clock_timestamp()
);
CREATE INDEX actividad_creado_idx ON actividad (tenant_id, creado_en DESC, id);
CREATE INDEX actividad_cambio_idx ON actividad (tenant_id, cambio_en, id);

-- Notificaciones (tenant_id nulo = bandeja de la plataforma).
CREATE TABLE notificaciones (
    id           uuid         PRIMARY KEY DEFAULT gen_random_uuid(),
    cuenta_id    uuid         NOT NULL REFERENCES cuentas (id) ON DELETE CASCADE,
    tenant_id    uuid,
    tipo         varchar      NOT NULL,
    tono         varchar      NOT NULL,
    titulo       varchar      NOT NULL,
    enlace       varchar,
    leida_en     timestamptz,
    archivada_en timestamptz,
    creado_en    timestamptz  NOT NULL DEFAULT now()
);
CREATE INDEX notificaciones_bandeja_idx ON notificaciones (cuenta_id, tenant_id, creado_en DESC, id);
CREATE INDEX notificaciones_creado_idx ON notificaciones (creado_en);

-- Importaciones completas y el rastro de sus orígenes.
CREATE TABLE importaciones (
    id             uuid         PRIMARY KEY,
    tenant_id      uuid         NOT NULL REFERENCES tenants (id),
    exportacion_id uuid,
    negocio_origen varchar,
    edicion_origen varchar,
    exportado_en   timestamptz,
    modo           varchar      NOT NULL,
    importado_por  uuid,
    importado_en   timestamptz  NOT NULL DEFAULT now(),
    resumen        text
);
CREATE INDEX importaciones_exportacion_idx ON importaciones (tenant_id, exportacion_id);

CREATE TABLE importacion_origenes (
    tenant_id      uuid    NOT NULL,
    importacion_id uuid    NOT NULL REFERENCES importaciones (id) ON DELETE CASCADE,
    tabla          varchar NOT NULL,
    origen_id      uuid    NOT NULL,
    registro_id    uuid    NOT NULL,
    reutilizado    boolean NOT NULL DEFAULT false,
    PRIMARY KEY (tenant_id, tabla, origen_id)
);
CREATE INDEX importacion_origenes_registro_idx ON importacion_origenes (registro_id);

-- Registros borrados físicamente, para el sync de bajada.
CREATE TABLE sync_eliminados (
    id           bigint      GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
    tenant_id    uuid        NOT NULL,
    tabla        varchar     NOT NULL,
    registro_id  uuid        NOT NULL,
    eliminado_en timestamptz NOT NULL DEFAULT clock_timestamp()
);
CREATE INDEX sync_eliminados_idx ON sync_eliminados (tenant_id, eliminado_en);

-- Plataforma: configuración, invitaciones de SuperAdmin y su bitácora.
CREATE TABLE configuracion_plataforma (
    id               integer     PRIMARY KEY CHECK (id = 1),
    dias_prueba      integer     NOT NULL DEFAULT 30 CHECK (dias_prueba BETWEEN 1 AND 90),
    dias_aviso       integer     NOT NULL DEFAULT 7 CHECK (dias_aviso BETWEEN 1 AND 30),
    empresa_nombre   varchar     NOT NULL DEFAULT 'WelviTia',
    empresa_telefono varchar,
    empresa_web      varchar     NOT NULL DEFAULT '',
    actualizado_en   timestamptz NOT NULL DEFAULT now(),
    actualizado_por  uuid
);

CREATE TABLE superadmin_invitaciones (
    id           uuid         PRIMARY KEY DEFAULT gen_random_uuid(),
    email        varchar      NOT NULL,
    nombre       varchar      NOT NULL,
    apellido     varchar      NOT NULL,
    token_hash   varchar      NOT NULL UNIQUE,
    expira       timestamptz  NOT NULL,
    invitado_por uuid         REFERENCES cuentas (id) ON DELETE SET NULL,
    usado_en     timestamptz,
    creado_en    timestamptz  NOT NULL DEFAULT now()
);

CREATE TABLE superadmin_acciones (
    id              uuid         PRIMARY KEY DEFAULT gen_random_uuid(),
    cuenta_id       uuid         NOT NULL,
    accion          varchar      NOT NULL,
    tenant_id       uuid,
    detalle         text,
    canal           varchar,
    sincronizado_en timestamptz,
    creado_en       timestamptz  NOT NULL DEFAULT now()
);
CREATE INDEX superadmin_acciones_creado_idx ON superadmin_acciones (creado_en DESC, id);

-- Licencias locales emitidas por la NUBE y su historial.
CREATE TABLE licencias_locales (
    id               uuid         PRIMARY KEY,
    cuenta_id        uuid         REFERENCES cuentas (id) ON DELETE SET NULL,
    cliente_nombre   text         NOT NULL,
    cliente_apellido text,
    cliente_telefono text,
    cliente_correo   text,
    negocio          varchar      NOT NULL,
    codigo_equipo    varchar,
    version_mayor    integer      NOT NULL,
    creada_en        timestamptz  NOT NULL DEFAULT now(),
    revision_hasta   timestamptz,
    llave            text         NOT NULL,
    extras           text,
    copia_hasta      timestamptz,
    liberada_en      timestamptz
);
CREATE INDEX licencias_locales_equipo_idx ON licencias_locales (codigo_equipo, creada_en);
CREATE INDEX licencias_locales_copia_idx ON licencias_locales (copia_hasta);

CREATE TABLE licencias_locales_historial (
    id              uuid         PRIMARY KEY DEFAULT gen_random_uuid(),
    licencia_id     uuid         NOT NULL REFERENCES licencias_locales (id),
    actor_id        uuid,
    accion          varchar      NOT NULL,
    codigo_equipo   varchar,
    motivo          text,
    meses           integer,
    copia_hasta     timestamptz,
    llave           text,
    canal           varchar,
    sincronizado_en timestamptz,
    creado_en       timestamptz  NOT NULL DEFAULT now()
);
CREATE INDEX licencias_locales_historial_idx ON licencias_locales_historial (licencia_id, creado_en DESC);

-- Instalación de la edición LOCAL (una sola fila).
CREATE TABLE instalacion_local (
    id                   integer      PRIMARY KEY CHECK (id = 1),
    tenant_id            uuid         NOT NULL REFERENCES tenants (id),
    licencia_id          uuid         NOT NULL,
    llave                text         NOT NULL,
    codigo_equipo        varchar      NOT NULL,
    version_mayor        integer      NOT NULL,
    emitida_en           timestamptz  NOT NULL,
    activada_en          timestamptz  NOT NULL DEFAULT now(),
    revision_hasta       timestamptz,
    contrato_version     varchar,
    contrato_aceptado_en timestamptz,
    extras               text,
    trasladada_en        timestamptz,
    reemplazada_en       timestamptz
);

-- cambio_en lo pone la base en cada alta o cambio (marcador del sync).
CREATE FUNCTION marcar_cambio_en() RETURNS trigger
LANGUAGE plpgsql AS $$
BEGIN
    NEW.cambio_en := clock_timestamp();
    RETURN NEW;
END;
$$;

CREATE TRIGGER clientes_cambio_en BEFORE INSERT OR UPDATE ON clientes
    FOR EACH ROW EXECUTE FUNCTION marcar_cambio_en();
CREATE TRIGGER tipos_prenda_cambio_en BEFORE INSERT OR UPDATE ON tipos_prenda
    FOR EACH ROW EXECUTE FUNCTION marcar_cambio_en();
CREATE TRIGGER abreviaturas_cambio_en BEFORE INSERT OR UPDATE ON abreviaturas
    FOR EACH ROW EXECUTE FUNCTION marcar_cambio_en();
CREATE TRIGGER pedidos_cambio_en BEFORE INSERT OR UPDATE ON pedidos
    FOR EACH ROW EXECUTE FUNCTION marcar_cambio_en();
CREATE TRIGGER prendas_cambio_en BEFORE INSERT OR UPDATE ON prendas
    FOR EACH ROW EXECUTE FUNCTION marcar_cambio_en();
CREATE TRIGGER abonos_cambio_en BEFORE INSERT OR UPDATE ON abonos
    FOR EACH ROW EXECUTE FUNCTION marcar_cambio_en();
CREATE TRIGGER gastos_cambio_en BEFORE INSERT OR UPDATE ON gastos
    FOR EACH ROW EXECUTE FUNCTION marcar_cambio_en();
CREATE TRIGGER gasto_cambios_cambio_en BEFORE INSERT OR UPDATE ON gasto_cambios
    FOR EACH ROW EXECUTE FUNCTION marcar_cambio_en();
CREATE TRIGGER materiales_cambio_en BEFORE INSERT OR UPDATE ON materiales
    FOR EACH ROW EXECUTE FUNCTION marcar_cambio_en();
CREATE TRIGGER material_movimientos_cambio_en BEFORE INSERT OR UPDATE ON material_movimientos
    FOR EACH ROW EXECUTE FUNCTION marcar_cambio_en();
CREATE TRIGGER actividad_cambio_en BEFORE INSERT OR UPDATE ON actividad
    FOR EACH ROW EXECUTE FUNCTION marcar_cambio_en();

-- Cada borrado físico de una tabla sincronizada queda en sync_eliminados.
CREATE FUNCTION registrar_eliminado() RETURNS trigger
LANGUAGE plpgsql AS $$
BEGIN
    INSERT INTO sync_eliminados (tenant_id, tabla, registro_id, eliminado_en)
    VALUES (OLD.tenant_id, TG_TABLE_NAME, OLD.id, clock_timestamp());
    RETURN OLD;
END;
$$;

CREATE TRIGGER clientes_eliminado AFTER DELETE ON clientes
    FOR EACH ROW EXECUTE FUNCTION registrar_eliminado();
CREATE TRIGGER tipos_prenda_eliminado AFTER DELETE ON tipos_prenda
    FOR EACH ROW EXECUTE FUNCTION registrar_eliminado();
CREATE TRIGGER abreviaturas_eliminado AFTER DELETE ON abreviaturas
    FOR EACH ROW EXECUTE FUNCTION registrar_eliminado();
CREATE TRIGGER pedidos_eliminado AFTER DELETE ON pedidos
    FOR EACH ROW EXECUTE FUNCTION registrar_eliminado();
CREATE TRIGGER gastos_eliminado AFTER DELETE ON gastos
    FOR EACH ROW EXECUTE FUNCTION registrar_eliminado();
CREATE TRIGGER materiales_eliminado AFTER DELETE ON materiales
    FOR EACH ROW EXECUTE FUNCTION registrar_eliminado();

-- Datos iniciales: roles y configuración de la plataforma.
INSERT INTO roles (nombre) VALUES ('ADMINISTRADOR'), ('EMPLEADO');

INSERT INTO configuracion_plataforma (id, dias_prueba, dias_aviso, empresa_nombre, empresa_web, actualizado_en)
VALUES (1, 30, 7, 'WelviTia', '', now());
