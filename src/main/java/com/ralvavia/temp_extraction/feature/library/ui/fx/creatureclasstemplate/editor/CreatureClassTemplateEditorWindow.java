/*
 * Opens a stage for editing one creature or class template in a CreatureClassTemplateEditorPanel,
 * with Cancel and OK buttons below it. The constructor only stores the listeners and builds the
 * panel, while build creates the stage, scene and buttons and shows the window. OK has the panel
 * save, passes the panel's template to each listener in order, then closes; Cancel only closes.
 * However the stage is hidden, the panel's editor is closed.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.creatureclasstemplate.editor;

import com.ralvavia.temp_extraction.feature.library.ui.TableUpdateRequiredListener;
import com.ralvavia.temp_extraction.feature.library.ui.fx.pool.editor.AbstractLibEditorWindow;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.evrenix.jfx.thread.BlockerRegion;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;

import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.stage.Stage;

/**
 * Edits one creature or class template. OK parses the edited source into the template and tells
 * the listeners, which store it.
 */
public class CreatureClassTemplateEditorWindow extends AbstractLibEditorWindow {

    private final CreatureClassTemplateEditorPanel panel;

    public CreatureClassTemplateEditorWindow(List<TableUpdateRequiredListener> listeners, CreatureClassTemplate template,
                                             List<FeatureBehavior> behaviors, List<FeatureTrigger> triggers,
                                             AbstractApp app, boolean inLibrary) {
        this.listeners = listeners;
        this.panel = new CreatureClassTemplateEditorPanel(behaviors, triggers, template, app, inLibrary);
    }

    @Override
    public Stage build() {
        stage = new Stage();
        // The panel gets its owner stage before panel.build runs below.
        panel.setOwner(stage);

        cancel = JFXLAF.Bttn.icon("common");
        cancel.setText("Cancel");
        cancel.setOnAction(event -> stage.close());
        ok = JFXLAF.Bttn.icon("ok");
        ok.setOnAction(event -> {
            // Saving comes first so that each listener receives the template with the edits
            // already in it.
            panel.saveData();
            for (TableUpdateRequiredListener listener : listeners) {
                listener.update(panel.getCreatureClassTemplate());
            }
            stage.close();
        });
        FlowPane buttons = JFXLAF.Pn.buttonStrip(cancel, ok);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        BorderPane root = JFXLAF.Pn.borderPane();
        root.setCenter(panel.build());
        root.setBottom(buttons);
        // The scene root is this blocker region around the content, not the border pane itself.
        _blocker = new BlockerRegion(root);

        Scene scene = new Scene(_blocker, getWidth(), getHeight());
        JFXLAF.loadCSS(scene);
        // The title takes the template name at build time and is not updated if the edit renames
        // the template.
        stage.setTitle(title + panel.getCreatureClassTemplate().getName());
        stage.setScene(scene);
        stage.setOnHidden(event -> panel.closeEditor());
        stage.show();
        return stage;
    }
}
