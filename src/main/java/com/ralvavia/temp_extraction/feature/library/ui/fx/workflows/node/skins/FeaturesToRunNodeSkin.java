/*
 * Builds the panel where the user picks child features to run and, for each child, which of eight
 * parent settings it takes. The chosen features and their settings live in the selected map, which
 * is put into the data model under the run-list key, so the diagram holds that live map. A combo
 * lists features from the app's feature library, and Add and Remove change the map and the list
 * view together. Eight check boxes built by setting edit the settings of whichever feature is
 * selected in the list, and refreshSettings reloads them whenever that selection changes.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.skins;

import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.mapping.util.NodeDataKeys;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.util.NodeFXContentFactory;
import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.FeatureToRunSettings;
import com.calsatro.d20.common.AbstractApp;

import eu.mihosoft.vrl.workflow.VFlow;
import eu.mihosoft.vrl.workflow.VNode;
import eu.mihosoft.vrl.workflow.fx.FXSkinFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * Child features started by the feature or effect, each with what it takes from the parent.
 */
public class FeaturesToRunNodeSkin extends CustomFlowNodeSkin {

    /**
     * Keyed by feature in insertion order, so the list view, filled from the key set, shows
     * children in the order they were stored or added. Values are either copies made by copy or
     * fresh settings created by Add.
     */
    private final Map<Feature, FeatureToRunSettings> selected = new LinkedHashMap<>();
    /**
     * The eight setting check boxes in creation order; refreshSettings walks this list, so every
     * box made by setting must be added here to stay in sync.
     */
    private final List<CheckBox> settingBoxes = new ArrayList<>();

    public FeaturesToRunNodeSkin(FXSkinFactory skinFactory, VNode node, VFlow controller) {
        super(skinFactory, node, controller);
    }

    @Override
    public Pane createView() {
        addInput(NodeDataKeys.FEATURES_TO_RUN_NODE);
        getModel().setWidth(380);
        getModel().setHeight(460);

        // Edits go to copies, so the feature keeps its list until the diagram is read.
        Object stored = getDataModel().getValue(NodeDataKeys.FEATURES_TO_RUN_SELECETD);
        // Only a stored Map is read; any other value, and keys that are not features, are skipped
        // and leave the selection empty. Each value is cast to FeatureToRunSettings and copied,
        // and a null value yields default settings.
        if (stored instanceof Map)
            for (Map.Entry<?, ?> e : ((Map<?, ?>) stored).entrySet())
                if (e.getKey() instanceof Feature)
                    selected.put((Feature) e.getKey(), copy((FeatureToRunSettings) e.getValue()));
        // The live map replaces the stored one under the same key, so later Add, Remove and check
        // box edits reach the data model without another write.
        getDataModel().addPair(NodeDataKeys.FEATURES_TO_RUN_SELECETD, selected);

        ComboBox<Feature> available = NodeFXContentFactory.newCombo();
        Object app = getDataModel().getValue(NodeDataKeys.APP);
        // Without an app or a library the combo stays empty, and Add then has nothing to add.
        if (app instanceof AbstractApp && ((AbstractApp) app).accessFeatureBehaviorLibrary() != null)
            available.getItems().addAll(((AbstractApp) app).accessFeatureBehaviorLibrary().getFeaturesList());
        available.setCellFactory(lv -> new FeatureCell());
        // The button cell needs its own FeatureCell instance, because a cell is a node and can sit
        // in only one place in the scene graph.
        available.setButtonCell(new FeatureCell());

        ListView<Feature> chosen = new ListView<>();
        chosen.setPrefHeight(140);
        chosen.setCellFactory(lv -> new FeatureCell());
        chosen.getItems().addAll(selected.keySet());

        Button add = new Button("Add");
        add.setOnAction(e -> {
            Feature f = available.getValue();
            // A feature already in the map is ignored, so each child appears once. A new one
            // starts with default settings and is selected, which through the selection listener
            // enables its check boxes at once.
            if (f != null && !selected.containsKey(f)) {
                selected.put(f, new FeatureToRunSettings());
                chosen.getItems().add(f);
                chosen.getSelectionModel().select(f);
            }
        });
        Button remove = new Button("Remove");
        remove.setOnAction(e -> {
            Feature f = chosen.getSelectionModel().getSelectedItem();
            // Removing the selected item changes the list selection, and the listener then reloads
            // the boxes for the next selection or disables them.
            if (f != null) {
                selected.remove(f);
                chosen.getItems().remove(f);
            }
        });

        VBox settings = new VBox(3);
        settings.getChildren().addAll(
                setting("Parent targets", FeatureToRunSettings::isUseParentTargets, FeatureToRunSettings::setUseParentTargets, chosen),
                setting("Parent pool settings", FeatureToRunSettings::isUseParentPoolSettings, FeatureToRunSettings::setUseParentPoolSettings, chosen),
                setting("Debit parent pool", FeatureToRunSettings::isDebitParentPool, FeatureToRunSettings::setDebitParentPool, chosen),
                setting("Parent cost", FeatureToRunSettings::isUseParentCost, FeatureToRunSettings::setUseParentCost, chosen),
                setting("Parent duration", FeatureToRunSettings::isUseParentDuration, FeatureToRunSettings::setUseParentDuration, chosen),
                setting("Parent level", FeatureToRunSettings::isUseParentLevel, FeatureToRunSettings::setUseParentLevel, chosen),
                setting("Parent class level", FeatureToRunSettings::isUseParentClassLevel, FeatureToRunSettings::setUseParentClassLevel, chosen),
                setting("Parent saving throw", FeatureToRunSettings::isUseParentSavingThrow, FeatureToRunSettings::setUseParentSavingThrow, chosen));
        // The listener is added only after all eight boxes exist, so refreshSettings always sees
        // the full list.
        chosen.getSelectionModel().selectedItemProperty().addListener((ov, old, nev) -> refreshSettings(nev));
        // With nothing selected yet, every box starts unchecked and disabled.
        refreshSettings(null);

        GridPane grid = NodeFXContentFactory.newGridPane();
        grid.add(NodeFXContentFactory.newLabel("Feature"), 0, 0);
        grid.add(new HBox(4, available, add), 1, 0);
        grid.add(NodeFXContentFactory.newLabel("To run"), 0, 1);
        grid.add(new VBox(3, chosen, remove), 1, 1);
        grid.add(NodeFXContentFactory.newLabel("Takes"), 0, 2);
        grid.add(settings, 1, 2);
        grid.add(NodeFXContentFactory.newLabel("Run for repeated effects"), 0, 3);
        grid.add(boundCheck(NodeDataKeys.FEATURES_TO_RUN_FOR_CLONES), 1, 3);
        return grid;
    }

