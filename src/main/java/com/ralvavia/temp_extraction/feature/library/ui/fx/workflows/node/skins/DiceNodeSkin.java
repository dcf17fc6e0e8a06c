/*
 * Edits a dice equation as text and marks the field with a red border and a message whenever the
 * text does not parse as dice. The static isDice check is also used by the attack damage skin. The
 * node has a single input and no outputs, and plugs into a parent's Value output.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.skins;

import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.mapping.util.NodeDataKeys;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.util.NodeFXContentFactory;

import eu.mihosoft.vrl.workflow.VFlow;
import eu.mihosoft.vrl.workflow.VNode;
import eu.mihosoft.vrl.workflow.fx.FXSkinFactory;

import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.DiceFormatException;

import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

/**
 * A dice equation such as 2d6+1 fed into the parent's value slot; text that is not dice is
 * marked.
 */
public class DiceNodeSkin extends CustomFlowNodeSkin {

    public DiceNodeSkin(FXSkinFactory skinFactory, VNode node, VFlow controller) {
        super(skinFactory, node, controller);
    }

    @Override
    public Pane createView() {
        addInput(NodeDataKeys.VALUE_CONNECTOR);
        getModel().setWidth(240);
        getModel().setHeight(120);
        // The text is stored on every edit, valid or not; validity only changes how the field
        // looks.
        TextField dice = boundText(NodeDataKeys.VALUE_NODE);
        Label status = NodeFXContentFactory.newLabel("");
        dice.textProperty().addListener((ov, old, nev) -> showValidity(nev, dice, status));
        // The first check flags a stored invalid value as soon as the node is shown.
        showValidity(dice.getText(), dice, status);
        GridPane grid = NodeFXContentFactory.newGridPane();
        grid.add(NodeFXContentFactory.newLabel("Dice"), 0, 0);
        grid.add(dice, 1, 0);
        grid.add(status, 1, 1);
        return grid;
    }

    private void showValidity(String text, TextField field, Label status) {
        boolean valid = isDice(text);
        // The empty style string clears a red border left by an earlier invalid edit.
        field.setStyle(valid ? "" : "-fx-border-color: red;");
        status.setText(valid ? "" : "Not a dice equation");
    }

    /**
     * Null or blank text returns false without parsing; otherwise the trimmed text is handed to
     * the Dice constructor, and a DiceFormatException or any runtime exception means false. For
     * example, " 2d6+1 " is parsed as "2d6+1".
     */
    static boolean isDice(String text) {
        if (text == null || text.trim().isEmpty())
            return false;
        try {
            new Dice(text.trim());
            return true;
        } catch (DiceFormatException | RuntimeException e) {
            return false;
        }
    }
}
