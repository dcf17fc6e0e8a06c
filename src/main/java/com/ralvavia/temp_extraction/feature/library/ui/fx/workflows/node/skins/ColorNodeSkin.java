/*
 * Edits a single colour entry with a colour picker under one input and no outputs, and keeps the
 * entry holding a Color from the moment the view is built.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.skins;

import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.mapping.util.NodeDataKeys;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.util.NodeFXContentFactory;

import eu.mihosoft.vrl.workflow.VFlow;
import eu.mihosoft.vrl.workflow.VNode;
import eu.mihosoft.vrl.workflow.fx.FXSkinFactory;

import javafx.scene.control.ColorPicker;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

/**
 * Colour of the parent map template.
 */
public class ColorNodeSkin extends CustomFlowNodeSkin {

    public ColorNodeSkin(FXSkinFactory skinFactory, VNode node, VFlow controller) {
        super(skinFactory, node, controller);
    }

    @Override
    public Pane createView() {
        addInput(NodeDataKeys.COLOR_NODE);
        getModel().setWidth(220);
        getModel().setHeight(110);
        Object stored = getDataModel().getValue(NodeDataKeys.COLOR_PROPERTY);
        // Any stored value that is not a Color, including null, falls back to red.
        Color initial = stored instanceof Color ? (Color) stored : Color.RED;
        // Writes the starting colour back, so the entry holds a Color even if the picker is never
        // used.
        getDataModel().addPair(NodeDataKeys.COLOR_PROPERTY, initial);
        ColorPicker picker = new ColorPicker(initial);
        // Only the picker's action stores the value, and the model is not observed, so later
        // changes to the entry do not move the picker.
        picker.setOnAction(e -> getDataModel().addPair(NodeDataKeys.COLOR_PROPERTY, picker.getValue()));
        GridPane grid = NodeFXContentFactory.newGridPane();
        grid.add(NodeFXContentFactory.newLabel("Color"), 0, 0);
        grid.add(picker, 1, 0);
        return grid;
    }
}
