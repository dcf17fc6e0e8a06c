/*
 * Shows the candidate feature triggers in a single-selection table with name, source and product
 * columns, and keeps the user's choice in a list of at most one trigger. The constructor already
 * puts the first candidate in that list, so getSelected returns it even if the dialog is closed by
 * the frame without a pick. The list is empty only when there are no candidates. showdAndWait
 * blocks, so callers read getSelected after it returns. With an owner, the dialog is modal to that
 * window.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.sync;

import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.calsatro.d20.JFXLAF;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Several library entries match one item or trait of a creature: the user picks the one to take
 * over. Without a pick the first candidate stays chosen.
 */
public class PlayerSyncTriggerConflict {

    private final List<FeatureTrigger> candidates;
    private final Window owner;
    /**
     * This holds zero or one trigger, because OK clears the list before adding; it is empty only
     * for an empty candidate list.
     */
    private final List<FeatureTrigger> selected = new ArrayList<>();

    public PlayerSyncTriggerConflict(List<FeatureTrigger> candidates, Window owner) {
        this.candidates = candidates;
        this.owner = owner;
        // The preselection covers closing the window through its frame, which never runs the OK
        // handler.
        if (!candidates.isEmpty()) {
            selected.add(candidates.get(0));
        }
    }

    /**
     * Shows the choice and blocks until the window closes.
     */
    public void showdAndWait() {
        TableView<FeatureTrigger> table = new TableView<>(FXCollections.observableArrayList(candidates));
        table.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        TableColumn<FeatureTrigger, String> name = new TableColumn<>("Name");
        // Each wrapper holds the value read when the cell is created, so the cells do not follow
        // later changes to the trigger.
        name.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue().getName()));
        TableColumn<FeatureTrigger, String> source = new TableColumn<>("Source");
        source.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue().getSource()));
        TableColumn<FeatureTrigger, String> product = new TableColumn<>("Product");
        product.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue().getProduct()));
        table.getColumns().add(name);
        table.getColumns().add(source);
        table.getColumns().add(product);
        // This matches the constructor's default, so the highlighted row and the stored choice
        // agree before the user clicks anything.
        table.getSelectionModel().selectFirst();

        Stage stage = new Stage();
        // Without an owner the stage is a plain window that is not modal; showAndWait still blocks
        // the caller.
        if (owner != null) {
            stage.initOwner(owner);
            stage.initModality(Modality.WINDOW_MODAL);
        }
        Button ok = JFXLAF.Bttn.icon("ok");
        ok.setOnAction(event -> {
            FeatureTrigger chosen = table.getSelectionModel().getSelectedItem();
            // If no row is selected, OK keeps the previous choice instead of emptying the list.
            if (chosen != null) {
                selected.clear();
                selected.add(chosen);
            }
            stage.close();
        });
        FlowPane buttons = JFXLAF.Pn.buttonStrip(ok);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        BorderPane root = JFXLAF.Pn.borderPane();
        root.setTop(new Label("Several library entries match. Choose the one to use:"));
        root.setCenter(table);
        root.setBottom(buttons);
        Scene scene = new Scene(root, 420, 320);
        JFXLAF.loadCSS(scene);
        stage.setTitle("Choose library entry");
        stage.setScene(scene);
        stage.showAndWait();
    }

    /**
     * Returns the list this object fills; it holds the final choice only once showdAndWait has
     * returned.
     */
    public List<FeatureTrigger> getSelected() {
        return selected;
    }
}
