/*
 * Builds the import checklist of legacy features. build marks each legacy feature as known when
 * any library entry has the same name, ignoring case; known rows start unchecked with the "known"
 * row colour and all others start checked. Check all and Uncheck all act on the whole table.
 * getSelected maps the checked rows back to their features and returns an empty list if build has
 * not run.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.trigger.merge;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.calsatro.d20.JFXLAF;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

/**
 * One tab of the legacy content import: the spells found in the legacy files, each with
 * a checkbox. Entries the library lacks start checked; entries whose name the library already has
 * are highlighted and start unchecked.
 */
public class FeatureMergePanel {

    private final String location;
    private FeatureMergeCheckTable table;

    public FeatureMergePanel(String location) {
        this.location = location;
    }

    public Node build(List<FeatureBehavior> legacy, List<FeatureBehavior> library) {
        List<FeatureMergeCheckTable.MergeTableItem> items = new ArrayList<>();
        for (FeatureBehavior feature : legacy) {
            FeatureMergeCheckTable.MergeTableItem item = new FeatureMergeCheckTable.MergeTableItem();
            item.feature = feature;
            // For example, "Fireball" in the library makes "fireball" known. Library entries with
            // a null name never match, and a legacy feature with a null name is never known. Each
            // legacy feature is checked against the whole library list.
            boolean known = library.stream().anyMatch(entry -> entry.getName() != null && entry.getName().equalsIgnoreCase(feature.getName()));
            item.isChecked = !known;
            // "known" is handed to the table as the row colour key; rows not found in the library
            // get null.
            item.rowColor = known ? "known" : null;
            items.add(item);
        }
        table = new FeatureMergeCheckTable(items);

        Button all = JFXLAF.Bttn.normal();
        all.setText("Check all");
        all.setOnAction(event -> table.checkAll(true));
        Button none = JFXLAF.Bttn.normal();
        none.setText("Uncheck all");
        none.setOnAction(event -> table.checkAll(false));

        BorderPane pane = JFXLAF.Pn.borderPane();
        // The location is used only as the text of this label.
        pane.setTop(new VBox(new Label("From " + location), new FlowPane(all, none)));
        pane.setCenter(table.peekNode());
        return pane;
    }

    public List<FeatureBehavior> getSelected() {
        List<FeatureBehavior> selected = new ArrayList<>();
        // Before build there is no table, so the result is an empty list rather than an error.
        if (table != null) {
            for (FeatureMergeCheckTable.MergeTableItem item : table.getSelected()) {
                selected.add(item.feature);
            }
        }
        return selected;
    }
}
