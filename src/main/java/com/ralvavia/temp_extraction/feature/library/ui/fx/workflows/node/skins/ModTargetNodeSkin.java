/*
 * Builds the panel for a modifier target node: group, target, type and value fields, plus an
 * output that feeds the value property from a connected child. Groups come from a map of group
 * names to target lists. targetsOf reads that map to fill the target combo, which one listener
 * keeps in step with the group and another writes into the data model.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.skins;

import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.mapping.util.NodeDataKeys;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.util.NodeFXContentFactory;

import eu.mihosoft.vrl.workflow.VFlow;
import eu.mihosoft.vrl.workflow.VNode;
import eu.mihosoft.vrl.workflow.fx.FXSkinFactory;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javafx.scene.control.ComboBox;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

/**
 * What an effect changes: a group, a target within it, how it is changed and by which value
 * (typed here or connected from a value node).
 */
public class ModTargetNodeSkin extends CustomFlowNodeSkin {

    public ModTargetNodeSkin(FXSkinFactory skinFactory, VNode node, VFlow controller) {
        super(skinFactory, node, controller);
    }

    @Override
    public Pane createView() {
        addInput(NodeDataKeys.MOD_TARGET_NODE);
        addOutput(NodeDataKeys.VALUE_CONNECTOR, NodeDataKeys.MOD_TARGET_VALUE, 1);
        getModel().setWidth(300);
        getModel().setHeight(200);

        ComboBox<String> group = boundCombo(NodeDataKeys.MOD_TARGET_AVAILABLE_GROUPS_TO_TARGETS, NodeDataKeys.MOD_TARGET_GROUP_PROPERTY);
        ComboBox<String> target = NodeFXContentFactory.newCombo();
        // Filled for the group the bound combo starts with; a null group gives no targets.
        target.getItems().addAll(targetsOf(group.getValue()));
        String current = getDataModel().getValueAsString(NodeDataKeys.MOD_TARGET_PROPERTY);
        if (!current.isEmpty()) {
            // A stored target missing from the current group's list is added, so a saved node
            // still shows its value instead of a blank combo.
            if (!target.getItems().contains(current))
                target.getItems().add(current);
            // Selection happens before the value listener is attached, so opening a node does not
            // rewrite the stored target.
            target.getSelectionModel().select(current);
        }
        target.valueProperty().addListener((ov, old, nev) -> getDataModel().addPair(NodeDataKeys.MOD_TARGET_PROPERTY, nev));
        // Another group offers other targets; the first one is taken.
        group.valueProperty().addListener((ov, old, nev) -> {
            target.getItems().setAll(targetsOf(nev));
            // This selection fires the target listener, so the model's target follows the group
            // change.
            target.getSelectionModel().selectFirst();
        });

        GridPane grid = NodeFXContentFactory.newGridPane();
        grid.add(NodeFXContentFactory.newLabel("Group"), 0, 0);
        grid.add(group, 1, 0);
        grid.add(NodeFXContentFactory.newLabel("Target"), 0, 1);
        grid.add(target, 1, 1);
        grid.add(NodeFXContentFactory.newLabel("Type"), 0, 2);
        grid.add(boundCombo(NodeDataKeys.MOD_TARGET_AVAILABLE_TYPES_PROPERTY, NodeDataKeys.MOD_TARGET_TYPE_PROPERTY), 1, 2);
        grid.add(NodeFXContentFactory.newLabel("Value"), 0, 3);
        grid.add(boundText(NodeDataKeys.MOD_TARGET_VALUE), 1, 3);
        return grid;
    }

    /**
     * Gives the targets for a group as strings through toStrings. A null group, or a value under
     * the groups key that is not a map, gives an empty list.
     */
    private List<String> targetsOf(String group) {
        Object map = getDataModel().getValue(NodeDataKeys.MOD_TARGET_AVAILABLE_GROUPS_TO_TARGETS);
        if (group == null || !(map instanceof Map))
            return Collections.emptyList();
        return toStrings(((Map<?, ?>) map).get(group));
    }
}
