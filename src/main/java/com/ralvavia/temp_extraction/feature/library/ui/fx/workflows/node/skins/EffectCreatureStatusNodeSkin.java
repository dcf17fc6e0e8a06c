/*
 * Builds a scrollable column of check boxes, one per key of the available-statuses map, and keeps
 * the chosen status names in a set under the selected entry. The set is built here, stored in the
 * model once, and then changed in place by each box's action, so no further addPair is needed.
 * "None" is a placeholder: it never gets a box, the actions remove it when a status is ticked, and
 * they restore it when the last one is cleared.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.skins;

import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.mapping.util.NodeDataKeys;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.util.NodeFXContentFactory;

import eu.mihosoft.vrl.workflow.VFlow;
import eu.mihosoft.vrl.workflow.VNode;
import eu.mihosoft.vrl.workflow.fx.FXSkinFactory;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * Creature statuses an effect sets, one check box with icon per status.
 */
public class EffectCreatureStatusNodeSkin extends CustomFlowNodeSkin {

    public EffectCreatureStatusNodeSkin(FXSkinFactory skinFactory, VNode node, VFlow controller) {
        super(skinFactory, node, controller);
    }

    @Override
    public Pane createView() {
        addInput(NodeDataKeys.EFFECT_STATUS_NODE);
        getModel().setWidth(260);
        getModel().setHeight(360);

        // Edits go to a copy, so the effect keeps its statuses until the diagram is read.
        Set<String> selected = new LinkedHashSet<>();
        // Only a Collection is read; any other stored value, or none at all, leaves the set empty.
        Object stored = getDataModel().getValue(NodeDataKeys.EFFECT_STATUS_SELECTED);
        if (stored instanceof Collection)
            selected.addAll(toStrings(stored));
        // "None" stands for no status, as for an unconnected Status output.
        if (selected.isEmpty())
            selected.add("None");
        // The set itself is stored, so every later box action changes the entry directly.
        getDataModel().addPair(NodeDataKeys.EFFECT_STATUS_SELECTED, selected);

        VBox boxes = new VBox(4);
        Object available = getDataModel().getValue(NodeDataKeys.EFFECT_STATUS_AVAILABLE);
        // A value that is not a Map leaves the column empty. Boxes follow the map's iteration
        // order, and map values that are Images become 16-pixel icons.
        if (available instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) available).entrySet()) {
                String name = String.valueOf(e.getKey());
                // Skipped so the placeholder can never be ticked alongside real statuses.
                if ("None".equals(name))
                    continue;
                CheckBox box = NodeFXContentFactory.newCheckBox();
                box.setText(name);
                if (e.getValue() instanceof Image) {
                    ImageView icon = new ImageView((Image) e.getValue());
                    icon.setFitWidth(16);
                    icon.setFitHeight(16);
                    box.setGraphic(icon);
                }
                // A name in the set that is missing from the map gets no box but stays selected.
                box.setSelected(selected.contains(name));
                // Example: starting from {"None"}, ticking A gives {"A"}; unticking A empties the
                // set, which is then refilled with "None".
                box.setOnAction(ev -> {
                    if (box.isSelected()) {
                        selected.add(name);
                        selected.remove("None");
                    } else {
                        selected.remove(name);
                        if (selected.isEmpty())
                            selected.add("None");
                    }
                });
                boxes.getChildren().add(box);
            }
        }
        // The scroll pane keeps a long status list inside the node's 360-pixel height.
        ScrollPane scroll = new ScrollPane(boxes);
        scroll.setPrefHeight(280);
        GridPane grid = NodeFXContentFactory.newGridPane();
        grid.add(NodeFXContentFactory.newLabel("Statuses"), 0, 0);
        grid.add(scroll, 0, 1);
        return grid;
    }
}
