/*
 * Opens the inherited script editor in its own stage, with Validate, Cancel and OK buttons below
 * it. build creates the stage and passes it to setOwner before calling super.build, so the panel
 * has its owner before its content is made. OK closes the window only when saveLogic(true)
 * succeeds, and only then are the listeners called. Hiding the window deactivates the browser.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.list.editor;

import com.ralvavia.temp_extraction.feature.library.ui.TableUpdateRequiredListener;
import com.ralvavia.temp_extraction.feature.library.ui.fx.script.editor.ScriptEditorPanel;
import com.ralvavia.temp_extraction.plugin.feature.model.script.Script;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.common.AbstractApp;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.stage.Stage;

/**
 * The script editor in a window of its own, for the list view of the script library. OK saves
 * the script and tells the listeners.
 */
public class ListEditorWindow extends ScriptEditorPanel {

    /**
     * Each listener gets getScript() after a successful save, in the order the listeners were
     * added.
     */
    private final List<TableUpdateRequiredListener> listeners = new ArrayList<>();
    /**
     * Null until build runs.
     */
    private Stage stage;

    public ListEditorWindow(Script script, AbstractApp app, boolean inLibrary) {
        super(script, app, inLibrary);
    }

    public void addListener(TableUpdateRequiredListener listener) {
        listeners.add(listener);
    }

    public Stage getStage() {
        return stage;
    }

    /**
     * Shows the editor window and returns its content.
     */
    @Override
    public Parent build() {
        stage = new Stage();
        setOwner(stage);
        Parent content = super.build();

        Button validate = JFXLAF.Bttn.normal();
        validate.setText("Validate");
        validate.setOnAction(event -> validateLogic());
        Button cancel = JFXLAF.Bttn.icon("common");
        cancel.setText("Cancel");
        cancel.setOnAction(event -> stage.close());
        Button ok = JFXLAF.Bttn.icon("ok");
        ok.setOnAction(event -> {
            // When saveLogic returns false, no listener is called and the window stays open.
            if (saveLogic(true)) {
                for (TableUpdateRequiredListener listener : listeners) {
                    listener.update(getScript());
                }
                stage.close();
            }
        });
        FlowPane buttons = JFXLAF.Pn.buttonStrip(validate, cancel, ok);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        BorderPane root = JFXLAF.Pn.borderPane();
        root.setCenter(content);
        root.setBottom(buttons);
        Scene scene = new Scene(root, 800, 600);
        JFXLAF.loadCSS(scene);
        stage.setTitle("Edit: " + getScript().getName());
        stage.setScene(scene);
        // Runs for Cancel, for OK after a save and for the window's close box alike, so
        // deactivateBrowser is called however the window closes.
        stage.setOnHidden(event -> deactivateBrowser());
        stage.show();
        return content;
    }
}
