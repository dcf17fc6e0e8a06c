/*
 * Builds a duration editor with a unit combo filled from the available-types entry and a text
 * field for the value. A Value output, whose local id is the value entry's key, takes at most one
 * connected node.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.skins;

import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.mapping.util.NodeDataKeys;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.util.NodeFXContentFactory;

import eu.mihosoft.vrl.workflow.VFlow;
import eu.mihosoft.vrl.workflow.VNode;
import eu.mihosoft.vrl.workflow.fx.FXSkinFactory;

import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

/**
 * How long the feature lasts: a unit and a number or expression (or a connected value).
 */
public class DurationNodeSkin extends CustomFlowNodeSkin {

    public DurationNodeSkin(FXSkinFactory skinFactory, VNode node, VFlow controller) {
        super(skinFactory, node, controller);
    }

    @Override
    public Pane createView() {
        addInput(NodeDataKeys.DURATION_NODE);
        addOutput(NodeDataKeys.VALUE_CONNECTOR, NodeDataKeys.DURATION_VALUE_PROPERTY, 1);
        getModel().setWidth(260);
        getModel().setHeight(140);
        GridPane grid = NodeFXContentFactory.newGridPane();
        grid.add(NodeFXContentFactory.newLabel("Unit"), 0, 0);
        // If the stored unit is not among the offered ones, boundCombo appends it, so an older
        // value still shows and stays selected.
        grid.add(boundCombo(NodeDataKeys.DURATION_AVAILABLE_TYPE_PROPERTY, NodeDataKeys.DURATION_TYPE_PROPERTY), 1, 0);
        grid.add(NodeFXContentFactory.newLabel("Value"), 0, 1);
        // Typing stores a String and replaces whatever the entry held before, such as a
        // ValueOrExpression that was shown through getValueAsString.
        grid.add(boundText(NodeDataKeys.DURATION_VALUE_PROPERTY), 1, 1);
        return grid;
    }
}
