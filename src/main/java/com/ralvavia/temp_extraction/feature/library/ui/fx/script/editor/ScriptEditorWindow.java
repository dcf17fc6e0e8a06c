/*
 * Builds the editor stage around a ScriptEditorPanel. Validate asks the panel to check the code
 * and Cancel closes the stage. OK closes it only when panel.saveLogic(true) returns true, and
 * first passes the panel's script to every registered listener. The panel gets the stage as its
 * owner before its node is built, and the layout is wrapped in a BlockerRegion. Hiding the stage,
 * by a button or by the window frame, deactivates the panel's browser.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.script.editor;

import com.ralvavia.temp_extraction.feature.library.ui.TableUpdateRequiredListener;
import com.ralvavia.temp_extraction.feature.library.ui.fx.pool.editor.AbstractLibEditorWindow;
import com.ralvavia.temp_extraction.plugin.feature.model.script.Script;
import com.evrenix.jfx.thread.BlockerRegion;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.common.AbstractApp;

import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.stage.Stage;

/**
 * Edits one library script: name, source, product, description and code. Validate checks the
 * code and marks the errors; OK saves a valid script (or an invalid one the user insists on) and
 * tells the listeners.
 */
public class ScriptEditorWindow extends AbstractLibEditorWindow {

    private final ScriptEditorPanel panel;

    public ScriptEditorWindow(Script script, AbstractApp app, boolean inLibrary) {
        this.panel = new ScriptEditorPanel(script, app, inLibrary);
    }

    @Override
    public Stage build() {
        stage = new Stage();
        // This runs before panel.build() further down, so the panel already has its stage while it
        // builds its node.
        panel.setOwner(stage);

        Button validate = JFXLAF.Bttn.normal();
        validate.setText("Validate");
        validate.setOnAction(event -> panel.validateLogic());
        cancel = JFXLAF.Bttn.icon("common");
        cancel.setText("Cancel");
        cancel.setOnAction(event -> stage.close());
        ok = JFXLAF.Bttn.icon("ok");
        ok.setOnAction(event -> {
            // A false result keeps the window open and notifies no listener; listeners receive the
            // script only after a save that succeeded.
            if (panel.saveLogic(true)) {
                for (TableUpdateRequiredListener listener : listeners) {
                    listener.update(panel.getScript());
                }
                stage.close();
            }
        });
        FlowPane buttons = JFXLAF.Pn.buttonStrip(validate, cancel, ok);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        BorderPane root = JFXLAF.Pn.borderPane();
        root.setCenter(panel.build());
        root.setBottom(buttons);
        // The scene below is built on the blocker, not on root, so the whole layout sits inside
        // the BlockerRegion.
        _blocker = new BlockerRegion(root);

        Scene scene = new Scene(_blocker, getWidth(), getHeight());
        JFXLAF.loadCSS(scene);
        // The title is the inherited title prefix followed by the script name as it is when the
        // window is built.
        stage.setTitle(title + panel.getScript().getName());
        stage.setScene(scene);
        // The hidden event fires for Cancel, for OK and for closing the frame alike, so the
        // browser is deactivated whichever way the window closes.
        stage.setOnHidden(event -> panel.deactivateBrowser());
        stage.show();
        return stage;
    }
}
