/*
 * Builds the panel for an operator node: a value input toward its parent, a value output aimed at
 * the child result list, and one combo choosing among four arithmetic signs. Before the combo is
 * built, it makes sure a child result list and a chosen operator exist, with plus as the default.
 * It stores the sign array under a plain string key that the combo then reads.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.skins;

import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.mapping.util.NodeDataKeys;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.util.NodeFXContentFactory;

import eu.mihosoft.vrl.workflow.VFlow;
import eu.mihosoft.vrl.workflow.VNode;
import eu.mihosoft.vrl.workflow.fx.FXSkinFactory;

import java.util.ArrayList;

import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

/**
 * Joins the values of its children with one operator, e.g. (2+1d6), and feeds the result to
 * its parent.
 */
public class OperatorNodeSkin extends CustomFlowNodeSkin {

    /**
     * Offered in this order; the first, plus, becomes the operator of a new node.
     */
    static final String[] OPERATORS = {"+", "-", "*", "/"};

    public OperatorNodeSkin(FXSkinFactory skinFactory, VNode node, VFlow controller) {
        super(skinFactory, node, controller);
    }

    @Override
    public Pane createView() {
        addInput(NodeDataKeys.VALUE_CONNECTOR);
        addOutput(NodeDataKeys.VALUE_CONNECTOR, NodeDataKeys.OPERATOR_CHILD_RESULT_ARRAY_PROPERTY, 0);
        // The diagram reader collects child results in this list.
        if (!(getDataModel().getValue(NodeDataKeys.OPERATOR_CHILD_RESULT_ARRAY_PROPERTY) instanceof ArrayList))
            getDataModel().addPair(NodeDataKeys.OPERATOR_CHILD_RESULT_ARRAY_PROPERTY, new ArrayList<String>());
        // An empty stored operator counts as unset, so plus is chosen.
        if (getDataModel().getValueAsString(NodeDataKeys.OPERATOR_SELECTED_PROPERTY).isEmpty())
            getDataModel().addPair(NodeDataKeys.OPERATOR_SELECTED_PROPERTY, OPERATORS[0]);
        // Rewritten each time the view is built, under the same literal key the combo reads on the
        // line below.
        getDataModel().addPair("operator_available", OPERATORS);
        getModel().setWidth(200);
        getModel().setHeight(110);
        GridPane grid = NodeFXContentFactory.newGridPane();
        grid.add(NodeFXContentFactory.newLabel("Operator"), 0, 0);
        grid.add(boundCombo("operator_available", NodeDataKeys.OPERATOR_SELECTED_PROPERTY), 1, 0);
        return grid;
    }
}
