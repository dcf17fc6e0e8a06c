/*
 * Lists the given creatures in a SyncCreatureTableWrap with two checkboxes and Cancel and OK
 * buttons. Only OK copies the table's selection and the checkbox states into the fields. Until
 * then getSelected gives an empty set and both flags are false, and Cancel or closing the frame
 * leaves them that way. showdAndWait blocks, so callers read the getters after it returns.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.sync;

import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.common.creature.GenericCreatureModel;

import java.util.HashSet;
import java.util.Set;

import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Asks which creatures take over a changed library entry, and whether the creature library and
 * the map are updated too. Cancel (or closing the window) chooses nothing.
 */
public class SyncCreatureWindowFX {

    private final SyncCreatureTableWrap table;
    private final Window owner;
    /**
     * OK replaces this set with the one the table returns; it starts empty so that a cancelled
     * dialog reports no creatures.
     */
    private Set<GenericCreatureModel> selected = new HashSet<>();
    private boolean updateLib;
    private boolean updateMap;

    public SyncCreatureWindowFX(Set<GenericCreatureModel> creatures, Window owner) {
        this.table = new SyncCreatureTableWrap(creatures);
        this.owner = owner;
    }

    /**
     * Shows the window and blocks until it closes.
     */
    public void showdAndWait() {
        Stage stage = new Stage();
        if (owner != null) {
            stage.initOwner(owner);
            stage.initModality(Modality.WINDOW_MODAL);
        }
        CheckBox lib = new CheckBox("Update creatures in the creature library");
        CheckBox map = new CheckBox("Update creatures on the map");
        // The map option starts on and the library option off, but these values reach the fields
        // only when the user presses OK.
        map.setSelected(true);

        Button cancel = JFXLAF.Bttn.icon("common");
        cancel.setText("Cancel");
        cancel.setOnAction(event -> stage.close());
        Button ok = JFXLAF.Bttn.icon("ok");
        ok.setOnAction(event -> {
            // All three values are captured together in this handler, so any other way of closing
            // leaves all of them at their initial values.
            selected = table.getSelected();
            updateLib = lib.isSelected();
            updateMap = map.isSelected();
            stage.close();
        });
        FlowPane buttons = JFXLAF.Pn.buttonStrip(cancel, ok);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        VBox bottom = new VBox(new HBox(lib), new HBox(map), buttons);
        BorderPane root = JFXLAF.Pn.borderPane();
        root.setTop(new Label("Synchronize these creatures with the library:"));
        root.setCenter(table.peekNode());
        root.setBottom(bottom);

        Scene scene = new Scene(root, 420, 480);
        JFXLAF.loadCSS(scene);
        stage.setTitle("Synchronize creatures");
        stage.setScene(scene);
        stage.showAndWait();
    }

    public Set<GenericCreatureModel> getSelected() {
        return selected;
    }

    public boolean isUpdateLib() {
        return updateLib;
    }

    public boolean isUpdateMap() {
        return updateMap;
    }
}
