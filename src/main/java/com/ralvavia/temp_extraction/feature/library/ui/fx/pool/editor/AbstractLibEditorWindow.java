/*
 * Holds the state shared by library editor windows. Subclasses create the stage and buttons in
 * build, and they may fill _blocker. They also use title as a prefix and the fixed 800 by 600
 * size.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.pool.editor;

import com.ralvavia.temp_extraction.feature.library.ui.TableUpdateRequiredListener;
import com.evrenix.jfx.thread.BlockerRegion;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.stage.Stage;

/**
 * A window editing one rules library entry. Listeners are told about every entry saved through
 * it.
 */
public abstract class AbstractLibEditorWindow {

    protected Stage stage;
    protected Button ok;
    protected Button cancel;
    protected BlockerRegion _blocker;
    protected String title = "Edit: ";
    /**
     * Protected, so a subclass may replace it with a list of its own. getListeners returns this
     * list itself, so callers who add to it change who is told.
     */
    protected List<TableUpdateRequiredListener> listeners = new ArrayList<>();
    private final Double width = 800d;
    private final Double height = 600d;

    /**
     * Builds, shows and returns the editor stage.
     */
    public abstract Stage build();

    public Stage getStage() {
        return stage;
    }

    public List<TableUpdateRequiredListener> getListeners() {
        return listeners;
    }

    public void addListener(TableUpdateRequiredListener listener) {
        listeners.add(listener);
    }

    public Double getWidth() {
        return width;
    }

    public Double getHeight() {
        return height;
    }

}
