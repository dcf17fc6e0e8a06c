/*
 * Edits a feature usage's duration mode and duration count with a number spinner and a combo box
 * of modes, both built in buildContent and kept in fields so that loadSettings and saveSettings
 * can reach them later. Because those fields are only assigned in buildContent, it has to run
 * before either of the other two methods. The instant and infinite modes are fetched from Rules by
 * field name. When the usage is in either of them at build time, the spinner is set to 1 and
 * disabled; changing the combo afterwards only toggles whether the spinner is enabled.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.effect.editor;

import com.ralvavia.temp_extraction.feature.library.ui.fx.elements.JFXSpinnerNumberField;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class DurationPanel extends AbstractFeatureEditorPanel {
    private JFXSpinnerNumberField duration;
    private ComboBox<String> durationType;

    public DurationPanel(AbstractApp app, FeatureBehavior behavior) {
        super(app, behavior);
    }

    @Override
    public void saveSettings(FeatureBehavior behavior) {
        // The selected mode string is stored as-is and the spinner value is written even when the
        // spinner is disabled. So an instant or infinite mode set at build time stores a duration
        // of 1.
        behavior.getFeatureUsage().setDurationMode(durationType.getSelectionModel().getSelectedItem());
        behavior.getFeatureUsage().setDuration(duration.getIntegerNumber());
    }

    @Override
    public void loadSettings(FeatureBehavior behavior) {
        durationType.getSelectionModel().select(behavior.getFeatureUsage().getDurationMode());
        duration.setNumber(behavior.getFeatureUsage().getDuration().getValue());
    }

    @Override
    public Node buildContent(FeatureBehavior behavior) {
        HBox durationHBox = new HBox();
        durationHBox.setId("feature_lib_edit_duration_hbox");
        Label durationLabel = JFXLAF.Lbl.Sty.sectionHeader("Duration");
        durationLabel.setId("feature_lib_edit_duration_label");
        duration = new JFXSpinnerNumberField();
        duration.setId("feature_lib_edit_duration_input");
        duration.setMinimalValue(1);
        // If any Rules lookup below throws, the trace is printed and these empty defaults remain
        // for the lookups not yet done, so the combo box can end up with no items.
        String instantMode = "";
        String infiniteMode = "";
        String[] durationALL = {};
        try {
            instantMode = (String) Rules.getInstance().getFieldValue("Rules.Duration.INSTANT");
            infiniteMode = (String) Rules.getInstance().getFieldValue("Rules.Duration.INFINITE");
            durationALL = (String[]) Rules.getInstance().getFieldValue("Rules.Duration.ALL");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String mode = behavior.getFeatureUsage().getDurationMode();
        if (instantMode.equals(mode) || infiniteMode.equals(mode)) {
            duration.setNumber(1);
            duration.setDisable(true);
        } else {
            duration.setNumber(behavior.getFeatureUsage().getDuration().getValue());
        }
        durationType = JFXLAF.Combo.defaultStyle();
        durationType.setId("feature_lib_edit_duration_combo");
        durationType.getItems().addAll(durationALL);
        durationType.getSelectionModel().select(behavior.getFeatureUsage().getDurationMode());
        // Runs on each combo selection and fetches the two special modes from Rules again instead
        // of reusing the values read above, then enables the spinner for every other mode.
        durationType.setOnAction(event -> {
            String instant = "";
            String infinite = "";
            try {
                instant = (String) Rules.getInstance().getFieldValue("Rules.Duration.INSTANT");
                infinite = (String) Rules.getInstance().getFieldValue("Rules.Duration.INFINITE");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (instant.equals(durationType.getSelectionModel().getSelectedItem())
                    || infinite.equals(durationType.getSelectionModel().getSelectedItem())) {
                duration.setDisable(true);
            } else {
                duration.setDisable(false);
            }
        });
        durationHBox.getChildren().addAll(durationLabel, duration, durationType);
        return durationHBox;
    }

}
