/*
 * Editor panel that scales a feature's damage by levels in a caster class, stored in the usage's
 * spell data holder. buildContent creates a row that reads as Mult damage, check box, every,
 * number, levels of class, class, and then calls loadSettings; the check box enables or disables
 * the number and class fields. saveSettings writes the flag, class name and per-level multiplier
 * back, creating the holder when the flag is on and none exists.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.effect.editor;

import com.ralvavia.temp_extraction.feature.library.ui.fx.elements.JFXSpinnerNumberField;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.FeatureUsageSpellDataHolder;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class CasterClassPanel extends AbstractFeatureEditorPanel
{

    private CheckBox useMultiplierCheck;
    private ComboBox<String> classComboBox;
    private JFXSpinnerNumberField dmgMultipler;

    public CasterClassPanel(AbstractApp app,FeatureBehavior behavior)
    {
        super(app, behavior);
    }

    @Override
    public void saveSettings(FeatureBehavior behavior)
    {
        FeatureUsageSpellDataHolder data = behavior.getFeatureUsage().getSpellDataHolder();
        // The holder is created only when the multiplier is enabled; when it is disabled only the
        // flag is written, and the class and multiplier keep their earlier values.
        if (useMultiplierCheck.isSelected())
        {
            if (null == data)
            {
                data = new FeatureUsageSpellDataHolder();
                behavior.getFeatureUsage().setSpellDataHolder(data);
            }
            data.setUseMult(true);
            data.setSpelcastingMultClassName(classComboBox.getSelectionModel().getSelectedItem());
            data.setPerLevelMultiplier(dmgMultipler.getDoubleNumber());
        }
        else
            data.setUseMult(false);
    }

    @Override
    public void loadSettings(FeatureBehavior behavior)
    {
        // Reads the holder directly, so the behavior's usage is expected to already carry a spell
        // data holder.
        if (behavior.getFeatureUsage().getSpellDataHolder().isUseMult())
        {
            final FeatureUsageSpellDataHolder data = behavior.getFeatureUsage().getSpellDataHolder();
            useMultiplierCheck.setSelected(true);
            dmgMultipler.setNumber(data.getPerLevelMultiplier());
            classComboBox.getSelectionModel().select(data.getSpelcastingMultClassName());
        }
        else
        {
            useMultiplierCheck.setSelected(false);
            // Disabling here matches the check box handler; the enabled case relies on the
            // controls starting enabled.
            dmgMultipler.setDisable(true);
            classComboBox.setDisable(true);
        }
    }

    @Override
    public Node buildContent(FeatureBehavior behavior)
    {
        final HBox classHBox = new HBox();
        classHBox.setId("feature_lib_edit_caster_class_hbox");
        final Label casterLabel = JFXLAF.Lbl.Sty.sectionHeader("levels of class ");
        final Label dmgLabel = JFXLAF.Lbl.Sty.sectionHeader("every");
        final Label enableLabel = JFXLAF.Lbl.Sty.sectionHeader("Mult damage:");
        casterLabel.setId("feature_lib_edit_caster_class_label");
        useMultiplierCheck = JFXLAF.Check.defaultImages();
        useMultiplierCheck.setId("feature_lib_edit_template_checkbox");
        useMultiplierCheck.setSelected(behavior.getFeatureUsage().getSpellDataHolder().isUseMult());
        useMultiplierCheck.setOnAction(event ->
        {
            dmgMultipler.setDisable(!useMultiplierCheck.isSelected());
            classComboBox.setDisable(!useMultiplierCheck.isSelected());
        });
        classComboBox = JFXLAF.Combo.defaultStyle();
        classComboBox.setId("feature_lib_edit_caster_class_combo");
        // The class list starts with All, followed by each installed class name in the order the
        // binder returns them.
        final List<String> classNames = new ArrayList<>();
        classNames.add("All");
        for (final CreatureClassTemplate creatureClass : app.accessBinder_CreatureClass().accessInstalledClasses())
        {
            classNames.add(creatureClass.accessName());
        }
        classComboBox.getItems().addAll(classNames);
        dmgMultipler = new JFXSpinnerNumberField(0D, 0.5D);
        dmgMultipler.setId("feature_lib_edit_damage_mult_input");
        dmgMultipler.setMinimalValue(0);
        // Loads after every control exists, since loadSettings writes to each of them, and before
        // they are added to the row.
        loadSettings(behavior);
        classHBox.getChildren().addAll(enableLabel, useMultiplierCheck, dmgLabel, dmgMultipler, casterLabel, classComboBox);
        return classHBox;
    }
}
