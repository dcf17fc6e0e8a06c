/*
 * Builds the editor panel for a feature's save or attack node in a workflow diagram. The panel has
 * one input connector, one value output aimed at the DC property, and a five-row grid of combos
 * and a text field, each tied to data model keys. The kind combo decides which of two rows is
 * shown. The showKind action hides the save-type row and shows the versus row when the kind equals
 * the Attack name, does the reverse otherwise, and relabels the last row. It runs once after
 * layout and again on each kind change, so the panel opens matching the stored kind.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.skins;

import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.mapping.util.NodeDataKeys;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.util.NodeFXContentFactory;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectUseSave;

import eu.mihosoft.vrl.workflow.VFlow;
import eu.mihosoft.vrl.workflow.VNode;
import eu.mihosoft.vrl.workflow.fx.FXSkinFactory;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

/**
 * A saving throw (primary or secondary) or an attack roll of the feature: which save or
 * defence, what a success does and the DC or attack bonus.
 */
public class FeatureSavingThrowNodeSkin extends CustomFlowNodeSkin {

    public FeatureSavingThrowNodeSkin(FXSkinFactory skinFactory, VNode node, VFlow controller) {
        super(skinFactory, node, controller);
    }

    @Override
    public Pane createView() {
        addInput(NodeDataKeys.SAVING_THROW_NODE);
        addOutput(NodeDataKeys.VALUE_CONNECTOR, NodeDataKeys.FEATURE_SAVE_DC_PROPERTY, 1);
        getModel().setWidth(300);
        getModel().setHeight(230);

        ComboBox<String> kind = boundCombo(NodeDataKeys.FEATURE_SAVE_AVAILABLE_TYPES_PROPERTY, NodeDataKeys.FEATURE_SAVE_TYPE_PROPERTY);
        // With no stored kind, the first offered kind is chosen before showKind reads it, so a new
        // node starts with a definite layout.
        if (kind.getValue() == null)
            kind.getSelectionModel().selectFirst();
        Label throwLabel = NodeFXContentFactory.newLabel("Save");
        ComboBox<String> throwType = boundCombo(NodeDataKeys.FEATURE_SAVE_AVAILABLE_THROW_TYPES_PROPERTY, NodeDataKeys.FEATURE_SAVE_THROW_TYPE_PROPERTY);
        Label attackLabel = NodeFXContentFactory.newLabel("Versus");
        ComboBox<String> attack = boundCombo(NodeDataKeys.FEATURE_ATTACK_AVAILABLE_ATTACK_TYPES, NodeDataKeys.FEATURE_ATTACK_SELECTED_ATTACK_TYPE);
        Label dcLabel = NodeFXContentFactory.newLabel("DC");

        GridPane grid = NodeFXContentFactory.newGridPane();
        grid.add(NodeFXContentFactory.newLabel("Kind"), 0, 0);
        grid.add(kind, 1, 0);
        grid.add(throwLabel, 0, 1);
        grid.add(throwType, 1, 1);
        grid.add(attackLabel, 0, 2);
        grid.add(attack, 1, 2);
        grid.add(NodeFXContentFactory.newLabel("If successful"), 0, 3);
        grid.add(boundCombo(NodeDataKeys.FEATURE_SAVE_RESULT_AVAILABLE_TYPES_PROPERTY, NodeDataKeys.FEATURE_SAVE_RESULT_TYPE_PROPERTY), 1, 3);
        grid.add(dcLabel, 0, 4);
        grid.add(boundText(NodeDataKeys.FEATURE_SAVE_DC_PROPERTY), 1, 4);

        Runnable showKind = () -> {
            // Only an exact match with the Attack name counts as an attack; a null or any other
            // kind gives the save layout.
            boolean isAttack = FeatureEffectUseSave.Attack.getName().equals(kind.getValue());
            show(!isAttack, throwLabel, throwType);
            show(isAttack, attackLabel, attack);
            dcLabel.setText(isAttack ? "Attack bonus" : "DC");
        };
        kind.valueProperty().addListener((ov, o, n) -> showKind.run());
        // Value listeners react only to later changes, so this first call sets the rows for the
        // starting kind.
        showKind.run();
        return grid;
    }

    /**
     * Clearing managed along with visible lets the GridPane give up a hidden row's space instead
     * of leaving a gap where it was.
     */
    private static void show(boolean visible, Node... nodes) {
        for (Node n : nodes) {
            n.setVisible(visible);
            n.setManaged(visible);
        }
    }
}
