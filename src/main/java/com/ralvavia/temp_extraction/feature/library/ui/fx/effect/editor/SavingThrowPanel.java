/*
 * Edits one saving throw of a feature usage: an enable checkbox, a DC spinner, a combo of save
 * names and a combo of results on a successful save. The two factory methods decide whether the
 * panel works on the primary or the secondary save holder, and selectDataHolder sends every build,
 * load and save to that holder. Save types are stored as a byte ID and shown as a name, converted
 * both ways by invoking Rules methods by name. Controls are created only in buildContent, so it
 * must run before loadSettings or saveSettings; clearing the checkbox disables the other three
 * controls.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.effect.editor;

import com.ralvavia.temp_extraction.feature.library.ui.fx.elements.JFXSpinnerNumberField;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.SavingThrowDataHolder;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class SavingThrowPanel extends AbstractFeatureEditorPanel {
    private CheckBox saveCheckBox;
    private JFXSpinnerNumberField dcNumber;
    private ComboBox<String> fortRefWil;
    private ComboBox<String> halfNegates;
    /**
     * Set only by buildForSecondarySave; while false, every read and write goes to the primary
     * save.
     */
    private boolean isSecondary;

    /**
     * Private, so code outside this class obtains panels through the two factory methods.
     */
    private SavingThrowPanel(AbstractApp app, FeatureBehavior behavior) {
        super(app, behavior);
    }

    public static SavingThrowPanel buildForPrimarySave(AbstractApp app, FeatureBehavior behavior) {
        return new SavingThrowPanel(app, behavior);
    }

    public static SavingThrowPanel buildForSecondarySave(AbstractApp app, FeatureBehavior behavior) {
        SavingThrowPanel p = new SavingThrowPanel(app, behavior);
        p.isSecondary = true;
        return p;
    }

    @Override
    public void saveSettings(FeatureBehavior behavior) {
        SavingThrowDataHolder data = selectDataHolder(behavior);
        // With the box cleared, only a DC of NO_SAVE is written; the stored save type and result keep
        // their old values.
        if (saveCheckBox.isSelected()) {
            data.setSaveDC(dcNumber.getIntegerNumber());
            // If the Rules.Save.getID call or the byte cast of its result throws, the trace is
            // printed and ID 0 is stored for the selected name.
            byte saveType = 0;
            try {
                saveType = (byte) Rules.getInstance().invokeMethod("Rules.Save.getID", new Object[]{fortRefWil.getSelectionModel().getSelectedItem()});
            } catch (Exception e) {
                e.printStackTrace();
            }
            data.setSaveType(saveType);
            // The result is stored as the display string chosen in the combo.
            data.setSaveResult(halfNegates.getSelectionModel().getSelectedItem());
        } else {
            data.setSaveDC(SavingThrowDataHolder.NO_SAVE);
        }
    }

    /**
     * Picks the holder on every call instead of caching it, so the behavior passed to each method
     * is the one edited.
     */
    private SavingThrowDataHolder selectDataHolder(FeatureBehavior behavior) {
        SavingThrowDataHolder data;
        if (isSecondary) {
            data = behavior.getFeatureUsage().getSecondarySave();
        } else {
            data = behavior.getFeatureUsage().getPrimarySave();
        }
        return data;
    }

    @Override
    public void loadSettings(FeatureBehavior behavior) {
        SavingThrowDataHolder data = selectDataHolder(behavior);
        if (data.hasSavingThrow()) {
            saveCheckBox.setSelected(true);
            dcNumber.setDisable(false);
            fortRefWil.setDisable(false);
            halfNegates.setDisable(false);

            dcNumber.setNumber(data.getSaveDC().getValue());

            String saveName = "";
            try {
                saveName = (String) Rules.getInstance().invokeMethod("Rules.Save.getName", new Object[]{data.getSaveType()});
            } catch (Exception e) {
                e.printStackTrace();
            }
            fortRefWil.getSelectionModel().select(saveName);

            halfNegates.getSelectionModel().select(data.getSaveResult());
        } else {
            // With no save, the panel shows a DC of 10 and the first result, all disabled; these
            // shown values reach the holder only if the box is checked before saving.
            saveCheckBox.setSelected(false);
            halfNegates.getSelectionModel().select(0);
            dcNumber.setNumber(10);
            dcNumber.setDisable(true);
            fortRefWil.setDisable(true);
            halfNegates.setDisable(true);
        }
    }

    @Override
    public Node buildContent(FeatureBehavior behavior) {
        SavingThrowDataHolder data = selectDataHolder(behavior);

        HBox savebox = new HBox();
        savebox.setId("feature_lib_edit_saving_throw_hbox");

        String name = isSecondary ? "Secondary Save" : "Primary Save";
        Label saveLabel = JFXLAF.Lbl.Sty.sectionHeader(name);
        saveLabel.setId("feature_lib_edit_saving_throw_label");

        saveCheckBox = JFXLAF.Check.defaultImages();
        saveCheckBox.setId("feature_lib_edit_saving_throw_checkbox");
        saveCheckBox.setSelected(data.hasSavingThrow());
        // Toggling only enables or disables the controls; the values they hold are left unchanged.
        saveCheckBox.setOnAction(event -> {
            dcNumber.setDisable(!saveCheckBox.isSelected());
            fortRefWil.setDisable(!saveCheckBox.isSelected());
            halfNegates.setDisable(!saveCheckBox.isSelected());
        });

        Label DCLabel = JFXLAF.Lbl.Sty.sectionHeader("DC");
        DCLabel.setId("feature_lib_edit_saving_throw_dc_label");

        dcNumber = new JFXSpinnerNumberField();
        dcNumber.setId("feature_lib_edit_saving_throw_dc_number");
        dcNumber.setMinimalValue(1.0);
        dcNumber.setDisable(!saveCheckBox.isSelected());

        fortRefWil = JFXLAF.Combo.defaultStyle();
        fortRefWil.setId("feature_lib_edit_saving_throw_forth_combo");
        String[] saveNames = {};
        String[] ifSaved = {};
        String saveType = "";
        try {
            saveNames = (String[]) Rules.getInstance().getFieldValue("Rules.Save.NAMES");
            ifSaved = (String[]) Rules.getInstance().getFieldValue("Rules.Save.IF_SAVED");
            // All three lookups share one try, so a failure in an earlier call skips the later
            // ones and leaves their empty defaults, which can leave both combos with no items.
            saveType = (String) Rules.getInstance().invokeMethod("Rules.Save.getName", new Object[]{data.getSaveType()});
        } catch (Exception e) {
            e.printStackTrace();
        }
        fortRefWil.getItems().addAll(saveNames);
        fortRefWil.getSelectionModel().select(saveType);
        fortRefWil.setDisable(!saveCheckBox.isSelected());

        halfNegates = JFXLAF.Combo.defaultStyle();
        halfNegates.setId("feature_lib_edit_saving_throw_half_combo");
        halfNegates.getItems().addAll(ifSaved);
        halfNegates.getSelectionModel().select(data.getSaveResult());

        // Mirrors the two branches of loadSettings, so a freshly built panel and a reloaded one
        // show the same state for the same holder.
        if (!saveCheckBox.isSelected()) {
            halfNegates.getSelectionModel().select(0);
            halfNegates.setDisable(true);
            dcNumber.setDisable(true);
            dcNumber.setNumber(10);
        } else {
            dcNumber.setDisable(false);
            dcNumber.setNumber(data.getSaveDC().getValue());
            halfNegates.setDisable(false);
            halfNegates.getSelectionModel().select(data.getSaveResult());
        }

        savebox.getChildren().addAll(saveLabel, saveCheckBox, DCLabel, dcNumber, fortRefWil, halfNegates);

        return savebox;
    }
}
