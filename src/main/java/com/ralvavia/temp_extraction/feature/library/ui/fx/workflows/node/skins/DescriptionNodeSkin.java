/*
 * Shows one text area for free description text, with one input and no outputs.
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
 * Free text describing a feature or an effect.
 */
public class DescriptionNodeSkin extends CustomFlowNodeSkin {

    public DescriptionNodeSkin(FXSkinFactory skinFactory, VNode node, VFlow controller) {
        super(skinFactory, node, controller);
    }

    @Override
    public Pane createView() {
        // The input's type is also its local id and the data key edited below, so one key string
        // names both the connector and the text entry.
        addInput(NodeDataKeys.DESCRIPTION_NODE);
        getModel().setWidth(300);
        getModel().setHeight(200);
        GridPane grid = NodeFXContentFactory.newGridPane();
        grid.add(NodeFXContentFactory.newLabel("Description"), 0, 0);
        // Every keystroke replaces the entry with the area's full text; a missing entry starts as
        // an empty area.
        grid.add(boundArea(NodeDataKeys.DESCRIPTION_NODE), 0, 1);
        return grid;
    }
}
