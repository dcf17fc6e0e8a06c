/*
 * Builds the import checklist of legacy traits or items. For each legacy trigger, build looks for
 * a library entry with the same name, ignoring case. A match starts unchecked and gets the "known"
 * row colour; every other trigger starts checked. The two buttons set or clear every row.
 * getSelected turns the checked rows back into their triggers and returns an empty list until
 * build has been called.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.trigger.merge;

import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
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
 * One tab of the legacy content import: the traits or items found in the legacy files, each with
 * a checkbox. Entries the library lacks start checked; entries whose name the library already has
 * are highlighted and start unchecked.
 */
public class FeatureTriggerMergePanel {

    private final String location;
    private TriggerMergeCheckTable table;

    public FeatureTriggerMergePanel(String location) {
        this.location = location;
    }

    public Node build(List<FeatureTrigger> legacy, List<FeatureTrigger> library) {
        List<TriggerMergeCheckTable.MergeTableItem> items = new ArrayList<>();
        for (FeatureTrigger trigger : legacy) {
            TriggerMergeCheckTable.MergeTableItem item = new TriggerMergeCheckTable.MergeTableItem();
            item.trigger = trigger;
            // For example, a library "Darkvision" makes a legacy "DARKVISION" known. Library
            // entries without a name never match, and a legacy trigger with a null name always
            // counts as new.
            boolean known = library.stream().anyMatch(entry -> entry.getName() != null && entry.getName().equalsIgnoreCase(trigger.getName()));
            item.isChecked = !known;
            // Rows not found in the library get no colour key.
            item.rowColor = known ? "known" : null;
            items.add(item);
        }
        table = new TriggerMergeCheckTable(items);

        Button all = JFXLAF.Bttn.normal();
        all.setText("Check all");
        all.setOnAction(event -> table.checkAll(true));
        Button none = JFXLAF.Bttn.normal();
        none.setText("Uncheck all");
        none.setOnAction(event -> table.checkAll(false));

        BorderPane pane = JFXLAF.Pn.borderPane();
        pane.setTop(new VBox(new Label("From " + location), new FlowPane(all, none)));
        pane.setCenter(table.peekNode());
        return pane;
    }

    public List<FeatureTrigger> getSelected() {
        List<FeatureTrigger> selected = new ArrayList<>();
        // Without a table, because build has not run, this yields an empty list.
        if (table != null) {
            for (TriggerMergeCheckTable.MergeTableItem item : table.getSelected()) {
                selected.add(item.trigger);
            }
        }
        return selected;
    }
}
