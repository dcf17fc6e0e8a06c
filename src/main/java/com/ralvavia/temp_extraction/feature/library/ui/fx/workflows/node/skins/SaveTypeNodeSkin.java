/*
 * Builds a small panel for an effect's save type node: one input connector, a 240 by 110 size and
 * a single combo labelled Use save.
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
 * Which of the feature's saves (or its attack) an effect uses.
 */
public class SaveTypeNodeSkin extends CustomFlowNodeSkin {

    public SaveTypeNodeSkin(FXSkinFactory skinFactory, VNode node, VFlow controller) {
        super(skinFactory, node, controller);
    }

    @Override
    public Pane createView() {
        addInput(NodeDataKeys.EFFECT_SAVE_TYPE_NODE);
        getModel().setWidth(240);
        getModel().setHeight(110);
        GridPane grid = NodeFXContentFactory.newGridPane();
        grid.add(NodeFXContentFactory.newLabel("Use save"), 0, 0);
        // The chosen value is kept under the EFFECT_SAVE_TYPE_NODE key, the same name also given
        // to addInput above.
        grid.add(boundCombo(NodeDataKeys.EFFECT_AVAILABLE_SAVE_TYPE_PROPERTY, NodeDataKeys.EFFECT_SAVE_TYPE_NODE), 1, 0);
        return grid;
    }
}
