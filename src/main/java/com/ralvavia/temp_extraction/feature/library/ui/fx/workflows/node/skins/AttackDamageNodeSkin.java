/*
 * Builds the editor for one damage entry of an attack: a text field bound to the dice entry, a
 * label that says whether that text parses as dice, and a multi-select of damage qualities. The
 * base class's updateView calls createView once and installs the returned grid as the node
 * content, so the connectors added here exist only once per skin.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.skins;

import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.mapping.util.NodeDataKeys;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.util.NodeFXContentFactory;

import eu.mihosoft.vrl.workflow.VFlow;
import eu.mihosoft.vrl.workflow.VNode;
import eu.mihosoft.vrl.workflow.fx.FXSkinFactory;

import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

/**
 * One damage entry of an attack: dice (or an expression) and damage qualities.
 */
public class AttackDamageNodeSkin extends CustomFlowNodeSkin {

    public AttackDamageNodeSkin(FXSkinFactory skinFactory, VNode node, VFlow controller) {
        super(skinFactory, node, controller);
    }

    @Override
    public Pane createView() {
        addInput(NodeDataKeys.ATTACK_DAMAGE_NODE);
        // The Value output uses the dice entry's key as its local id and accepts one connection,
        // so at most one value node can feed this damage entry.
        addOutput(NodeDataKeys.VALUE_CONNECTOR, NodeDataKeys.ATTACK_DAMAGE_DICE_PROP, 1);
        getModel().setWidth(280);
        getModel().setHeight(240);

        TextField dice = boundText(NodeDataKeys.ATTACK_DAMAGE_DICE_PROP);
        Label kind = NodeFXContentFactory.newLabel("");
        // Reuses DiceNodeSkin.isDice, so empty or blank text is labelled "expression" rather than
        // "dice".
        Runnable show = () -> kind.setText(DiceNodeSkin.isDice(dice.getText()) ? "dice" : "expression");
        dice.textProperty().addListener((ov, o, n) -> show.run());
        // Runs once so the label matches text loaded from the model before any edit happens.
        show.run();

        GridPane grid = NodeFXContentFactory.newGridPane();
        grid.add(NodeFXContentFactory.newLabel("Damage"), 0, 0);
        grid.add(dice, 1, 0);
        grid.add(kind, 1, 1);
        grid.add(NodeFXContentFactory.newLabel("Qualities"), 0, 2);
        // boundMultiSelect writes the initial selection back at once, so the qualities entry
        // becomes a list of texts even if the user never touches it.
        grid.add(boundMultiSelect(NodeDataKeys.ATTACK_DAMAGE_AVAIL_TYPE_PROP, NodeDataKeys.ATTACK_DAMAGE_TYPE_PROP), 1, 2);
        return grid;
    }
}
