/*
 * Builds the root editor of a feature diagram. It adds outputs only, no input, and each output's
 * local id equals its type. Saving throws are capped at three; duration, features to run, log
 * entry and description at one each; effects, map templates and attacks are unlimited. The grid
 * pairs labels with controls bound to the data model, and the action word field is disabled while
 * the default-word box is ticked.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.skins;

import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.mapping.util.NodeDataKeys;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.util.NodeFXContentFactory;

import eu.mihosoft.vrl.workflow.VFlow;
import eu.mihosoft.vrl.workflow.VNode;
import eu.mihosoft.vrl.workflow.fx.FXSkinFactory;

import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

/**
 * Root node of a feature diagram: name, publisher, feature type, cost, level and action word.
 * Its outputs lead to effects, saves, duration, templates, attacks and texts.
 */
public class FeatureNodeSkin extends CustomFlowNodeSkin {

    public FeatureNodeSkin(FXSkinFactory skinFactory, VNode node, VFlow controller) {
        super(skinFactory, node, controller);
    }

    @Override
    public Pane createView() {
        // A limit of 0 leaves the output unlimited, so a feature can drive any number of effects.
        addOutput(NodeDataKeys.EFFECT_CONNECTOR, NodeDataKeys.EFFECT_CONNECTOR, 0);
        // Up to three saving throw nodes can connect.
        addOutput(NodeDataKeys.SAVING_THROW_NODE, NodeDataKeys.SAVING_THROW_NODE, 3);
        addOutput(NodeDataKeys.DURATION_NODE, NodeDataKeys.DURATION_NODE, 1);
        addOutput(NodeDataKeys.MAP_TEMPLATE_NODE, NodeDataKeys.MAP_TEMPLATE_NODE, 0);
        addOutput(NodeDataKeys.ATTACK_NODE, NodeDataKeys.ATTACK_NODE, 0);
        addOutput(NodeDataKeys.FEATURES_TO_RUN_NODE, NodeDataKeys.FEATURES_TO_RUN_NODE, 1);
        addOutput(NodeDataKeys.LOG_ENTRY_NODE, NodeDataKeys.LOG_ENTRY_NODE, 1);
        addOutput(NodeDataKeys.DESCRIPTION_NODE, NodeDataKeys.DESCRIPTION_NODE, 1);
        getModel().setWidth(320);
        getModel().setHeight(300);

        // Built before the flag is read, so its text, loaded from the model, can decide the flag's
        // first value.
        TextField actionWord = boundText(NodeDataKeys.FEATURE_ACTIONWORD_PROPERTY);
        // The reader turns the custom word on when this entry is false, so the box means
        // "default word"; with no entry yet it follows whether a custom word is set.
        if (getDataModel().getValue(NodeDataKeys.FEATURES_USE_ACTIONWORD_PROPRERTY) == null)
            getDataModel().addPair(NodeDataKeys.FEATURES_USE_ACTIONWORD_PROPRERTY, actionWord.getText().isEmpty());
        // boundCheck keeps the value just stored: an empty action word gives a ticked box and a
        // disabled field, and a non-empty word gives an unticked box and an editable field.
        CheckBox defaultWord = boundCheck(NodeDataKeys.FEATURES_USE_ACTIONWORD_PROPRERTY);
        // The binding keeps the field's enabled state in step with the box on every toggle; while
        // disabled, the field's text is still kept in the model.
        actionWord.disableProperty().bind(defaultWord.selectedProperty());

        // Cost and level are built ahead of the grid but placed later in the same label and
        // control order as the other rows.
        TextField cost = boundText(NodeDataKeys.FEATURE_COST_PROPERTY);
        TextField level = boundText(NodeDataKeys.FEATURE_LEVEL_PROPERTY);

        GridPane grid = NodeFXContentFactory.newGridPane();
        int row = 0;
        grid.add(NodeFXContentFactory.newLabel("Name"), 0, row);
        grid.add(boundText(NodeDataKeys.FEATURE_NAME_PROPERTY), 1, row++);
        grid.add(NodeFXContentFactory.newLabel("Publisher"), 0, row);
        grid.add(boundText(NodeDataKeys.FEATURE_PUBLISHER_PROPERTY), 1, row++);
        grid.add(NodeFXContentFactory.newLabel("Type"), 0, row);
        grid.add(boundCombo(NodeDataKeys.FEATURE_AVAILABLE_TYPES_PROPERTY, NodeDataKeys.FEATURE_TYPE_PROPERTY), 1, row++);
        grid.add(NodeFXContentFactory.newLabel("Cost"), 0, row);
        grid.add(cost, 1, row++);
        grid.add(NodeFXContentFactory.newLabel("Level"), 0, row);
        grid.add(level, 1, row++);
        grid.add(NodeFXContentFactory.newLabel("Default action word"), 0, row);
        grid.add(defaultWord, 1, row++);
        grid.add(NodeFXContentFactory.newLabel("Action word"), 0, row);
        grid.add(actionWord, 1, row);
        return grid;
    }
}
