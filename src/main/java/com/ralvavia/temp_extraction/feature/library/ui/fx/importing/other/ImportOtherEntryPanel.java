/*
 * Builds the import tab for content files that are not library entries and reports which file keys
 * are checked. build wraps each key in an ImportableContent, marks it selected, and passes the
 * list to an ImportOtherObjectTable, with check-all and uncheck-all buttons above it. getSelected
 * reads the checked keys back from that table.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.importing.other;

import com.ralvavia.temp_extraction.feature.library.ui.fx.importing.common.CommonImportTabPanel;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.dm.dlc.ImportableContent;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;

/**
 * Import tab of content files that are not library entries (images, maps, creatures, rule
 * files ...). Every file starts checked; the selection is the chosen file keys.
 */
public class ImportOtherEntryPanel implements CommonImportTabPanel<String> {

    private final List<String> fileKeys;
    /**
     * Null until build runs. Before then, getSelected returns a new empty list instead of touching
     * the table.
     */
    private ImportOtherObjectTable table;

    public ImportOtherEntryPanel(List<String> fileKeys) {
        this.fileKeys = fileKeys;
    }

    @Override
    public Node build() {
        List<ImportableContent> items = new ArrayList<>();
        for (String key : fileKeys) {
            ImportableContent content = new ImportableContent(key);
            content.setSelected(true);
            items.add(content);
        }
        // Each build call replaces the table, and the buttons and getSelected then use this newest
        // one.
        table = new ImportOtherObjectTable(items);

        Button all = JFXLAF.Bttn.normal();
        all.setText("Check all");
        all.setOnAction(event -> table.checkAll(true));
        Button none = JFXLAF.Bttn.normal();
        none.setText("Uncheck all");
        none.setOnAction(event -> table.checkAll(false));

        BorderPane pane = JFXLAF.Pn.borderPane();
        pane.setTop(new FlowPane(all, none));
        pane.setCenter(table.peekNode());
        return pane;
    }

    @Override
    public List<String> getSelected() {
        return table == null ? new ArrayList<>() : table.getSelected();
    }
}
