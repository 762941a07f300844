/*
 * Unit tests of the custom validators, called directly with no Spring context or HTTP. Each test
 * puts values on both sides of a rule's edges: password strength and its length limit, Colombian
 * phone numbers, whole numbers and peso amounts, and e-mail domains that can't receive mail. The
 * constraint context is passed as null throughout.
 */
package com.welvitia.common.validation;

import static org.assertj.core.api.Assertions.assertThat;

import com.welvitia.common.correo.DominiosCorreo;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/** Las reglas de los validadores propios. */
class ValidacionesTest {

    @Test
    void contrasenaSegura() {
        // Null, blanks, too short, only letters and only digits all fail; "Clave12345", the
        // password the integration tests use, passes.
        assertThat(ContrasenaSegura.Validador.valido(null)).isFalse();
        assertThat(ContrasenaSegura.Validador.valido("        ")).isFalse();
        assertThat(ContrasenaSegura.Validador.valido("abc12")).isFalse();
        assertThat(ContrasenaSegura.Validador.valido("solamenteletras")).isFalse();
        assertThat(ContrasenaSegura.Validador.valido("12345678")).isFalse();
        assertThat(ContrasenaSegura.Validador.valido("Clave12345")).isTrue();
        // 36 letras de dos bytes: 72 bytes pasa, una más no.
        assertThat(ContrasenaSegura.Validador.valido("ñ".repeat(35) + "1")).isTrue();
        assertThat(ContrasenaSegura.Validador.valido("ñ".repeat(36) + "1")).isFalse();
    }

    @Test
    void telefonoColombia() {
        var v = new TelefonoColombia.Validador();
        // Null and empty pass. A valid number has ten digits and no +57 prefix: 6012345678 passes
        // while 6092345678 does not.
        assertThat(v.isValid(null, null)).isTrue();
        assertThat(v.isValid("", null)).isTrue();
        assertThat(v.isValid("3001234567", null)).isTrue();
        assertThat(v.isValid("6012345678", null)).isTrue();
        assertThat(v.isValid("6092345678", null)).isFalse();
        assertThat(v.isValid("300123456", null)).isFalse();
        assertThat(v.isValid("+573001234567", null)).isFalse();
    }

    @Test
    void montosYEnteros() {
        var entero = new Entero.Validador();
        // 5.00 counts as whole despite its scale, while 5.5 does not.
        assertThat(entero.isValid(new BigDecimal("5.00"), null)).isTrue();
        assertThat(entero.isValid(new BigDecimal("5.5"), null)).isFalse();
        var monto = new MontoCop.Validador();
        // The largest amount accepted is 9999999999.99. Ten billion fails, as does any amount with
        // three decimals, such as 1.005.
        assertThat(monto.isValid(new BigDecimal("9999999999.99"), null)).isTrue();
        assertThat(monto.isValid(new BigDecimal("10000000000"), null)).isFalse();
        assertThat(monto.isValid(new BigDecimal("1.005"), null)).isFalse();
        assertThat(monto.isValid(new BigDecimal("1500.50"), null)).isTrue();
    }

    @Test
    void correoQueRecibeRechazaDominiosDePrueba() {
        // Built with the flag set to true, the validator refuses example.com and .test addresses,
        // while null passes.
        var v = new CorreoQueRecibe.Validador(new DominiosCorreo(true));
        assertThat(v.isValid(null, null)).isTrue();
        assertThat(v.isValid("ana@example.com", null)).isFalse();
        assertThat(v.isValid("ana@negocio.test", null)).isFalse();
    }
}
