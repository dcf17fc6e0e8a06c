/*
 * Shows a two-column table of feature names and costs for the given pairs. The Cost column's
 * commit handler parses the text and writes it straight into the pair's second value. OK only
 * closes the window, because every accepted edit has already been stored.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.pool.editor.components;

import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.ralvavia.temp_extraction.plugin.feature.util.SerializablePair;
import com.calsatro.d20.JFXLAF;

import java.util.List;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.converter.DefaultStringConverter;

/**
 * Edits how many charges each feature of a pool costs. The cost pairs are changed in place as
 * soon as a cost is committed; a text that is not a whole number of at least 0 is refused.
 */
public class FeatureCustomCostEditorWindow {

    private final List<SerializablePair<Feature, Integer>> costs;
    private final Window owner;

    public FeatureCustomCostEditorWindow(List<SerializablePair<Feature, Integer>> costs, Window owner) {
        this.costs = costs;
        this.owner = owner;
    }

    public Stage build() {
        // observableArrayList(Collection) copies the pairs into a new list. Rows are never added
        // or removed here, but the pair objects are shared, so cost edits reach the caller's list.
        TableView<SerializablePair<Feature, Integer>> table = new TableView<>(FXCollections.observableArrayList(costs));
        table.setEditable(true);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        TableColumn<SerializablePair<Feature, Integer>, String> name = new TableColumn<>("Feature");
        // The name comes from the pair's first element, and this column cannot be edited.
        name.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue().getFst().getFeatureName()));
        name.setEditable(false);

        TableColumn<SerializablePair<Feature, Integer>, String> cost = new TableColumn<>("Cost");
        // The cost is shown as text, so a null cost appears as "null".
        cost.setCellValueFactory(cell -> new ReadOnlyStringWrapper(String.valueOf(cell.getValue().getSnd())));
        // The cell edits plain text. Turning it into a number happens only in the commit handler
        // below.
        cost.setCellFactory(column -> new TextFieldTableCell<>(new DefaultStringConverter()));
        cost.setOnEditCommit(event -> {
            SerializablePair<Feature, Integer> pair = event.getRowValue();
            try {
                // Trimming lets " 3 " become 3. "3.5" or an empty text throws and is ignored, and
                // "-2" parses but fails the check below.
                int value = Integer.parseInt(event.getNewValue().trim());
                if (value >= 0) {
                    pair.snd = value;
                }
            } catch (NumberFormatException e) {
                // keep the old cost
            }
            // Rebuilds the cells from the pairs, so a refused entry shows the old cost again and
            // an accepted one shows the parsed number.
            table.refresh();
        });
        table.getColumns().add(name);
        table.getColumns().add(cost);

        Stage stage = new Stage();
        // Without an owner, the window is neither owned nor modal.
        if (owner != null) {
            stage.initOwner(owner);
            stage.initModality(Modality.WINDOW_MODAL);
        }
        Button ok = JFXLAF.Bttn.icon("ok");
        ok.setOnAction(event -> stage.close());
        FlowPane buttons = JFXLAF.Pn.buttonStrip(ok);

        BorderPane root = JFXLAF.Pn.borderPane();
        root.setCenter(table);
        root.setBottom(buttons);
        // The window size is 360 by 420.
        Scene scene = new Scene(root, 360, 420);
        JFXLAF.loadCSS(scene);
        stage.setTitle("Feature costs");
        stage.setScene(scene);
        stage.show();
        return stage;
    }
}
