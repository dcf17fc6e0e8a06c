/*
 * Builds the multiplier editor as a grid of label and control pairs: a per-level text, an
 * apply-type combo, multi-selects for classes and levels, and two check boxes. Each control writes
 * straight into the node's data model through the base class helpers, and the node has one input
 * and no outputs.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.skins;

import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.mapping.util.NodeDataKeys;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.util.NodeFXContentFactory;

import eu.mihosoft.vrl.workflow.VFlow;
import eu.mihosoft.vrl.workflow.VNode;
import eu.mihosoft.vrl.workflow.fx.FXSkinFactory;


import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

/**
 * Repeats or multiplies an effect by class level: value per level, classes, levels and
 * stacking options.
 */
public class EffectMultNodeSkin extends CustomFlowNodeSkin {

    public EffectMultNodeSkin(FXSkinFactory skinFactory, VNode node, VFlow controller) {
        super(skinFactory, node, controller);
    }

    @Override
    public Pane createView() {
        addInput(NodeDataKeys.EFFECT_MULT_NODE);
        getModel().setWidth(320);
        getModel().setHeight(420);

        // Stores the typed text on each edit, whether it holds a number or an expression.
        TextField perLevel = boundText(NodeDataKeys.EFFECT_MULT_PROPERTY);

        GridPane grid = NodeFXContentFactory.newGridPane();
        // Each row++ moves to the next line. The last add uses row without incrementing because
        // nothing follows it.
        int row = 0;
        grid.add(NodeFXContentFactory.newLabel("Per level"), 0, row);
        grid.add(perLevel, 1, row++);
        grid.add(NodeFXContentFactory.newLabel("Apply as"), 0, row);
        grid.add(boundCombo(NodeDataKeys.EFFECT_MULT_AVAILABLE_APPLY_TYPE, NodeDataKeys.EFFECT_MULT_APPLY_TYPE), 1, row++);
        grid.add(NodeFXContentFactory.newLabel("Classes"), 0, row);
        grid.add(boundMultiSelect(NodeDataKeys.EFFECT_MULT_AVAILABLE_CLASSES_PROPERTY, NodeDataKeys.EFFECT_MULT_SELECTED_CLASS_PROPERTY), 1, row++);
        grid.add(NodeFXContentFactory.newLabel("At levels"), 0, row);
        // The levels list offers the max-levels entry as an array, a collection or map keys; any
        // other value gives no choices, so only levels already selected appear.
        grid.add(boundMultiSelect(NodeDataKeys.EFFECT_MULT_APPLY_AT_LEVEL_MAX, NodeDataKeys.EFFECT_MULT_APPLY_AT_LEVEL_SELECTED), 1, row++);
        grid.add(NodeFXContentFactory.newLabel("Stack class levels"), 0, row);
        // A missing flag is written as false as soon as the view is built.
        grid.add(boundCheck(NodeDataKeys.EFFECT_MULT_STACK_LEVELS), 1, row++);
        grid.add(NodeFXContentFactory.newLabel("Use feature level"), 0, row);
        grid.add(boundCheck(NodeDataKeys.EFFECT_MULT_USE_FEATURE_LEVEL_PROPERTY), 1, row);
        return grid;
    }
}
