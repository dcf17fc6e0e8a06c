/*
 * Builds a JavaFX editor for a Pool and copies values between its controls and that pool. The
 * editor has a header grid with name, template, usage type, cast-as class and level, consume and
 * ammo controls, and a feature list selector below it. build must run first, because
 * buildTopEditorPanel and buildFeatureSelector create the controls that loadLogic fills from the
 * pool and that savePoolLogic later reads back. The custom cost list comes from the pool in
 * loadLogic, is matched to the selected features before the cost editor window opens, and is set
 * back on the pool on save.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.pool.editor;

import com.ralvavia.temp_extraction.feature.library.ui.fx.elements.AutoCompleteComboBoxListener;
import com.ralvavia.temp_extraction.feature.library.ui.fx.elements.JFXSpinnerNumberField;
import com.ralvavia.temp_extraction.feature.library.ui.fx.pool.editor.components.FeatureCustomCostEditorWindow;
import com.ralvavia.temp_extraction.feature.library.ui.fx.pool.editor.components.selector.FeatureListSelector;
import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.PoolUsageTypes;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;
import com.ralvavia.temp_extraction.plugin.feature.util.SerializablePair;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.d20.common.item.ItemTemplate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Window;

import org.apache.log4j.Logger;

public class PoolEditorParentPanel {

    protected Pool pool;
    /**
     * Feature-to-cost pairs holding whatever pool.getCustomCost() returned in loadLogic;
     * syncCostsList and the cost editor window change this list in place, and savePoolLogic sets
     * it back on the pool.
     */
    List<SerializablePair<Feature, Integer>> customsCosts;
    private static final Logger lg = Logger.getLogger(PoolEditorParentPanel.class);
    /**
     * Every feature the editor can offer; buildFeatureSelector removes the pool's current features
     * from a copy of it to fill the source side of the selector.
     */
    private List<Feature> available;
    private FeatureListSelector listSelector;
    private TextField poolName;
    private TextField poolTemplateName;
    private ComboBox<String> castAsClass;
    private JFXSpinnerNumberField castAsLevel;
    private CheckBox useHigherLevel;
    private CheckBox useLibrary;
    private CheckBox consumable;
    private CheckBox autoApply;
    private CheckBox applyOnce;
    private ComboBox<String> ammunitionType;
    private ComboBox<String> poolTypeCombo;
    private AbstractApp app;
    private BorderPane editorRootPanel;
    private JFXSpinnerNumberField totalUsages;
    private JFXSpinnerNumberField remainUsages;
    /**
     * Parent window handed to the cost editor window; it stays null unless setOwner is called
     * before the edit-cost button is pressed.
     */
    private Window owner;
    /**
     * When false, the template name field is disabled and savePoolLogic leaves the pool's template
     * name unchanged.
     */
    private boolean inLibrary;



    /**
     * Only stores its arguments; no controls exist until build is called.
     */
    public PoolEditorParentPanel(Pool pool, List<Feature> available, AbstractApp app, boolean inLibrary) {
        this.pool = pool;
        this.available = available;
        this.app = app;
        this.inLibrary = inLibrary;

    }


    /**
     * Takes behaviors instead of features and unwraps each one to its Feature through
     * extractFeatures, keeping their order.
     */
    public PoolEditorParentPanel(List<FeatureBehavior> availableBehaviors, Pool pool, AbstractApp app, boolean inLibrary) {
        this.pool = pool;
        this.available = this.extractFeatures(availableBehaviors);
        this.app = app;
        this.inLibrary = inLibrary;
    }


    public Window getOwner() {
        return owner;
    }

    public void setOwner(Window owner) {
        this.owner = owner;
    }

    /**
     * listSelector is created in buildFeatureSelector, so this may only be called after build.
     */
    public void setListDisabled(boolean disabled){
        listSelector.peekNode().setDisable(disabled);
    }

    public Pool getPool() {
        return pool;
    }

    public void setPool(Pool pool) {
        this.pool = pool;
    }


    /**
     * The two build helpers create the controls and listSelector that loadLogic writes into, so
     * loadLogic has to come last.
     */
    protected Parent build(){
        editorRootPanel = JFXLAF.Pn.borderPane();
        editorRootPanel.setTop(buildTopEditorPanel());
        editorRootPanel.setCenter(buildFeatureSelector());
        loadLogic();

        return editorRootPanel;
    }

    /**
     * Copies control values into the pool and gives the pool a random UUID id if it has none.
     */
    protected void savePoolLogic() {
        if (pool.getId() == null) {
            pool.setId(UUID.randomUUID().toString());
        }

        pool.getFeatures().clear();
        // Uses the unfiltered items of the target side, so selected features hidden by a list
        // filter are still kept in the pool.
        pool.getFeatures().addAll(listSelector.getTarget().peekUnfilteredItems());
        pool.setName(poolName.getText());
        pool.setUsageType(PoolUsageTypes.getEnum(poolTypeCombo.getSelectionModel().getSelectedItem()));
        // Set to true whatever the useLibrary checkbox shows.
        pool.setFetchFeaturesFromLibrary(true);
        pool.setConsumable(consumable.isSelected());

        if(!ammunitionType.getValue().isEmpty() || !ammunitionType.getValue().equalsIgnoreCase("none")){
            pool.setAmmunitionType(ammunitionType.getValue());
        }


        // The template name is written only when editing inside the library, which matches the
        // field being disabled otherwise.
        if(inLibrary){
            pool.setTemplateName(poolTemplateName.getText());
        }

        pool.setUseHigherLevel(useHigherLevel.isSelected());

        // Charges are read even while the spinners are disabled for at-will or equip types, so the
        // pool keeps whatever numbers they show.
        pool.setRemainingCharges(remainUsages.getIntegerNumber());
        pool.setTotalCharges(totalUsages.getIntegerNumber());

        pool.setCastAsLevel(castAsLevel.getIntegerNumber());
        pool.setCastAsClass(castAsClass.getSelectionModel().getSelectedItem());
        pool.setCustomCost(customsCosts);

    }

    /**
     * Fills the controls from the pool; a missing id is assigned here as well, so a new pool gets
     * an id even if it is never saved.
     */
    protected void loadLogic(){
        if(pool.getId()==null){
            pool.setId(UUID.randomUUID().toString());
        }

        poolName.setText(pool.getName());
        poolTypeCombo.getSelectionModel().select(pool.getUsageType().getName());

        String selected = poolTypeCombo.getSelectionModel().getSelectedItem();
        // At-will, on-equip and on-unequip pools take no charge counts, so both charge spinners
        // are disabled; any other type leaves them as they are.
        if(selected.equals(PoolUsageTypes.AT_WILL.getName()) || selected.equals(PoolUsageTypes.ON_EQUIP.getName()) ||selected.equals(PoolUsageTypes.ON_UNEQUIP.getName())){
            totalUsages.setDisable(true);
            remainUsages.setDisable(true);

        }
        // Charge values are still loaded into disabled spinners, so they show again if the user
        // switches to a counted type.
        totalUsages.setNumber(pool.getTotalCharges());
        remainUsages.setNumber(pool.getRemainingCharges());

        castAsLevel.setNumber(pool.getCastAsLevel());
        castAsClass.getSelectionModel().select(pool.getCastAsClass());

        customsCosts = pool.getCustomCost();

        if(pool.isAmmunition()){
            ammunitionType.setValue(pool.getAmmunitionType());
        }
        else{
            // Non-ammunition pools show "none", the first entry added to this combo in
            // buildTopEditorPanel.
            ammunitionType.setValue("none");
        }

    }

    private List<Feature> extractFeatures(List<FeatureBehavior> behaviors){
        List<Feature> features = new ArrayList<>();
        for(FeatureBehavior behavior: behaviors){
            features.add(behavior.getFeature());
        }

        return features;
    }

    private Node buildFeatureSelector() {

        // removeAll compares with Feature.equals and drops every matching occurrence; for example,
        // available [A, B, C] with the pool holding [B] gives source [A, C] and target [B].
        List<Feature> difference = new ArrayList<>(available);
        difference.removeAll(pool.getFeatures());

        listSelector = new FeatureListSelector(difference, pool.getFeatures());


        BorderPane headerPane = JFXLAF.Pn.borderPane();

        Label selectedHeader = JFXLAF.Lbl.Sty.boldHeader("Selected");

        HBox buttons = new HBox();

        Label costLabel = JFXLAF.Lbl.Sty.boldHeader("Edit cost: ");
        Button editCost = JFXLAF.Bttn.icon("edit");

        // The header above the selected list carries an edit button that opens the cost editor for
        // the current selection.
        editCost.setOnAction(event -> {
            runCostEditor();
        });

        buttons.getChildren().add(costLabel);
        buttons.getChildren().add(editCost);


        headerPane.setRight(buttons);
        headerPane.setLeft(selectedHeader);

        listSelector.setTargetHeader(headerPane);


        BorderPane pane = new BorderPane();
        pane.setCenter(listSelector.build());

        return pane;
    }

    /**
     * Syncs first, so the window sees a pair for each selected feature and none for removed ones;
     * its edits land in customsCosts, which savePoolLogic stores.
     */
    private void runCostEditor(){
        syncCostsList();
        FeatureCustomCostEditorWindow customCostEdiorWindow = new FeatureCustomCostEditorWindow(customsCosts, owner);
        customCostEdiorWindow.build();


    }

    // Adds default costs for newly selected features and drops costs of features no longer selected
    private void syncCostsList(){

        // The iterator's own remove is used so pairs can be dropped during the loop; removing from
        // the list directly here would raise ConcurrentModificationException.
        for (Iterator<SerializablePair<Feature, Integer>> iterator = customsCosts.iterator(); iterator.hasNext(); ) {
            SerializablePair<Feature, Integer> pair = iterator.next();
            if(!isStillSelected(pair.fst)){
                iterator.remove();
            }
        }

        // A selected feature counts as present when any pair matches it by equals or by same;
        // otherwise a pair with the feature's default getCost() is appended. With selected [A, B]
        // and costs [(A,5),(C,2)], the first pass drops C and this pass adds (B, B's cost), giving
        // [(A,5),(B,cost)].
        for(Feature feature : listSelector.getTarget().peekUnfilteredItems()){
            boolean contains = false;
            for (Iterator<SerializablePair<Feature, Integer>> iterator = customsCosts.iterator(); iterator.hasNext(); ) {
                SerializablePair<Feature, Integer> pair = iterator.next();
                if(pair.fst.equals(feature)){
                    contains=true;
                }
                else if(pair.fst.same(feature)){
                    contains = true;
                }
            }
            if(!contains){
                customsCosts.add(new SerializablePair(feature, feature.getCost()));
            }

            System.out.println("here");
        }
    }

    /**
     * Linear scan over the unfiltered target items using the same equals-or-same rule as
     * syncCostsList, so kept pairs and added pairs follow one notion of identity.
     */
    private boolean isStillSelected(Feature costFeature){
        for(Feature feature : listSelector.getTarget().peekUnfilteredItems()){
            if(costFeature.equals(feature) || costFeature.same(feature)){
                return true;
            }
        }
        return false;
    }

    private void runFeatureBehaviorEditors(){
        if(useLibrary.isSelected()){
        }

    }

    /**
     * Creates the header controls and sets several of them from the pool; loadLogic later writes
     * the name, type, charges, cast-as values and ammo type again.
     */
    private Node buildTopEditorPanel(){
        Label templateLabel = JFXLAF.Lbl.Sty.sectionHeader("Template");
        Label name = JFXLAF.Lbl.Sty.sectionHeader("Name");
        Label type = JFXLAF.Lbl.Sty.sectionHeader("Type");
        Label autoApplyOnAcquire = JFXLAF.Lbl.Sty.sectionHeader("Auto apply on acquire");
        Label applyOnceLabel = JFXLAF.Lbl.Sty.sectionHeader("Apply once");
        Label consumableLabel = JFXLAF.Lbl.Sty.sectionHeader("Consume on use");
        Label ammunitionLabel = JFXLAF.Lbl.Sty.sectionHeader("Counts as ammo type");
        Label usageLabel = JFXLAF.Lbl.Sty.sectionHeader("Usage");
        Label spellLabel = JFXLAF.Lbl.Sty.sectionHeader("Cast as ");
        Label levelLabel = JFXLAF.Lbl.Sty.sectionHeader("level ");

        consumable = JFXLAF.Check.defaultImages();
        consumable.setSelected(pool.isConsumable());


        ammunitionType = JFXLAF.Combo.defaultStyle();
        ammunitionType.getItems().add("none");
        // Choices are "none" followed by each entry of ItemTemplate.AMMO_TYPES.
        ItemTemplate.AMMO_TYPES.forEach(t -> ammunitionType.getItems().add(t));


        poolTemplateName = JFXLAF.TxtField.defaultStyle();
        poolTemplateName.setText(pool.getTemplateName());
        poolTemplateName.setId("feature_lib_edit_header_name_input");
        // Editable only inside the library, since savePoolLogic only writes the template name
        // there.
        poolTemplateName.setDisable(!inLibrary);


        poolName = JFXLAF.TxtField.defaultStyle();
        poolName.setText(pool.getName());
        poolName.setId("feature_lib_edit_header_name_input");

        poolTypeCombo = JFXLAF.Combo.defaultStyle();
        poolTypeCombo.setId("feature_lib_edit_header_type_combo");
        poolTypeCombo.getItems().addAll(PoolUsageTypes.listValues());
        poolTypeCombo.getSelectionModel().select(pool.getUsageType().getName());

        // This listener only logs the change; enabling of the charge spinners is handled by
        // setOnAction below.
        poolTypeCombo.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> ov, String oldValue, String newValue) {
                lg.debug("ov " + ov + "nv " + newValue) ;
            }
        });

        totalUsages = new JFXSpinnerNumberField();
        totalUsages.setId("feature_lib_edit_total_input");
        totalUsages.setMinimalValue(0);

        remainUsages = new JFXSpinnerNumberField();
        remainUsages.setId("feature_lib_edit_total_input");
        remainUsages.setMinimalValue(0);

        // Runs whenever the user picks a type; it applies the same rule as loadLogic but also
        // re-enables both spinners for counted types.
        poolTypeCombo.setOnAction(event -> {
            String selected = poolTypeCombo.getSelectionModel().getSelectedItem();
            if(selected.equals(PoolUsageTypes.AT_WILL.getName()) || selected.equals(PoolUsageTypes.ON_EQUIP.getName()) ||selected.equals(PoolUsageTypes.ON_UNEQUIP.getName())){
               totalUsages.setDisable(true);
               remainUsages.setDisable(true);

            }
            else{
                totalUsages.setDisable(false);
                remainUsages.setDisable(false);
            }
        });

        useHigherLevel = JFXLAF.Check.defaultImages();
        useHigherLevel.setText("Use class level if higher");
        useHigherLevel.setSelected(pool.isUseHigherLevel());

        castAsLevel =  new JFXSpinnerNumberField();
        castAsLevel.setId("feature_lib_edit_total_input");
        castAsLevel.setMinimalValue(0);

        castAsClass = JFXLAF.Combo.defaultStyle();
        castAsClass.setId("feature_lib_edit_header_type_combo");
        // "None" comes first, followed by the name of each installed creature class from the app's
        // binder.
        castAsClass.getItems().add("None");
        for(CreatureClassTemplate template : this.app.accessBinder_CreatureClass().accessInstalledClasses()){
            castAsClass.getItems().add(template.accessName());
        }
        new AutoCompleteComboBoxListener<>(castAsClass);


        // GridPane.add takes column then row; rows 5 and 6 get no controls, so a gap is left
        // before the consume, ammo and usage rows, and remaining charges sit in column 0 beside
        // total charges in column 1.
        GridPane gridPane = JFXLAF.Pn.Grd.defaultPadding();
        gridPane.setId("feature_lib_edit_header_gridpane");
        gridPane.add(name, 0, 0);
        gridPane.add(poolName, 0, 1);
        gridPane.add(templateLabel, 2, 0);
        gridPane.add(poolTemplateName, 2, 1);
        gridPane.add(type, 1, 0);
        gridPane.add(poolTypeCombo, 1, 1);
        gridPane.add(spellLabel, 0, 2);
        gridPane.add(castAsClass, 0, 3);
        gridPane.add(levelLabel, 1, 2);
        gridPane.add(castAsLevel, 1, 3);
        gridPane.add(useHigherLevel, 1, 4);
        gridPane.add(consumableLabel, 0, 7);
        gridPane.add(consumable, 1, 7);
        gridPane.add(ammunitionLabel, 0, 8);
        gridPane.add(ammunitionType, 1, 8);
        gridPane.add(usageLabel, 0, 9);
        gridPane.add(remainUsages, 0, 10);
        gridPane.add(totalUsages, 1, 10);

        return gridPane;
    }

}
