/*
 * Builds the attack editor with one input from the parent, an unlimited output for attack damage
 * nodes, and a single-connection Value output for the to-hit value. The grid holds name and to-hit
 * text fields and seven combos, each filled from its own available entry except the two ability
 * combos, which share one.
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
 * An attack made by the feature: name, to-hit bonus, critical range and multiplier, abilities,
 * defence, style. Damage comes from connected attack damage nodes.
 */
public class EmbeddedAttackNodeSkin extends CustomFlowNodeSkin {

    public EmbeddedAttackNodeSkin(FXSkinFactory skinFactory, VNode node, VFlow controller) {
        super(skinFactory, node, controller);
    }

    @Override
    public Pane createView() {
        addInput(NodeDataKeys.ATTACK_NODE);
        // maxConnections 0 leaves this output unlimited, so any number of damage entries can hang
        // off one attack.
        addOutput(NodeDataKeys.ATTACK_DAMAGE_NODE, NodeDataKeys.ATTACK_DAMAGE_NODE, 0);
        // The local id equals the to-hit entry's key, which the text field below also edits, so a
        // connected value node and the typed text share that key.
        addOutput(NodeDataKeys.VALUE_CONNECTOR, NodeDataKeys.ATTACK_TO_HIT_VALUE_PROPERTY, 1);
        getModel().setWidth(320);
        getModel().setHeight(360);

        GridPane grid = NodeFXContentFactory.newGridPane();
        int row = 0;
        grid.add(NodeFXContentFactory.newLabel("Name"), 0, row);
        grid.add(boundText(NodeDataKeys.ATTACK_NAME_PROPERTY), 1, row++);
        grid.add(NodeFXContentFactory.newLabel("To hit"), 0, row);
        grid.add(boundText(NodeDataKeys.ATTACK_TO_HIT_VALUE_PROPERTY), 1, row++);
        grid.add(NodeFXContentFactory.newLabel("Critical threat"), 0, row);
        // Each combo shows its stored value even when it is not among the choices, and stores the
        // picked text as a String.
        grid.add(boundCombo(NodeDataKeys.ATTACK_CRIT_THREAT_AVAIL_PROPERTY, NodeDataKeys.ATTACK_CRIT_THREAT_PROPERTY), 1, row++);
        grid.add(NodeFXContentFactory.newLabel("Critical multiplier"), 0, row);
        grid.add(boundCombo(NodeDataKeys.ATTACK_CRIT_MULT_AVAIL_PROPERTY, NodeDataKeys.ATTACK_CRIT_MULT_PROPERTY), 1, row++);
        grid.add(NodeFXContentFactory.newLabel("Ability to hit"), 0, row);
        // Both ability combos read choices from the same entry but store to different keys, so
        // each keeps its own pick.
        grid.add(boundCombo(NodeDataKeys.ATTACK_TO_HIT_TO_DAMAGE_AVAIL_TYPES_PROPERTY, NodeDataKeys.ATTACK_TO_HIT_TYPE_PROPERTY), 1, row++);
        grid.add(NodeFXContentFactory.newLabel("Ability to damage"), 0, row);
        grid.add(boundCombo(NodeDataKeys.ATTACK_TO_HIT_TO_DAMAGE_AVAIL_TYPES_PROPERTY, NodeDataKeys.ATTACK_TO_DAMAGE_TYPE_PROPERTY), 1, row++);
        grid.add(NodeFXContentFactory.newLabel("Versus"), 0, row);
        grid.add(boundCombo(NodeDataKeys.ATTACK_AVAILT_VS_DEFENCE_PROPERTY, NodeDataKeys.ATTACK_VS_DEFENCE_PROPERTY), 1, row++);
        grid.add(NodeFXContentFactory.newLabel("Attacks"), 0, row);
        grid.add(boundCombo(NodeDataKeys.ATTACK_AVAIL_CASCADE_PROPERTY, NodeDataKeys.ATTACK_CASCADE_PROPERTY), 1, row++);
        grid.add(NodeFXContentFactory.newLabel("Style"), 0, row);
        grid.add(boundCombo(NodeDataKeys.ATTACK_AVAIL_STYLE_PROPERTY, NodeDataKeys.ATTACK_STYLE_PROPERTY), 1, row);
        return grid;
    }
}
