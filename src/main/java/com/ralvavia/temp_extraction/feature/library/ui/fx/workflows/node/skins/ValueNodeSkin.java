/*
 * Builds the panel for a value node: a text field tied to the value key and, when script
 * signatures are known, a combo that inserts one at the caret. The node has only an input, the
 * value connector that operator, target and save nodes use for their outputs.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.skins;

import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.mapping.util.NodeDataKeys;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.util.NodeFXContentFactory;

import eu.mihosoft.vrl.workflow.VFlow;
import eu.mihosoft.vrl.workflow.VNode;
import eu.mihosoft.vrl.workflow.fx.FXSkinFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

/**
 * A number or script expression fed into the connected parent's value slot. Known script
 * functions can be inserted from a list.
 */
public class ValueNodeSkin extends CustomFlowNodeSkin {

    public ValueNodeSkin(FXSkinFactory skinFactory, VNode node, VFlow controller) {
        super(skinFactory, node, controller);
    }

    @Override
    public Pane createView() {
        addInput(NodeDataKeys.VALUE_CONNECTOR);
        getModel().setWidth(280);
        getModel().setHeight(140);
        TextField value = boundText(NodeDataKeys.VALUE_NODE);
        GridPane grid = NodeFXContentFactory.newGridPane();
        grid.add(NodeFXContentFactory.newLabel("Value"), 0, 0);
        grid.add(value, 1, 0);

        Object scripts = getDataModel().getValue(NodeDataKeys.AUTOCOMPLETE_SCRIPTS);
        // The insert row is added only for a non-empty collection; any other value, or none,
        // leaves a one-row panel.
        if (scripts instanceof Collection && !((Collection<?>) scripts).isEmpty()) {
            List<String> signatures = new ArrayList<>(toStrings(scripts));
            // Sorted ignoring case, so names that differ only in capitals sit together in
            // alphabetical order.
            signatures.sort(String.CASE_INSENSITIVE_ORDER);
            ComboBox<String> insert = NodeFXContentFactory.newCombo();
            insert.setPromptText("Insert function");
            insert.getItems().addAll(signatures);
            insert.setOnAction(e -> {
                String chosen = insert.getValue();
                if (chosen != null) {
                    value.insertText(value.getCaretPosition(), chosen);
                    // Deferred clearing brings back the prompt after the action finishes and lets
                    // the same signature be chosen again.
                    javafx.application.Platform.runLater(() -> insert.getSelectionModel().clearSelection());
                }
            });
            grid.add(NodeFXContentFactory.newLabel("Script"), 0, 1);
            grid.add(insert, 1, 1);
        }
        return grid;
    }
}
