/*
 * Edits the level of a feature that is a GenericSpell through a number spinner bounded below by 0
 * and above by a maximum read from Rules. The spinner is created in buildContent, which must run
 * before loadSettings or saveSettings. For a feature that is not a GenericSpell, those two methods
 * do nothing and the spinner shows 0.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.effect.editor;

import com.ralvavia.temp_extraction.feature.library.ui.fx.elements.JFXSpinnerNumberField;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.game.spell.GenericSpell;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class SpellLevelPanel extends AbstractFeatureEditorPanel {
    private JFXSpinnerNumberField spellLevel;

    public SpellLevelPanel(AbstractApp app, FeatureBehavior behavior) {
        super(app, behavior);
    }

    @Override
    public void saveSettings(FeatureBehavior behavior) {
        // The spinner's double is narrowed with byteValue, which drops any fraction: 3.0 stores
        // level 3.
        if (behavior.getFeature() instanceof GenericSpell) {
            ((GenericSpell) behavior.getFeature()).setLevel(spellLevel.getDoubleNumber().byteValue());
        }
    }

    @Override
    public void loadSettings(FeatureBehavior behavior) {
        if (behavior.getFeature() instanceof GenericSpell) {
            // The level is read through accessLevel and cast to int for the spinner.
            spellLevel.setNumber((int) ((GenericSpell) behavior.getFeature()).accessLevel());
        }
    }

    @Override
    public Node buildContent(FeatureBehavior behavior) {
        HBox spellHBox = new HBox();
        spellHBox.setId("feature_lib_edit_spell_level_hbox");

        Label durationLabel = JFXLAF.Lbl.Sty.sectionHeader("Spell Level:");
        durationLabel.setId("feature_lib_edit_spell_lavel_label");

        spellLevel = new JFXSpinnerNumberField();
        spellLevel.setId("feature_lib_edit_spell_lavel_input");
        spellLevel.setMinimalValue(0.0);
        // Stays 0 if the lookup or its byte cast throws, which limits the spinner to the single
        // value 0.
        byte spellMaxLevel = 0;
        try {
            spellMaxLevel = (byte) Rules.getInstance().getFieldValue("Rules.Spell.MAX_SPELL_LEVEL");
        } catch (Exception e) {
            e.printStackTrace();
        }
        spellLevel.setMaximalValue((double) spellMaxLevel);
        if (behavior.getFeature() instanceof GenericSpell) {
            spellLevel.setNumber((int) ((GenericSpell) behavior.getFeature()).accessLevel());
        } else {
            spellLevel.setNumber(0);
        }
        spellHBox.getChildren().addAll(durationLabel, spellLevel);
        return spellHBox;
    }
}
