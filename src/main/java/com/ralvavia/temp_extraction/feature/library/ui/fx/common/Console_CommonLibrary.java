/*
 * Embeds one library table, built by the subclass, as a JavaFX scene inside a Swing console tab.
 * buildContent_Initial returns the JFXPanel at once and builds the table and scene inside
 * JFXThread.runSafe, so both stay null until that task has run. The reload and blocking calls also
 * go through runSafe and skip a null table. setTempParent and restoreParent swap the scene root to
 * an editor view and back, so they need the scene, and for restoring also the table, to be built
 * first.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.common;

import com.ralvavia.temp_extraction.feature.library.ui.fx.FxReplaceableSceneParent;
import com.evrenix.jfx.JFXCommon;
import com.evrenix.jfx.thread.JFXThread;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.LAF;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.Console_Abstract_Game;

import javafx.embed.swing.JFXPanel;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * A tab of the Rules Library gump: one library table in a JavaFX scene inside the Swing console.
 * Editors can show a view in place of the table and put the table back afterwards.
 */
public abstract class Console_CommonLibrary extends Console_Abstract_Game implements FxReplaceableSceneParent {

    protected final DM dm;
    private JFXPanel fxPanel;
    private Scene scene;
    /**
     * Set by setTempParent to the root it replaced; two calls without a restore in between
     * overwrite it with the first temporary view.
     */
    private Parent stash;
    private CommonLibraryTableWrap<?> table;

    protected Console_CommonLibrary(DM dm) {
        this.dm = dm;
    }

    protected abstract CommonLibraryTableWrap<?> buildTable();

    @Override
    public void reap() {
    }

    @Override
    public Icon defineStartMenuIcon() {
        return LAF.StartMenu.LIBRARY_ICON;
    }

    @Override
    protected JComponent buildContent_Initial() {
        fxPanel = new JFXPanel();
        JFXThread.runSafe(() -> {
            table = buildTable();
            BorderPane border = JFXLAF.Pn.borderPane();
            border.setCenter(table.peekNode());
            scene = new Scene(border);
            JFXCommon.loadCSS(scene, JFXLAF.peekCSS());
            fxPanel.setScene(scene);
        });
        return fxPanel;
    }

    /**
     * Reloads the table from the library; nothing before the tab was first shown.
     */
    public void reloadTable() {
        JFXThread.runSafe(() -> {
            if (table != null) {
                table.runRefreshTask();
            }
        });
    }

    public void addBlocking() {
        JFXThread.runSafe(() -> {
            if (table != null) {
                table.block();
            }
        });
    }

    public void removeBlocking() {
        JFXThread.runSafe(() -> {
            if (table != null) {
                table.unblock();
            }
        });
    }

    @Override
    public void setTempParent(Parent parent) {
        stash = scene.getRoot();
        scene.setRoot(parent);
    }

    @Override
    public void restoreParent() {
        // Refreshing before the root swap lets the table show the library as it is now, including
        // changes made while the editor view was up.
        table.runRefreshTask();
        // With no earlier setTempParent, stash is null and the current root stays in place.
        if (stash != null) {
            scene.setRoot(stash);
        }
    }
}
