package com.ralvavia.temp_extraction.feature.library.ui.fx.creatureclasstemplate.merge;

import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

/**
 * Tab of the legacy content import for the creature and class templates installed from the
 * legacy class files. Only templates the library lacks (by name, ignoring case) are offered, all
 * checked; with none left there is no tab.
 */
public class CreatureClassTemplateMergePanel {

    private final String location;
    private CreatureClassTemplateMergeCheckTable table;

    public CreatureClassTemplateMergePanel(String location) {
        this.location = location;
    }

    /**
     * Null when every legacy template is already in the library.
     */
    public Node build(List<CreatureClassTemplate> legacy, List<CreatureClassTemplate> library) {
        List<CreatureClassTemplateMergeCheckTable.MergeTableItem> items = new ArrayList<>();
        for (CreatureClassTemplate template : legacy) {
            boolean known = library.stream().anyMatch(entry -> entry.getName().equalsIgnoreCase(template.getName()));
            if (known) {
                continue;
            }
            CreatureClassTemplateMergeCheckTable.MergeTableItem item = new CreatureClassTemplateMergeCheckTable.MergeTableItem();
            item.template = template;
            item.isChecked = true;
            items.add(item);
        }
        if (items.isEmpty()) {
            return null;
        }
        table = new CreatureClassTemplateMergeCheckTable(items);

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

    public List<CreatureClassTemplate> getSelected() {
        List<CreatureClassTemplate> selected = new ArrayList<>();
        if (table != null) {
            for (CreatureClassTemplateMergeCheckTable.MergeTableItem item : table.getSelected()) {
                selected.add(item.template);
            }
        }
        return selected;
    }
}
