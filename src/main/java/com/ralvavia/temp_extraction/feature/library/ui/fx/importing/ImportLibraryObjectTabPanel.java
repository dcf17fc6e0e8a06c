/*
 * Builds the import tab for entries of one kind. Each entry becomes a table row holding the number
 * of matching entries the library already has, under a combo box for the import method and buttons
 * that check or uncheck every row. Until build runs, getSelected returns an empty list and
 * getSelectedImportMehtod returns the add-as-new name.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.importing;

import com.ralvavia.temp_extraction.feature.library.ui.fx.importing.common.CommonImportTabPanel;
import com.ralvavia.temp_extraction.plugin.feature.model.LibraryObject;
import com.ralvavia.temp_extraction.plugin.feature.service.library.CommonRulesLibrary;
import com.calsatro.d20.JFXLAF;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;

/**
 * Import tab of one kind of library entry: the entries with how many the library already has of
 * each, and how to handle those (add, merge, skip).
 */
public class ImportLibraryObjectTabPanel implements CommonImportTabPanel<LibraryObject> {

    /**
     * Used only in the heading label above the table.
     */
    private final String type;
    private final CommonRulesLibrary library;
    private final List<LibraryObject> importing;
    private ImportLibraryObjectTable table;
    private ComboBox<String> importMethod;

    public ImportLibraryObjectTabPanel(String type, CommonRulesLibrary library, List<LibraryObject> importing) {
        this.type = type;
        this.library = library;
        this.importing = importing;
    }

    public CommonRulesLibrary getLibrary() {
        return library;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Node build() {
        List<ImportLibraryObjectTable.ImportTableItem> items = new ArrayList<>();
        for (LibraryObject object : importing) {
            // A null library counts as zero matches, so each row then shows no existing copies.
            int same = library == null ? 0 : library.findSame(object).size();
            items.add(new ImportLibraryObjectTable.ImportTableItem(object, same));
        }
        table = new ImportLibraryObjectTable(items);

        importMethod = JFXLAF.Combo.defaultStyle();
        importMethod.getItems().addAll(ImportTypes.listValues());
        // Add-as-new is preselected because it keeps existing entries and only disables the
        // imported one when an enabled match exists.
        importMethod.getSelectionModel().select(ImportTypes.ADD_AS_NEW.getName());

        Button all = JFXLAF.Bttn.normal();
        all.setText("Check all");
        all.setOnAction(event -> table.checkAll(true));
        Button none = JFXLAF.Bttn.normal();
        none.setText("Uncheck all");
        none.setOnAction(event -> table.checkAll(false));

        BorderPane pane = JFXLAF.Pn.borderPane();
        pane.setTop(new FlowPane(new Label(type + " entries found in the library:"), importMethod, all, none));
        pane.setCenter(table.peekNode());
        return pane;
    }

    @Override
    public List<LibraryObject> getSelected() {
        List<LibraryObject> selected = new ArrayList<>();
        if (table != null) {
            // Only the rows the table reports as selected are returned, each turned back into its
            // entry.
            for (ImportLibraryObjectTable.ImportTableItem item : table.getSelected()) {
                selected.add(item.object);
            }
        }
        return selected;
    }

    public String getSelectedImportMehtod() {
        // Before build the combo box does not exist, so the add-as-new name is returned; callers
        // turn the name back into a type with getEnum.
        return importMethod == null ? ImportTypes.ADD_AS_NEW.getName() : importMethod.getSelectionModel().getSelectedItem();
    }
}
