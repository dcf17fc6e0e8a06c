/*
 * Opens the map marker editor in its own always-on-top JavaFX window, with a border pane wrapping
 * the editor node in a 300 by 600 scene that the stage is then sized to. All setup runs inside the
 * runnable passed to JFXThread.runSafe, so the stage and editorPane fields are only assigned once
 * that runnable executes.
 */
package com.calsatro.d20.common.console;

import com.evrenix.jfx.thread.JFXThread;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.common.map.MapMarker;

import java.awt.geom.Point2D;

import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

public class MapMarkerEditorWindow {

    MapMarkerEditorModal editorPane;
    Stage stage;
    String title = "Edit Marker"; // set a default title

    //<editor-fold desc="Constructors">

    public MapMarkerEditorWindow(Console_MapMarker_Abstract<?> parent, MapMarker marker, String fixedType, Point2D.Float at) {
        JFXThread.runSafe(() -> {

            stage = new Stage();
            stage.setAlwaysOnTop(true); // float above main stage
            editorPane = new MapMarkerEditorModal(parent, marker, fixedType, at);

            Group root = new Group();
            root.getChildren().add(editorPane.buildNode());

            BorderPane pane = JFXLAF.Pn.borderPane();
            pane.setCenter(root);

            Scene scene = new Scene(pane, 300, 600);
            JFXLAF.loadCSS(scene);

            // title still holds its "Edit Marker" default here, because field initializers run
            // before the constructor body.
            stage.setTitle(title);
            stage.setScene(scene);
            stage.sizeToScene();
            stage.show();
        });
    }

//</editor-fold>

}
