/*
 * Builds the panel for a map template node: shape, size, an additional width or height size, a
 * count from 1 to 20, and two flags, plus an output aimed at a colour property. The two size
 * combos are filled by fill from maps keyed by shape name, read through sizesOf, and are refilled
 * whenever the shape changes. Listeners push their choices and the count into the data model.
 * Their starting choices are also written once directly, because filling happens before the
 * listeners exist.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.skins;

import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.mapping.util.MapTemplateNodeFactory;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.mapping.util.NodeDataKeys;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.util.NodeFXContentFactory;

import eu.mihosoft.vrl.workflow.VFlow;
import eu.mihosoft.vrl.workflow.VNode;
import eu.mihosoft.vrl.workflow.fx.FXSkinFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

/**
 * A map template the feature places: shape, size, how many, visibility and whether it lasts
 * for the feature's duration. Its colour comes from a connected colour node.
 */
public class MapTemplateNodeSkin extends CustomFlowNodeSkin {

    public MapTemplateNodeSkin(FXSkinFactory skinFactory, VNode node, VFlow controller) {
        super(skinFactory, node, controller);
    }

    @Override
    public Pane createView() {
        addInput(NodeDataKeys.MAP_TEMPLATE_NODE);
        addOutput(NodeDataKeys.COLOR_NODE, NodeDataKeys.COLOR_PROPERTY, 1);
        getModel().setWidth(300);
        getModel().setHeight(260);

        ComboBox<String> mode = boundCombo(NodeDataKeys.MAP_TEMPLATE_AVAILABLE_MODES_PROPERTY, NodeDataKeys.MAP_TEMPLATE_MODE_PROPERTY);
        // A shape must be chosen before the size lists are built, because sizesOf returns nothing
        // for a null shape.
        if (mode.getValue() == null)
            mode.getSelectionModel().selectFirst();
        ComboBox<Object> size = NodeFXContentFactory.newCombo();
        ComboBox<Object> additional = NodeFXContentFactory.newCombo();
        // The stored size is passed so fill can reselect it among the offered items; if it is not
        // offered, the first item is taken.
        fill(size, sizesOf(NodeDataKeys.MAP_TEMPLATE_AVAILABLE_SIZE_MAP_PROPERTY, mode.getValue()),
                getDataModel().getValue(NodeDataKeys.MAP_TEMPLATE_SIZE_PROPERTY));
        fill(additional, sizesOf(MapTemplateNodeFactory.MAP_TEMPLATE_AVAILABLE_SIZE_ADDITIONAL, mode.getValue()),
                getDataModel().getValue(NodeDataKeys.MAP_TEMPLATE_SIZE_ADDITIONAL_PROPERTY));
        size.valueProperty().addListener((ov, o, n) -> getDataModel().addPair(NodeDataKeys.MAP_TEMPLATE_SIZE_PROPERTY, n));
        additional.valueProperty().addListener((ov, o, n) -> getDataModel().addPair(NodeDataKeys.MAP_TEMPLATE_SIZE_ADDITIONAL_PROPERTY, n));
        // fill ran before the listeners were added, so its selection is written here by hand.
        // Without this, a reopened node whose stored size is no longer offered would keep the old
        // value in the model.
        getDataModel().addPair(NodeDataKeys.MAP_TEMPLATE_SIZE_PROPERTY, size.getValue());
        getDataModel().addPair(NodeDataKeys.MAP_TEMPLATE_SIZE_ADDITIONAL_PROPERTY, additional.getValue());
        // Another shape offers other sizes; the first ones are taken.
        mode.valueProperty().addListener((ov, o, n) -> {
            // Passing null drops the previous choice, and the value listeners added above store
            // whatever fill selects, so the model follows the new shape without further writes.
            fill(size, sizesOf(NodeDataKeys.MAP_TEMPLATE_AVAILABLE_SIZE_MAP_PROPERTY, n), null);
            fill(additional, sizesOf(MapTemplateNodeFactory.MAP_TEMPLATE_AVAILABLE_SIZE_ADDITIONAL, n), null);
        });

        Object storedCount = getDataModel().getValue(NodeDataKeys.MAP_TEMPLATE_COUNT_PROPERTY);
        // Only a stored Integer is kept; a missing or other value falls back to 1, which is
        // written back so the model holds a count before any edit.
        int initialCount = storedCount instanceof Integer ? (Integer) storedCount : 1;
        getDataModel().addPair(NodeDataKeys.MAP_TEMPLATE_COUNT_PROPERTY, initialCount);
        Spinner<Integer> count = new Spinner<>(1, 20, initialCount);
        count.valueProperty().addListener((ov, o, n) -> getDataModel().addPair(NodeDataKeys.MAP_TEMPLATE_COUNT_PROPERTY, n));

        GridPane grid = NodeFXContentFactory.newGridPane();
        int row = 0;
        grid.add(NodeFXContentFactory.newLabel("Shape"), 0, row);
        grid.add(mode, 1, row++);
        grid.add(NodeFXContentFactory.newLabel("Size"), 0, row);
        grid.add(size, 1, row++);
        grid.add(NodeFXContentFactory.newLabel("Width / height"), 0, row);
        grid.add(additional, 1, row++);
        grid.add(NodeFXContentFactory.newLabel("Count"), 0, row);
        grid.add(count, 1, row++);
        grid.add(NodeFXContentFactory.newLabel("Visible to players"), 0, row);
        grid.add(boundCheck(NodeDataKeys.MAP_TEMPLATE_VISIBLE_PROPERTY), 1, row++);
        grid.add(NodeFXContentFactory.newLabel("Lasts for duration"), 0, row);
        grid.add(boundCheck(NodeDataKeys.MAP_TEMPLATE_USE_DURATION_PROPERTY), 1, row);
        return grid;
    }

    /**
     * Looks up the size list for a shape in the map stored under mapKey. A null shape, a missing
     * or non-map value, or a shape entry that is not a collection each give an empty list, which
     * fill turns into a disabled combo.
     */
    private Collection<?> sizesOf(String mapKey, String mode) {
        Object map = getDataModel().getValue(mapKey);
        if (mode == null || !(map instanceof Map))
            return Collections.emptyList();
        Object sizes = ((Map<?, ?>) map).get(mode);
        return sizes instanceof Collection ? (Collection<?>) sizes : Collections.emptyList();
    }

    /**
     * True when both objects have the same class and print the same text. Any runtime exception,
     * such as a null argument or a failing toString, counts as no match.
     */
    private static boolean sameText(Object a, Object b) {
        try {
            return a.getClass() == b.getClass() && a.toString().equals(b.toString());
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Items matched by text as well, since blast and burst sizes do not define equals.
     */
    private static void fill(ComboBox<Object> combo, Collection<?> items, Object current) {
        combo.getItems().setAll(items);
        // An empty list disables the combo, and selectFirst below then has nothing to select.
        combo.setDisable(items.isEmpty());
        Object match = null;
        // Every item is tested and the last match wins. With a null current value no match is
        // sought and the first item is chosen. For example, a stored size of the same class and
        // text as an offered one matches, and the offered object is what the combo selects.
        if (current != null)
            for (Object item : items)
                if (item.equals(current) || sameText(item, current))
                    match = item;
        if (match != null)
            combo.getSelectionModel().select(match);
        else
            combo.getSelectionModel().selectFirst();
    }
}
