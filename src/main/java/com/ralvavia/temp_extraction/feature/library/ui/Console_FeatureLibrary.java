/*
 * Hosts the feature-behavior library as a JavaFX scene inside a Swing console panel. The
 * constructor takes the library service from the DM. buildContent_Initial then builds the scene,
 * placing the table wrapper's node in the centre of a styled BorderPane. The table wrapper gets
 * this console as its scene parent, so it can swap the scene root through setTempParent and bring
 * the stashed root back through restoreParent.
 */
package com.ralvavia.temp_extraction.feature.library.ui;

import com.ralvavia.temp_extraction.feature.library.ui.fx.FeatureBehaviorTableWrap;
import com.ralvavia.temp_extraction.feature.library.ui.fx.FxReplaceableSceneParent;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.service.library.FeatureBehaviorLibraryService_DM;
import com.evrenix.jfx.JFXCommon;
import com.evrenix.jfx.thread.JFXThread;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.LAF;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.Console_Abstract_Game;

import java.util.List;

import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;

import javax.swing.Icon;
import javax.swing.JComponent;

public class Console_FeatureLibrary extends Console_Abstract_Game implements FxReplaceableSceneParent {

    /**
     * Replaced by a fresh panel each time buildContent_Initial runs.
     */
    private JFXPanel fxPanel = new JFXPanel();
    private Scene scene;
    private Parent stash;

    private DM dm;

    private FeatureBehaviorTableWrap table;

    private FeatureBehaviorLibraryService_DM service;

    public Console_FeatureLibrary(DM dm) {

        this.dm = dm;
        this.service = dm.accessFeatureBehaviorLibrary();

    }

    @Override
    public void reap() {}

    @Override
    public String getName() {
        return "Feature Library";
    }

    @Override
    public Icon defineStartMenuIcon() {
        return LAF.StartMenu.LIBRARY_ICON;
    }

    protected JComponent buildContent_Initial() {

        fxPanel = new JFXPanel();
        // The scene is built on the JavaFX thread while the panel is returned at once, so the
        // scene may be attached only after this method returns.
        JFXThread.runSafe(()->{
            refresh();

            scene = createMainScene(
                    buildTable(service.getFeatureBehavoiorList()).peekNode());

            JFXCommon.loadCSS(scene, JFXLAF.peekCSS());

            fxPanel.setScene(scene);
        });

        return fxPanel;
    }

    private Scene createMainScene(Node node){
        BorderPane border = JFXLAF.Pn.borderPane();
        Scene scene = new Scene(border);
        JFXLAF.loadCSS(scene);

        border.setCenter(node);
        return scene;
    }

    private FeatureBehaviorTableWrap buildTable(List<FeatureBehavior> behaviorList){
        table = new FeatureBehaviorTableWrap(dm, behaviorList, this);
        return table;
    }

    @Override
    public void setTempParent(Parent parent) {
        // Relies on scene having been set by the task in buildContent_Initial. Only one root is
        // stashed, so a second call before restoreParent overwrites the stash with the temporary
        // root.
        stash = scene.getRoot();
        scene.setRoot(parent);
    }

    @Override
    public void restoreParent() {
        // The table's refresh task is started before the original root is shown again.
        table.runRefreshTask();
        scene.setRoot(stash);

    }
}
