/*
 * Builds and drives a JavaFX editor for one FeatureBehavior. It shows a header with name, type and
 * group (or only a name label), a tab pane with saved-usage controls, per-type editor panels, an
 * effects table, description and notes, and a strip of Add, Copy, Delete, Dismiss and OK buttons.
 * The layout is built lazily on the first getEditorPane call. OK writes header fields, usage,
 * panel settings and table effects back into the behavior, while Dismiss reloads the controls from
 * the behavior; both then return control through parent.restoreParent. Named usages can be saved
 * to and loaded from the library's FeatureUsageHolder.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx;

import com.ralvavia.temp_extraction.feature.library.ui.fx.effect.editor.AbstractFeatureEditorPanel;
import com.ralvavia.temp_extraction.feature.library.ui.fx.effect.editor.AmountPanel;
import com.ralvavia.temp_extraction.feature.library.ui.fx.effect.editor.CasterClassPanel;
import com.ralvavia.temp_extraction.feature.library.ui.fx.effect.editor.DurationPanel;
import com.ralvavia.temp_extraction.feature.library.ui.fx.effect.editor.SavingThrowPanel;
import com.ralvavia.temp_extraction.feature.library.ui.fx.effect.editor.SpellLevelPanel;
import com.ralvavia.temp_extraction.feature.library.ui.fx.effect.editor.TemplatePanel;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.FeatureUsage;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.FeatureUsageHoldingModel;
import com.ralvavia.temp_extraction.plugin.feature.service.FeatureUsageHolder;
import com.evrenix.jfx.window.JFXDialog;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.log4j.Logger;

public class EditBehavoirPane {

    private static final Logger lg = Logger.getLogger(EditBehavoirPane.class);

    /**
     * Owner of the scene; OK and Dismiss both end by calling restoreParent on it.
     */
    private FxReplaceableSceneParent parent;
    private FeatureBehavior behavior;

    /**
     * Built once by buildPane on the first getEditorPane call; a type change later swaps its
     * center for freshly built tabs.
     */
    private BorderPane editorRootPanel;

    /**
     * These three header controls exist only when isInLibrary is true; in the name-only header
     * they stay null, so saveMainSettings needs the full header.
     */
    private TextField featureName;
    private ComboBox<String> featureTypeCombo;
    private TextField featureGroup;

    /**
     * Panels chosen by initEditorPanels for the current type; list order is the order they appear
     * in the Effects tab and the order they save and load.
     */
    private List<AbstractFeatureEditorPanel> editPanels = new ArrayList<>();
    /**
     * Replaced with a new wrapper each time buildEffectTab runs.
     */
    private EditEffectsTableWrap editEffectsTableWrap;

    private Button buttonSaveUsage;
    private ComboBox<String> savedUsages;

    /**
     * Taken from the app's feature behavior library in the constructor; it backs the saved-usage
     * combo and the Save and Load buttons.
     */
    private FeatureUsageHolder featureUsageHolder;

    private TextArea areaDescription, areaNotes;
    private AbstractApp app;

    /**
     * Picks the full header over the name-only label and decides whether OK writes name, type and
     * group.
     */
    private boolean isInLibrary;

    public EditBehavoirPane(FeatureBehavior featureBehavior, FxReplaceableSceneParent parent, AbstractApp app, boolean isInLibary) {
        this.behavior = featureBehavior;
        this.featureUsageHolder = app.accessFeatureBehaviorLibrary().getFeatureUsageHolder();
        this.parent = parent;
        this.app = app;
        this.isInLibrary = isInLibary;
    }

    /**
     * Replaces the stage's icon list with the icons of example.
     */
    public static void inheritIcons(Stage stage, Stage example) {

        stage.getIcons().setAll(example.getIcons());
    }

    /**
     * Top must be built before the tabs: buildTop reaches initEditorPanels through the header, and
     * buildTabs reads editPanels to add each panel's content.
     */
    private void buildPane() {
        BorderPane border = JFXLAF.Pn.borderPane();
        border.setId("feature_lib_edit_border_panel");
        border.setTop(buildTop());
        border.setCenter(buildTabs());
        border.setBottom(buildBottom());

        editorRootPanel = border;
    }

    /**
     * The whole layout, including the effects table, is built from behavior at the first call and
     * reused on later calls.
     */
    public BorderPane getEditorPane() {
        if (editorRootPanel == null) {
            buildPane();
        }
        return editorRootPanel;
    }

    private List<FeatureEffect> fileterNullModififers(List<FeatureEffect> modifiers) {
        List<FeatureEffect> result = new ArrayList<>();

        for (FeatureEffect e : modifiers) {
            if (e.getActionValueInteger() == null && e.getActionValueDice() == null)
                continue;
            result.add(e);
        }

        return result;
    }

    //--------ROOT LAYOUT----------
    private Node buildBottom() {
        FlowPane buttons = JFXLAF.Pn.buttonStrip(createButtonAdd(), createCopyButton(), createButtonDelete(), createButtonDissmiss(), createOkButton());
        buttons.setId("feature_lib_edit_bottom_buttons_flowpane");
        return buttons;
    }

    private Button createCopyButton() {
        Button buttonCopy = JFXLAF.Bttn.icon("common");
        buttonCopy.setId("feature_lib_edit_copy_button");
        buttonCopy.setText("Copy");
        buttonCopy.setOnAction(event -> {
            FeatureEffect origin = editEffectsTableWrap.peekTable().getSelectionModel().getSelectedItem();
            if (origin == null) {
                return;
            }
            // The copy comes from the library's serialization clone and is appended to the end of
            // the unfiltered items, which readTableEffects later returns; the table is then
            // redrawn and listeners told of the change.
            FeatureEffect copy = (FeatureEffect) ObjectLibrary.deepCloneUsingSerialization(origin);
            editEffectsTableWrap.peekUnfilteredItems().add(copy);
            editEffectsTableWrap.updateTable();
            editEffectsTableWrap.notifyInvalidationListeners();
        });
        return buttonCopy;
    }

    private Button createButtonDelete() {
        Button button = JFXLAF.Bttn.icon("common");
        button.setId("feature_lib_edit_del_button");
        button.setText("Delete");
        button.setOnAction(event -> {
            // With no selection this is null, and only null entries could match the identity test
            // below.
            FeatureEffect selected = editEffectsTableWrap.peekTable().getSelectionModel().getSelectedItem();
            // By identity: a copied effect equals its origin, which may sit elsewhere or be hidden.
            editEffectsTableWrap.peekUnfilteredItems().removeIf(effect -> effect == selected);
            editEffectsTableWrap.updateTable();
            editEffectsTableWrap.notifyInvalidationListeners();
        });
        return button;
    }

    private Button createButtonDissmiss() {
        Button button = JFXLAF.Bttn.Sty.dismiss();
        button.setText("Dismiss");
        button.setId("feature_lib_edit_dismiss_button");
        button.setOnAction(event -> {
            // Reverts the controls to the behavior's stored state so the pane shows it when
            // reopened: panels and text areas from the stored usage, the table from the stored
            // effects. Header fields are not reset, and listeners are not notified here.
            writeUsageDataToUI(behavior.getFeatureUsage());
            editEffectsTableWrap.peekUnfilteredItems().clear();
            editEffectsTableWrap.peekUnfilteredItems().addAll(behavior.getFeatureEffects());
            editEffectsTableWrap.updateTable();
            parent.restoreParent();

        });
        return button;
    }

    private Button createButtonAdd() {
        Button button = JFXLAF.Bttn.icon("common");
        button.setId("feature_lib_edit_add_button");
        button.setText("Add");
        button.setOnAction(event -> {
            // New effects come from the library's default builder and go to the end of the
            // unfiltered items.
            FeatureEffect effect = app.accessFeatureBehaviorLibrary().buildDefaultEffect();
            editEffectsTableWrap.peekUnfilteredItems().add(effect);
            editEffectsTableWrap.updateTable();
            editEffectsTableWrap.notifyInvalidationListeners();
        });
        return button;
    }

    private Button createOkButton() {
        Button button = JFXLAF.Bttn.Sty.ok();
        button.setId("feature_lib_edit_ok_button");
        button.setOnAction(restoreEvent -> {
            // The behavior is updated before the parent is restored.
            handleOkButton();
            parent.restoreParent();
        });
        return button;
    }

    /**
     * Order matters: the usage is replaced before the panels save, so each panel's saveSettings
     * writes into a behavior that already holds the new usage; effects come last, as a fresh list
     * from the table.
     */
    private void handleOkButton() {
        if (isInLibrary) {
            // Only the full header has name, type and group controls to read.
            saveMainSettings(behavior);
        }

        behavior.setFeatureUsage(readUIToFeatureUsage());
        for (AbstractFeatureEditorPanel panel : editPanels)
            panel.saveSettings(behavior);
        behavior.setFeatureEffects(readTableEffects());
    }

    /**
     * Needs the full header to have been built; the fields it reads are null otherwise.
     */
    public void saveMainSettings(FeatureBehavior behavior) {
        try {
            // The feature is rebuilt from the selected type name; if one of the reflective
            // exceptions below is thrown, the old feature stays.
            behavior.setFeature(app.accessFeatureBehaviorLibrary().buildFeatureByType(featureTypeCombo.getSelectionModel().getSelectedItem()));
        } catch (IllegalAccessException | ClassNotFoundException | InstantiationException e) {
        }

        // An empty name is rejected with a warning and the old name kept, but the group below is
        // still written and the OK handler still closes the pane.
        if (featureName.getText().isEmpty()) {
            JFXDialog.warn(featureName, "Name should not be empty");
        } else {
            behavior.setName(featureName.getText());
        }

        behavior.setGroup(featureGroup.getText());
    }

    /**
     * Description and notes are read here, and the editor panels write their settings into the
     * usage through a throwaway behavior.
     */
    private FeatureUsage readUIToFeatureUsage() {
        //todo weak encaps
        FeatureBehavior temp = new FeatureBehavior();
        // A fresh usage on each call, so the result shares no FeatureUsage instance with behavior
        // or with earlier saves.
        FeatureUsage usage = new FeatureUsage();
        temp.setFeatureUsage(usage);
        usage.setDescription(areaDescription.getText());
        usage.setNotes(areaNotes.getText());
        for (AbstractFeatureEditorPanel panel : editPanels) {
            panel.saveSettings(temp);
        }

        return usage;
    }

    private List<FeatureEffect> readTableEffects() {
        List<FeatureEffect> effects = new ArrayList<>();
        // Returns a new list holding the table's unfiltered items, so the caller never holds the
        // table's own list.
        effects.addAll(editEffectsTableWrap.peekUnfilteredItems());
        return effects;
    }

    /**
     * Panels load from a throwaway behavior wrapping usage, then the two text areas are filled;
     * Dismiss and Load both come through here.
     */
    private void writeUsageDataToUI(FeatureUsage usage) {
        //todo weak encaps
        FeatureBehavior temp = new FeatureBehavior();
        temp.setFeatureUsage(usage);

        for (AbstractFeatureEditorPanel panel : editPanels) {
            panel.loadSettings(temp);
        }

        areaDescription.setText(usage.getDescription());
        areaNotes.setText(usage.getNotes());
    }

    private void setEffectsToTable(List<FeatureEffect> effects) {
        editEffectsTableWrap.peekUnfilteredItems().clear();
        editEffectsTableWrap.peekUnfilteredItems().setAll(effects);
        editEffectsTableWrap.updateTable();
    }

    private Node buildTop() {
        VBox vBox = new VBox();
        vBox.setId("feature_lib_edit_header_vbox");
        vBox.getChildren().add(buildMainSettingsContent(behavior));
        Separator separator = new Separator();
        separator.setId("feature_lib_edit_header_separator");
        separator.getStyleClass().add("separator-library");
        vBox.getChildren().add(separator);
        return vBox;
    }

    /**
     * Returns the entered name, or null when the dialog is cancelled or left empty.
     */
    private String showNameDialog() {
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle("Input Name");
        dialog.setHeaderText("Input name");

        final DialogPane dialogPane = dialog.getDialogPane();
        // Styled with the first stylesheet JFXLAF supplies, and each button in the dialog's button
        // bar gets the common button class.
        dialogPane.getStylesheets().add(JFXLAF.peekCSS().get(0).toExternalForm());
        dialogPane.getStyleClass().add("dialog");

        ButtonBar buttonBar = (ButtonBar) dialog.getDialogPane().lookup(".button-bar");
        buttonBar.getButtons().forEach(b -> b.getStyleClass().add("button-common"));

        Optional<String> result = dialog.showAndWait();
        if (result.isPresent() && !result.get().isEmpty()) {
            return result.get();
        }

        return null;
    }

    //--- SAVE/LOAD USAGE UI
    private Node buildSaver() {

        HBox saverHbox = new HBox();
        saverHbox.setId("feature_lib_edit_saver_hbox");
        buttonSaveUsage = JFXLAF.Bttn.icon("common");
        buttonSaveUsage.setText("Save");
        buttonSaveUsage.setId("feature_lib_edit_saver_save_button");
        buttonSaveUsage.setOnAction(event -> {
            // A null name covers both cancel and empty input, so each ends in the "Wrong name!"
            // message.
            String name = showNameDialog();
            if (name != null && !name.isEmpty()) {
                // An existing name is only overwritten after the user confirms.
                if (featureUsageHolder.containsName(name)) {
                    if (JFXDialog.confirm(buttonSaveUsage, "This name already exist. Overwrite?")) {
                        saveUsage(name);
                    } else
                        JFXDialog.info(buttonSaveUsage, "Save canceled");
                } else {
                    saveUsage(name);
                }
            } else {
                JFXDialog.info(buttonSaveUsage, "Wrong name!");
            }
        });

        Button buttonLoad = JFXLAF.Bttn.icon("common");
        buttonLoad.setText("Load");
        buttonLoad.setId("feature_lib_edit_saver_load_button");
        buttonLoad.setOnAction(event -> {
            // Only the stored usage is written to the controls; the effects table is left as it
            // is.
            FeatureUsageHoldingModel nodel = featureUsageHolder.get(savedUsages.getSelectionModel().getSelectedItem());
            writeUsageDataToUI(nodel.getUsage());
        });

        // Created after the buttons; their handlers read savedUsages only on click, when it is
        // already set. The first saved name is preselected so Load has a target.
        savedUsages = JFXLAF.Combo.defaultStyle();
        savedUsages.setId("feature_lib_edit_saver_combobox");
        savedUsages.getItems().addAll(featureUsageHolder.setOfExistingUsages());
        savedUsages.getSelectionModel().selectFirst();

        saverHbox.setAlignment(Pos.BOTTOM_CENTER);
        HBox.setHgrow(savedUsages, Priority.ALWAYS);
        saverHbox.getChildren().addAll(buttonSaveUsage, buttonLoad, savedUsages);
        return saverHbox;
    }

    private void saveUsage(String name) {
        try {
            // Saves the current table effects and a usage read fresh from the controls, then
            // refills the combo from the holder and selects the saved name.
            featureUsageHolder.save(name, readTableEffects(), readUIToFeatureUsage());
            savedUsages.getItems().setAll(featureUsageHolder.setOfExistingUsages());
            savedUsages.getSelectionModel().select(name);
        } catch (UserVisibleException e) {
            // On UserVisibleException the combo is left unchanged.
            JFXDialog.warn(buttonSaveUsage, "Error when saving feature usage! \n Save canceled.");
        }
    }

    //---TABS
    private Node buildTabs() {
        // Tab order is Effects, Description, Notes; building the Effects tab creates the table and
        // panel content from behavior and the current editPanels.
        TabPane tabPane = JFXLAF.Tabs.defaultStyle();
        tabPane.setId("feature_lib_edit_effect_tab_pane ");
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.getTabs().add(buildEffectTab());
        tabPane.getTabs().add(buildDescriptionTab());
        tabPane.getTabs().add(buildNotesTab());
        VBox.setVgrow(tabPane, Priority.ALWAYS);

        return tabPane;
    }

    private Tab buildDescriptionTab() {
        Tab tabDescription = new Tab("Description");
        tabDescription.setId("feature_lib_edit_tab_description");
        areaDescription = JFXLAF.TxtArea.defaultStyle();
        areaDescription.setId("feature_lib_edit_description_textarea");
        areaDescription.setWrapText(true);
        areaDescription.setPromptText("No description.");

        // An empty description leaves the area blank so the prompt text shows; getDescription must
        // not return null here.
        if (behavior.getFeatureUsage().getDescription().isEmpty()) {
            areaDescription.setAccessibleHelp("No Description");
        } else {
            areaDescription.setText(behavior.getFeatureUsage().getDescription());
        }

        tabDescription.setContent(areaDescription);
        return tabDescription;
    }

    private Tab buildNotesTab() {
        Tab tabNotes = new Tab("Notes");
        tabNotes.setId("feature_lib_edit_tab_notes");
        areaNotes = JFXLAF.TxtArea.defaultStyle();
        areaNotes.setId("feature_lib_edit_notes_textarea");
        areaNotes.setWrapText(true);
        areaNotes.setPromptText("No notes.");

        // Empty notes leave the area blank so its prompt text shows.
        if (!behavior.getFeatureUsage().getNotes().isEmpty()) {
            areaNotes.setText(behavior.getFeatureUsage().getNotes());
        }

        tabNotes.setContent(areaNotes);
        return tabNotes;
    }

    private Tab buildEffectTab() {
        Tab tabEffect = new Tab("Effects");
        tabEffect.setId("feature_lib_edit_effect_tab");

        VBox vBox = new VBox();
        vBox.setId("feature_lib_edit_effect_tab_vbox");
        vBox.getChildren().add(buildSaver());
        // Each panel's content is built against behavior, so a rebuild after a type change shows
        // behavior's stored values.
        for (AbstractFeatureEditorPanel panel : editPanels) {
            vBox.getChildren().add(panel.buildContent(behavior));
        }

        //-- table--
        editEffectsTableWrap = new EditEffectsTableWrap(behavior.getFeatureEffects(), app);
        Node table = editEffectsTableWrap.peekNode();
        VBox.setVgrow(table, Priority.ALWAYS);
        vBox.getChildren().add(table);

        tabEffect.setContent(vBox);

        return tabEffect;
    }


    //---MAIN SETTINGS
    public Node buildMainSettingsContent(FeatureBehavior behavior) {
        // Both branches run initEditorPanels, which is why buildPane builds this header before the
        // tabs.
        return isInLibrary ? buildMainSettinsFull(behavior) : buildMainSettingsNameOnly(behavior);
    }

    private Node buildMainSettinsFull(FeatureBehavior behavior) {
        GridPane gridPane = new GridPane();
        gridPane.setId("feature_lib_edit_header_gridpane");
        Label name = JFXLAF.Lbl.Sty.sectionHeader("Name");
        name.setId("feature_lib_edit_header_name_label");
        Label type = JFXLAF.Lbl.Sty.sectionHeader("Type");
        type.setId("feature_lib_edit_header_type_label");
        Label group = JFXLAF.Lbl.Sty.sectionHeader("Group");
        group.setId("feature_lib_edit_header_group_label");

        featureName = JFXLAF.TxtField.defaultStyle();
        featureName.setText(behavior.getName());
        featureName.setId("feature_lib_edit_header_name_input");
        featureTypeCombo = JFXLAF.Combo.defaultStyle();
        featureTypeCombo.setId("feature_lib_edit_header_type_combo");

        // At build time the panels follow the behavior's stored type, not the combo.
        initEditorPanels(behavior.getType());

        List<String> possible = app.accessFeatureBehaviorLibrary().getAvailableFeatureTypes();

        featureTypeCombo.getItems().addAll(possible);
        // The selection is made before setOnAction is attached, so this initial select does not
        // run the handler below.
        featureTypeCombo.getSelectionModel().select(behavior.getType());
        // Changing the type swaps in the panel set for the new type and rebuilds the whole tab
        // pane; editorRootPanel is already set, since the handler only fires after buildPane. The
        // new tabs read description, notes and effects from behavior again, so changes made in the
        // old tabs and not yet saved with OK are replaced.
        featureTypeCombo.setOnAction(event -> {
            String typeSelected = featureTypeCombo.getSelectionModel().getSelectedItem();
            initEditorPanels(typeSelected);
            editorRootPanel.setCenter(buildTabs());
        });

        featureGroup = JFXLAF.TxtField.defaultStyle();
        featureGroup.setText(behavior.getGroup());
        featureGroup.setId("feature_lib_edit_header_group_input");

        // Row 0 holds the labels and row 1 the inputs, one column each for name, type and group.
        gridPane.add(name, 0, 0);
        gridPane.add(type, 1, 0);
        gridPane.add(group, 2, 0);

        gridPane.add(featureName, 0, 1);
        gridPane.add(featureTypeCombo, 1, 1);
        gridPane.add(featureGroup, 2, 1);

        return gridPane;
    }

    private Node buildMainSettingsNameOnly(FeatureBehavior behavior) {
        // Read-only header: the name is shown in a label and cannot be edited here.
        Label name = JFXLAF.Lbl.Sty.sectionHeader("Feature: " + behavior.getName());
        name.setId("feature_lib_edit_header_name_label");
        initEditorPanels(behavior.getType());
        return name;
    }


    //INIT EDITOR PANELS
    private void initEditorPanels(String typeSelected) {
        // Only the exact string Spell picks the spell panels; any other type gets the default set.
        // Both sets are built against the behavior field, whatever type is passed in.
        if (typeSelected.equals("Spell")) {
            initSpellEditPanel(behavior);
        } else {
            initDefaultEditPanel(behavior);
        }
    }

    private void initDefaultEditPanel(FeatureBehavior featureBehavior) {
        // Clearing first keeps a type change from stacking a second set of panels onto the first.
        editPanels.clear();

        // Default set: primary and secondary saving throw, then duration, amount and template,
        // five panels in all.
        editPanels.add(SavingThrowPanel.buildForPrimarySave(app, featureBehavior));
        editPanels.add(SavingThrowPanel.buildForSecondarySave(app, featureBehavior));

        editPanels.add(new DurationPanel(app, featureBehavior));
        editPanels.add(new AmountPanel(app, featureBehavior));
        editPanels.add(new TemplatePanel(app, featureBehavior));
    }

    private void initSpellEditPanel(FeatureBehavior featureBehavior) {
        editPanels.clear();

        // Spell set: the same saves, duration and template as the default set, without the amount
        // panel, plus spell level and caster class, six panels in all.
        editPanels.add(SavingThrowPanel.buildForPrimarySave(app, featureBehavior));
        editPanels.add(SavingThrowPanel.buildForSecondarySave(app, featureBehavior));

        editPanels.add(new DurationPanel(app, featureBehavior));
        editPanels.add(new TemplatePanel(app, featureBehavior));

        editPanels.add(new SpellLevelPanel(app, featureBehavior));
        editPanels.add(new CasterClassPanel(app, featureBehavior));
    }

}
