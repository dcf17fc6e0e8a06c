/*
 * Base for JavaFX editor panels tied to a FeatureBehavior, where each subclass builds the panel's
 * Node and moves settings between that behavior and its controls.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.effect.editor;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.calsatro.d20.common.AbstractApp;

import javafx.scene.Node;

public abstract class AbstractFeatureEditorPanel {

    /**
     * Application handle set by the constructor for subclasses to use.
     */
    protected AbstractApp app;


    protected AbstractFeatureEditorPanel(final AbstractApp app, final FeatureBehavior behavior) {
        this.app = app;
    }

    public abstract void saveSettings(FeatureBehavior behavior);

    public abstract void loadSettings(FeatureBehavior behavior);

    public abstract Node buildContent(FeatureBehavior behavior);



}
