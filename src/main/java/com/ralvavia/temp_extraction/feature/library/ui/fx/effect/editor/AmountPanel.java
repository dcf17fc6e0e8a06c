/*
 * Editor panel for how a feature is used: its usage type, cost, total uses or a shared pool, and
 * recharge rules when the type is Charge. buildContent creates the usage row, wires its handlers
 * and then calls loadSettings to fill it from the behavior. saveSettings copies the control values
 * back into the behavior's usage data. The recharge row is built on demand by buildRecharge and
 * removed when another type is chosen, so its controls exist only after Charge has been selected
 * or loaded.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.effect.editor;

import com.ralvavia.temp_extraction.feature.library.ui.fx.elements.JFXSpinnerNumberField;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.controlsfx.control.RangeSlider;

public class AmountPanel extends AbstractFeatureEditorPanel
{
    private VBox vBox;
    private HBox usage;
    /**
     * Recharge row, present in vBox only while the usage type is Charge.
     */
    private HBox recharge;

    private ComboBox<String> usageType;
    private TextField cost;
    private CheckBox usePool;
    private ComboBox<String> pool;
    private JFXSpinnerNumberField totalUsages;

    private Label rechargeLabel;
    private ComboBox<String> rechargeOn;
    private Label equalationLabel;
    private TextField diceEqualation;
    private Label rangeLabel;
    private RangeSlider rangeSlider;

    public AmountPanel(AbstractApp app, FeatureBehavior behavior)
    {
        super(app, behavior);
    }

    @Override
    public void saveSettings(FeatureBehavior behavior)
    {
        // Type, cost and total are saved for every type; the total is stored even when a pool is
        // used, since the pool box only changes whether the field is enabled.
        behavior.getFeatureUsage().setType(usageType.getSelectionModel().getSelectedItem());
        behavior.getFeatureUsage().setCost(cost.getText());
        behavior.getFeatureUsage().setUsesTotal(totalUsages.getIntegerNumber());
        final String item = usageType.getSelectionModel().getSelectedItem();
        // An unchecked pool box clears the pool source, and loadSettings treats a null source as
        // not using a pool.
        if (usePool.isSelected())
            behavior.getFeatureUsage().setPoolSource(pool.getSelectionModel().getSelectedItem());
        else
            behavior.getFeatureUsage().setPoolSource(null);
        // Recharge controls are read only for Charge, because buildRecharge creates them only
        // then; the slider's double values are cut to ints.
        if (null != item && item.equals("Charge"))
        {
            behavior.getFeatureUsage().setRechargeOn(rechargeOn.getSelectionModel().getSelectedItem());
            behavior.getFeatureUsage().setUsesTotal(totalUsages.getIntegerNumber());
            behavior.getFeatureUsage().setRechargeDieEqualation(diceEqualation.getText());
            behavior.getFeatureUsage().setRechargeRangeMax((int) rangeSlider.getHighValue());
            behavior.getFeatureUsage().setRechargeRangeMin((int) rangeSlider.getLowValue());
        }
    }

    @Override
    public void loadSettings(FeatureBehavior behavior)
    {
        usageType.getSelectionModel().select(behavior.getFeatureUsage().getType());
        cost.setText(behavior.getFeatureUsage().getCost());
        // A stored pool source checks the pool box and disables the total field, as the box's own
        // handler does on a click.
        if (null != behavior.getFeatureUsage().getPoolSource())
        {
            usePool.setSelected(true);
            totalUsages.setDisable(true);
            pool.setDisable(false);
            pool.getSelectionModel().select(behavior.getFeatureUsage().getPoolSource());
        }
        else
        {
            pool.setDisable(true);
            totalUsages.setDisable(false);
            totalUsages.setNumber(behavior.getFeatureUsage().getUsesTotal());
        }
        // For Charge the recharge row is built first, so its controls exist before the stored
        // values are written into them.
        if (null != behavior.getFeatureUsage().getType() && behavior.getFeatureUsage().getType().equals("Charge"))
        {
            buildRecharge(vBox,behavior);
            rechargeOn.getSelectionModel().select(behavior.getFeatureUsage().getRechargeOn());
            diceEqualation.setText(behavior.getFeatureUsage().getRechargeDieEqualation());
            rangeSlider.setHighValue(behavior.getFeatureUsage().getRechargeRangeMax());
            rangeSlider.setLowValue(behavior.getFeatureUsage().getRechargeRangeMin());
        }
    }

    @Override
    public Node buildContent(FeatureBehavior behavior)
    {
        // vBox must exist before loadSettings runs, because loading a Charge type adds the
        // recharge row to it.
        vBox = new VBox();
        usage = new HBox();
        usage.setId("feature_lib_edit_amout_hbox");
        final Label useLabel = JFXLAF.Lbl.Sty.sectionHeader("Use ");
        final Label consLabel = JFXLAF.Lbl.Sty.sectionHeader("Cost ");
        final Label totalLabel = JFXLAF.Lbl.Sty.sectionHeader("Total");
        final Label usePoolLabel = JFXLAF.Lbl.Sty.sectionHeader("Use Pool");
        totalUsages = new JFXSpinnerNumberField();
        totalUsages.setId("feature_lib_edit_total_input");
        totalUsages.setMinimalValue(0);
        usageType = JFXLAF.Combo.defaultStyle();
        usageType.setId("feature_lib_edit_usage_type_combo");
        try
        {
            // Usage type names come from a rules field looked up by name; if the lookup or the
            // cast fails, the combo is left empty.
            usageType.getItems().addAll((String[]) Rules.getInstance().getFieldValue("Rules.Uses.NAMES"));
        }
        catch (Exception ignored)
        {

        }
        // Picking Charge builds a fresh recharge row; any other type removes the row from the box.
        usageType.setOnAction(event ->
        {
            final String item = usageType.getSelectionModel().getSelectedItem();
            if (item.equals("Charge"))
                buildRecharge(vBox,behavior);
            else
                vBox.getChildren().remove(recharge);
        });

        cost = JFXLAF.TxtField.defaultStyle();
        usePool = JFXLAF.Check.defaultImages();
        pool = JFXLAF.Combo.defaultStyle();
        // Pool choices are the names of the feature pools in the app's common feature library
        // data.
        app.accessFeatureBehaviorLibrary().getFeatureLibraryCommonData().getFeaturePools().forEach(p -> pool.getItems().add(p.getName()));
        usePool.setOnAction(event ->
        {
            if (usePool.isSelected())
            {
                totalUsages.setDisable(true);
                pool.setDisable(false);
            }
            else
            {
                totalUsages.setDisable(false);
                pool.setDisable(true);
            }
        });
        usage.getChildren().addAll(useLabel, usageType, consLabel, cost, totalLabel, totalUsages, usePoolLabel, usePool, pool);
        vBox.getChildren().addAll(usage);
        // Loads only after every usage control is created and placed, because loadSettings writes
        // into them.
        loadSettings(behavior);
        return vBox;
    }

    /**
     * Rebuilds the recharge row from scratch. The old row is removed first so that repeated Charge
     * selections never stack rows; then new controls are set up from rule values and the row is
     * appended to the parent. The new row is both kept in the recharge field and returned.
     */
    private HBox buildRecharge(VBox parent,FeatureBehavior behavior)
    {
        parent.getChildren().remove(recharge);
        recharge = new HBox();
        rechargeLabel = JFXLAF.Lbl.Sty.sectionHeader("Recharge on:");
        equalationLabel = JFXLAF.Lbl.Sty.sectionHeader("equation:");
        rangeLabel = JFXLAF.Lbl.Sty.sectionHeader("in range:");
        diceEqualation = JFXLAF.TxtField.defaultStyle();
        rechargeOn = JFXLAF.Combo.defaultStyle();
        try
        {
            final Integer max = (Integer) Rules.getInstance().getFieldValue("Rules.FeatureRecharge.RECHARGE_MAX");
            final Integer min = (Integer) Rules.getInstance().getFieldValue("Rules.FeatureRecharge.RECHARGE_MIN");
            final String[] conditions = (String[]) Rules.getInstance().getFieldValue("Rules.FeatureRecharge.CONDITIONS");
            final String onroll = (String) Rules.getInstance().getFieldValue("Rules.FeatureRecharge.ON_ROLL");
            // The slider spans the rule's min to max and starts with the whole range selected.
            rangeSlider = new RangeSlider(min, max, min, max);
            rangeSlider.setShowTickMarks(true);
            rangeSlider.setShowTickLabels(true);
            rangeSlider.setBlockIncrement(1);

            rechargeOn.getItems().addAll(conditions);
            rechargeOn.getSelectionModel().selectFirst();
            // The dice equation is editable only while the chosen condition equals the rule's
            // on-roll value.
            rechargeOn.setOnAction(event ->
                    {
                        if (rechargeOn.getSelectionModel().getSelectedItem().equals(onroll))
                            diceEqualation.setDisable(false);
                        else
                            diceEqualation.setDisable(true);
                    }
            );
        }
        catch (Exception ignored)
        {

        }
        recharge.getChildren().addAll(rechargeLabel, rechargeOn, equalationLabel, diceEqualation, rangeLabel, rangeSlider);
        parent.getChildren().add(recharge);
        parent.requestLayout();
        return recharge;
    }
}
