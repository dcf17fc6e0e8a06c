/*
 * Checks how getValueAsString renders stored pairs: an expression as its text, a number as its
 * digits, and a key never added as an empty string.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralvavia.temp_extraction.plugin.feature.model.ValueOrExpression;

import org.junit.jupiter.api.Test;

class NodeDataModelTest {

    @Test
    void valueAsStringUnwrapsFormulasAndTreatsMissingAsEmpty() {
        NodeDataModel model = new NodeDataModel("Save / Attack");
        model.addPair("save_dc_value_property", new ValueOrExpression("10+caster.getLevel()"));
        model.addPair("duration_value", new ValueOrExpression(3));

        assertEquals("10+caster.getLevel()", model.getValueAsString("save_dc_value_property"));
        assertEquals("3", model.getValueAsString("duration_value"));
        // Description was never added, so the lookup finds no pair.
        assertEquals("", model.getValueAsString("Description"));
    }
}
