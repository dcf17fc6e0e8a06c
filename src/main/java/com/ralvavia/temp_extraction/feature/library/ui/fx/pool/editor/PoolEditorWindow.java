package com.ralvavia.temp_extraction.feature.library.ui.fx.pool.editor;

import com.ralvavia.temp_extraction.feature.library.ui.TableUpdateRequiredListener;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;
import com.evrenix.jfx.thread.BlockerRegion;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.common.AbstractApp;

import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.stage.Stage;

/**
 * Edits one pool: its usage type, charges, cast-as settings and the features it offers. OK saves
 * into the pool and tells the listeners; Cancel leaves the pool as it was only for what was not
 * saved, as the panel edits the given pool itself.
 */
public class PoolEditorWindow extends AbstractLibEditorWindow {

    private final PoolEditorParentPanel panel;

    public PoolEditorWindow(List<TableUpdateRequiredListener> listeners, Pool pool, List<FeatureBehavior> availableBehaviors,
                            AbstractApp app, boolean inLibrary) {
        this.listeners = listeners;
        this.panel = new PoolEditorParentPanel(availableBehaviors, pool, app, inLibrary);
    }

    @Override
    public Stage build() {
        stage = new Stage();
        panel.setOwner(stage);

        cancel = JFXLAF.Bttn.icon("common");
        cancel.setText("Cancel");
        cancel.setOnAction(event -> stage.close());
        ok = JFXLAF.Bttn.icon("ok");
        ok.setOnAction(event -> {
            panel.savePoolLogic();
            for (TableUpdateRequiredListener listener : listeners) {
                listener.update(panel.getPool());
            }
            stage.close();
        });
        FlowPane buttons = JFXLAF.Pn.buttonStrip(cancel, ok);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        BorderPane root = JFXLAF.Pn.borderPane();
        root.setCenter(panel.build());
        root.setBottom(buttons);
        _blocker = new BlockerRegion(root);

        Scene scene = new Scene(_blocker, getWidth(), getHeight());
        JFXLAF.loadCSS(scene);
        stage.setTitle(title + panel.getPool().getName());
        stage.setScene(scene);
        stage.show();
        return stage;
    }
}
