/*
 * Fills FeatureTriggerEditorPanel's hooks for traits. The name is an editable combo box that
 * offers the known trigger names in sorted order, and a level field applies to any trigger. Use
 * type and the two descriptions are built and saved only when the trigger is a GenericTrait.
 * buildPane and saveData are therefore expected to receive the same trigger, or at least the same
 * kind.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.trigger;

import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.common.game.trait.GenericTrait;

import java.util.Set;
import java.util.TreeSet;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

/**
 * Trait properties: the name (offering the trait names already known), level, use type and the
 * short and long descriptions.
 */
public class TraitEditorPanel extends FeatureTriggerEditorPanel {

    private final Set<String> triggerNames;
    private ComboBox<String> name;
    private TextField level;
    private TextField useType;
    private TextArea shortDescription;
    private TextArea longDescription;

    public TraitEditorPanel(Set<String> triggerNames, boolean inLibrary) {
        super(inLibrary);
        this.triggerNames = triggerNames;
    }

    @Override
    protected Node buildNameInput(FeatureTrigger trigger) {
        name = JFXLAF.Combo.defaultStyle();
        name.setEditable(true);
        // Copying the names into a TreeSet sorts them and drops duplicates before they are
        // offered.
        name.getItems().addAll(new TreeSet<>(triggerNames));
        name.setValue(trigger.getName());
        return name;
    }

    @Override
    protected String readName() {
        // Reads the editor's text rather than the combo's value, so a name that was typed but
        // never committed is still saved.
        return name.getEditor().getText();
    }

    @Override
    protected void buildSpecific(FeatureTrigger trigger) {
        level = textField(String.valueOf(trigger.getLevel()));
        addRow("Level", level);
        if (trigger instanceof GenericTrait) {
            GenericTrait trait = (GenericTrait) trigger;
            useType = textField(trait.getUseType());
            addRow("Use type", useType);
            shortDescription = JFXLAF.TxtArea.defaultStyle();
            shortDescription.setText(trait.getShortDescription());
            // The short description field is three rows tall.
            shortDescription.setPrefRowCount(3);
            addRow("Short description", shortDescription);
            longDescription = JFXLAF.TxtArea.defaultStyle();
            longDescription.setText(trait.getLongDescription());
            addRow("Long description", longDescription);
        }
    }

    /**
     * A level that is not a whole number keeps the old level.
     */
    @Override
    protected void saveSpecific(FeatureTrigger trigger) {
        try {
            // For example, " 4 " becomes 4; "4.5" or an empty field leaves the old level in place.
            trigger.setLevel(Integer.parseInt(level.getText().trim()));
        } catch (NumberFormatException e) {
            // keep the level
        }
        if (trigger instanceof GenericTrait) {
            GenericTrait trait = (GenericTrait) trigger;
            trait.setUseType(useType.getText());
            trait.setShortDescription(shortDescription.getText());
            trait.setLongDescription(longDescription.getText());
            // The long description is written both to its own field and to the general
            // description, so the two are equal after every save.
            trait.setDescription(longDescription.getText());
        }
    }
}