    /**
     * Builds one check box for a settings flag. The getter is kept as user data so refreshSettings
     * can read the flag back. On a click, the setter is applied to the settings of the feature
     * selected in the list; with no selection the map lookup gives null and the click changes
     * nothing.
     */
    private CheckBox setting(String text, Function<FeatureToRunSettings, Boolean> getter,
                             BiConsumer<FeatureToRunSettings, Boolean> setter, ListView<Feature> chosen) {
        CheckBox box = NodeFXContentFactory.newCheckBox();
        box.setText(text);
        box.setUserData(getter);
        box.setOnAction(e -> {
            FeatureToRunSettings s = selected.get(chosen.getSelectionModel().getSelectedItem());
            if (s != null)
                setter.accept(s, box.isSelected());
        });
        settingBoxes.add(box);
        return box;
    }

    /**
     * Syncs every box with the settings of the given feature. For null, or a feature missing from
     * the map, all boxes are cleared and disabled; otherwise each is enabled and checked from its
     * stored getter. The unchecked cast holds because setting stores only such getters as user
     * data.
     */
    @SuppressWarnings("unchecked")
    private void refreshSettings(Feature feature) {
        FeatureToRunSettings s = feature == null ? null : selected.get(feature);
        for (CheckBox box : settingBoxes) {
            box.setDisable(s == null);
            // Setting the selection from code does not fire the box's action handler, so
            // refreshing never writes back into the settings.
            box.setSelected(s != null && ((Function<FeatureToRunSettings, Boolean>) box.getUserData()).apply(s));
        }
    }

    /**
     * Copies all eight flags into a fresh object, so edits in this panel never touch the stored
     * settings; a null argument gives a default object.
     */
    private static FeatureToRunSettings copy(FeatureToRunSettings s) {
        FeatureToRunSettings c = new FeatureToRunSettings();
        if (s == null)
            return c;
        c.setUseParentTargets(s.isUseParentTargets());
        c.setUseParentPoolSettings(s.isUseParentPoolSettings());
        c.setUseParentCost(s.isUseParentCost());
        c.setUseParentDuration(s.isUseParentDuration());
        c.setUseParentLevel(s.isUseParentLevel());
        c.setUseParentClassLevel(s.isUseParentClassLevel());
        c.setUseParentSavingThrow(s.isUseParentSavingThrow());
        c.setDebitParentPool(s.isDebitParentPool());
        return c;
    }

    /**
     * Shows a feature as its name followed by its type in parentheses.
     */
    private static class FeatureCell extends ListCell<Feature> {
        @Override
        protected void updateItem(Feature item, boolean empty) {
            super.updateItem(item, empty);
            // Empty or null cells get no text, which also clears a reused cell that showed another
            // feature.
            setText(empty || item == null ? null : item.getFeatureName() + " (" + item.getFeatureType() + ")");
        }
    }
}
