/*
 * Produces the LEEME.txt bytes placed at the root of the export zip. The content is a fixed
 * Spanish text block explaining the personal data inside, how the CSV files are formatted, what
 * each file holds, what the welvitia/ folder is for, and what is left out. Only the business name
 * and the export date vary between exports.
 */
package com.welvitia.exportacion;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

/**
 * El archivo de texto que viaja dentro del zip: contexto, formatos, mapa de
 * archivos y lo que NO trae.
 */
final class Leeme {

    /**
     * Private constructor: the class only offers the static texto method and is never
     * instantiated.
     */
    private Leeme() {}

    /**
     * Called by ExportacionService.armarZip with the business name and the current day.
     */
    static byte[] texto(String negocio, LocalDate fechaExportacion) {
        // The text block drops its shared indentation, and formatted fills the two %s in order:
        // the business name and then the date. LocalDate prints the date as year-month-day, which
        // matches the date format the text itself describes. Any literal percent sign added to
        // this text must be written as %%, or formatted will fail or misplace its arguments.
        String texto = ("""
                Información de %s exportada desde WelviTia el %s
                ==========================================================

                Este archivo contiene datos personales de tus clientes y de tu equipo
                (nombres, teléfonos y correos). Guárdalo en un lugar seguro: desde este
                momento su cuidado es responsabilidad del negocio (Ley 1581 de 2012).

                Cómo abrirlo
                ------------
                Cada .csv se abre con Excel, Google Sheets o LibreOffice. Están en UTF-8,
                separados por punto y coma (;). Los montos van sin separador de miles y con
                coma decimal (25000 o 25000,5). Las fechas van como aaaa-mm-dd y las horas
                en hora de Colombia (aaaa-mm-dd hh:mm). "sí"/"no" = verdadero/falso.

                Archivos
                --------
                negocio.csv                    Datos del negocio (con su tipo), plan y horario del
                                               resumen.
                equipo.csv                     Personas con acceso: nombre, correo, teléfono,
                                               documento, roles, permisos y si están activas.
                clientes.csv                   Clientes (id, nombre, teléfono, fecha de registro y
                                               si se eliminaron). El id une con pedidos.csv.
                tipos_de_prenda.csv            Catálogo: nombre, precio base y si está activo.
                pedidos.csv                    Pedidos: número, fechas, cliente, descuento, cobro de
                                               garantías, total, abonado, saldo y si se anularon
                                               (con la razón).
                prendas.csv                    Prendas de cada pedido (columna "pedido"): tipo,
                                               cantidad, detalles, precio, estado y responsable.
                historial_de_estados.csv       Cada cambio de estado de cada prenda: cuándo y quién.
                garantias.csv                  Garantías: pedido, fecha, motivo, cobro, prendas y
                                               quién la abrió.
                abonos.csv                     Pagos de cada pedido: monto, método, fecha, quién lo
                                               registró y, si se anuló, el motivo
                                               (DEVOLUCION = se le regresó el dinero al cliente).
                gastos.csv                     Gastos: fecha, razón, monto, método y si se eliminó.
                materiales.csv                 Inventario: material, unidad, cantidad y mínimo.
                movimientos_de_inventario.csv  Entradas y salidas de cada material.

                welvitia/                       Copia completa del negocio para volver a importarlo
                                               en WelviTia (por ejemplo, para pasar de WelviTia Local
                                               a la nube o al revés). No la modifiques: si un
                                               archivo cambia, WelviTia no la acepta. Los .csv de
                                               arriba sí se pueden editar sin afectarla.

                No incluye contraseñas, sesiones ni datos internos de WelviTia.
                """).formatted(negocio, fechaExportacion);
        // Encoded as UTF-8, the same encoding the text announces for the CSV files, so accented
        // letters are stored the same way in every file of the zip.
        return texto.getBytes(StandardCharsets.UTF_8);
    }
}
