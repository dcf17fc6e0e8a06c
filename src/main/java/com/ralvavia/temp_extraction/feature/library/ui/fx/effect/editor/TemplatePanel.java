/*
 * Edits whether a feature usage uses a map template, pairing a checkbox with a
 * TemplateSettingsHBox that holds the template settings. The settings box is created in the
 * constructor from the usage's current template, so it exists before buildContent runs. The
 * checkbox exists only after buildContent, which loadSettings depends on. Toggling the checkbox
 * calls setActive on the settings box.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.effect.editor;

import com.ralvavia.temp_extraction.feature.library.ui.fx.TemplateSettingsHBox;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.common.AbstractApp;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class TemplatePanel extends AbstractFeatureEditorPanel {
    private CheckBox useTemplateCheck;
    private TemplateSettingsHBox templateSettingsHBox;

    public TemplatePanel(AbstractApp app, FeatureBehavior behavior) {
        super(app, behavior);
        this.templateSettingsHBox = new TemplateSettingsHBox(app, behavior.getFeatureUsage().getMapTemplate());
    }

    @Override
    public void saveSettings(FeatureBehavior behavior) {
        // Writes back only the map template that the settings box builds.
        behavior.getFeatureUsage().setMapTemplate(templateSettingsHBox.saveTemplateSettings());
    }

    @Override
    public void loadSettings(FeatureBehavior behavior) {
        templateSettingsHBox.setTemplate(behavior.getFeatureUsage().getMapTemplate());
        useTemplateCheck.setSelected(behavior.getFeatureUsage().isTemplate());
    }

    @Override
    public Node buildContent(FeatureBehavior behavior) {
        HBox templateHbox = new HBox();
        templateHbox.setId("feature_lib_edit_template_hbox");

        Label templateLabel = JFXLAF.Lbl.Sty.sectionHeader("Use template");
        templateLabel.setId("feature_lib_edit_template_label");

        useTemplateCheck = JFXLAF.Check.defaultImages();
        useTemplateCheck.setId("feature_lib_edit_template_checkbox");
        useTemplateCheck.setSelected(behavior.getFeatureUsage().isTemplate());
        useTemplateCheck.setOnAction(event -> templateSettingsHBox.setActive(useTemplateCheck.isSelected()));

        templateHbox.getChildren().addAll(templateLabel, useTemplateCheck);

        // Places the label-and-checkbox row and the template type settings side by side in a new
        // HBox.
        return new HBox(templateHbox, templateSettingsHBox.buildTemplateTypeSettings());
    }
}
