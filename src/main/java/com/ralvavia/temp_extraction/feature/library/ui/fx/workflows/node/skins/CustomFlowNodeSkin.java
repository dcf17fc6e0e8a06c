package com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.skins;

import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.model.NodeDataModel;

import eu.mihosoft.vrl.workflow.Connector;
import eu.mihosoft.vrl.workflow.VFlow;
import eu.mihosoft.vrl.workflow.VNode;
import eu.mihosoft.vrl.workflow.fx.FXFlowNodeSkinBase;
import eu.mihosoft.vrl.workflow.fx.FXSkinFactory;

import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.util.NodeFXContentFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javafx.collections.ListChangeListener;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;

/**
 * Base of the node skins: the node's content is the pane built by createView, which also adds
 * the node's connectors. The view is built once per skin, so connectors are not added twice.
 */
public abstract class CustomFlowNodeSkin extends FXFlowNodeSkinBase {

    private boolean viewBuilt;

    public CustomFlowNodeSkin(FXSkinFactory skinFactory, VNode node, VFlow controller) {
        super(skinFactory, node, controller);
    }

    /**
     * Builds the node content and its connectors.
     */
    public abstract Pane createView();

    @Override
    public void updateView() {
        if (viewBuilt || getDataModel() == null)
            return;
        viewBuilt = true;
        Pane view = createView();
        if (view != null) {
            view.getStyleClass().add("custom-node-view");
            getNode().setContentPane(view);
        }
    }

    /**
     * The node's data model, or null when its value is not one.
     */
    public NodeDataModel getDataModel() {
        Object value = getModel().getValueObject().getValue();
        return value instanceof NodeDataModel ? (NodeDataModel) value : null;
    }

    /**
     * Adds an input whose local id equals its type.
     */
    protected Connector addInput(String type) {
        Connector c = getModel().addInput(type);
        c.setLocalId(type);
        return c;
    }

    /**
     * Adds an output; maxConnections below 1 leaves it unlimited.
     */
    protected Connector addOutput(String type, String localId, int maxConnections) {
        Connector c = getModel().addOutput(type);
        c.setLocalId(localId);
        if (maxConnections > 0)
            c.setMaxNumberOfConnections(maxConnections);
        return c;
    }

    /**
     * Text field showing the entry as text; every edit stores the text back.
     */
    protected TextField boundText(String key) {
        TextField field = NodeFXContentFactory.newTextField(getDataModel().getValueAsString(key));
        field.textProperty().addListener((ov, old, nev) -> getDataModel().addPair(key, nev));
        return field;
    }

    protected TextArea boundArea(String key) {
        TextArea area = NodeFXContentFactory.newTextArea(getDataModel().getValueAsString(key));
        area.textProperty().addListener((ov, old, nev) -> getDataModel().addPair(key, nev));
        return area;
    }

    /**
     * Check box for a Boolean entry; a missing entry counts as false and is stored as such.
     */
    protected CheckBox boundCheck(String key) {
        boolean selected = Boolean.TRUE.equals(getDataModel().getValue(key));
        getDataModel().addPair(key, selected);
        CheckBox box = NodeFXContentFactory.newCheckBox();
        box.setSelected(selected);
        box.setOnAction(e -> getDataModel().addPair(key, box.isSelected()));
        return box;
    }

    /**
     * Combo over the choices under itemsKey, showing the text of the entry under key; a choice
     * is stored as its text.
     */
    protected ComboBox<String> boundCombo(String itemsKey, String key) {
        ComboBox<String> combo = NodeFXContentFactory.newCombo();
        combo.getItems().addAll(toStrings(getDataModel().getValue(itemsKey)));
        String current = getDataModel().getValueAsString(key);
        if (!current.isEmpty()) {
            if (!combo.getItems().contains(current))
                combo.getItems().add(current);
            combo.getSelectionModel().select(current);
        }
        combo.valueProperty().addListener((ov, old, nev) -> getDataModel().addPair(key, nev));
        return combo;
    }

    /**
     * Texts of an array, a collection or a map's keys; anything else gives an empty list.
     */
    protected static List<String> toStrings(Object items) {
        List<String> result = new ArrayList<>();
        Collection<?> values = null;
        if (items instanceof Object[])
            values = Arrays.asList((Object[]) items);
        else if (items instanceof Collection)
            values = (Collection<?>) items;
        else if (items instanceof Map)
            values = ((Map<?, ?>) items).keySet();
        if (values != null)
            for (Object o : values)
                result.add(String.valueOf(o));
        return result;
    }

    /**
     * List with several choices; the selection is stored as a new ArrayList of texts.
     */
    protected ListView<String> boundMultiSelect(String itemsKey, String key) {
        ListView<String> list = new ListView<>();
        list.setPrefHeight(110);
        list.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        list.getItems().addAll(toStrings(getDataModel().getValue(itemsKey)));
        Object selected = getDataModel().getValue(key);
        List<String> initial = new ArrayList<>();
        if (selected instanceof Collection)
            initial.addAll(toStrings(selected));
        else if (selected != null)
            initial.add(String.valueOf(selected));
        for (String s : initial) {
            if (!list.getItems().contains(s))
                list.getItems().add(s);
            list.getSelectionModel().select(s);
        }
        getDataModel().addPair(key, initial);
        list.getSelectionModel().getSelectedItems().addListener((ListChangeListener<String>) c ->
                getDataModel().addPair(key, new ArrayList<>(list.getSelectionModel().getSelectedItems())));
        return list;
    }
}
