/*
 * Checks how ValueOrExpression classifies text: numeric text becomes a value, other text an
 * expression with value 0, and empty text a non-expression read back as "0".
 */
package com.ralvavia.temp_extraction.plugin.feature.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ValueOrExpressionTest {

    @Test
    void numericTextIsValueOtherTextIsExpression() {
        // Surrounding spaces are accepted: " 12 " still parses as the number 12.
        ValueOrExpression v = new ValueOrExpression(" 12 ");
        assertFalse(v.isExpression());
        assertEquals(12, v.getValue());

        v.setValueOrExpression("dice(1d6)+caster.getLevel()");
        assertTrue(v.isExpression());
        assertEquals("dice(1d6)+caster.getLevel()", v.getValueOrExpression());
        assertEquals(0, v.getValue());

        v.setValueOrExpression("");
        assertFalse(v.isExpression());
        assertEquals("0", v.getValueOrExpression());
    }
}
