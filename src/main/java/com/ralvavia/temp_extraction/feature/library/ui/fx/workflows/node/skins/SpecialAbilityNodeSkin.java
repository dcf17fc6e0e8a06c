/*
 * Builds a read-only list of the special abilities an effect grants. One local constant serves
 * both as the input connector name and as the data model key that holds the abilities.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.skins;

import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.mapping.util.NodeDataKeys;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.util.NodeFXContentFactory;

import eu.mihosoft.vrl.workflow.VFlow;
import eu.mihosoft.vrl.workflow.VNode;
import eu.mihosoft.vrl.workflow.fx.FXSkinFactory;

import java.util.Collection;

import javafx.scene.control.ListView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

/**
 * Special abilities an effect grants, shown for reference.
 */
public class SpecialAbilityNodeSkin extends CustomFlowNodeSkin {

    /**
     * Used both as the connector name and as the data key, so the two always stay equal.
     */
    static final String SPECIAL_ABILITY_NODE = "Special Ability";

    public SpecialAbilityNodeSkin(FXSkinFactory skinFactory, VNode node, VFlow controller) {
        super(skinFactory, node, controller);
    }

    @Override
    public Pane createView() {
        addInput(SPECIAL_ABILITY_NODE);
        getModel().setWidth(260);
        getModel().setHeight(200);
        ListView<String> list = new ListView<>();
        list.setPrefHeight(140);
        Object value = getDataModel().getValue(SPECIAL_ABILITY_NODE);
        // Collections and object arrays are expanded item by item through toStrings. Any other
        // non-null value shows as one line of its string form, and null leaves the list empty.
        if (value instanceof Collection || value instanceof Object[])
            list.getItems().addAll(toStrings(value));
        else if (value != null)
            list.getItems().add(String.valueOf(value));
        GridPane grid = NodeFXContentFactory.newGridPane();
        grid.add(NodeFXContentFactory.newLabel("Special abilities"), 0, 0);
        grid.add(list, 0, 1);
        return grid;
    }
}
