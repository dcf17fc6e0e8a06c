/*
 * Provides a Swing panel for editing up to two saving throws (DC, save kind and result) on the
 * feature behavior being applied. buildSubBody creates a Settings panel. Settings reads the
 * feature usage once to work out which saves exist, builds the widgets, lays them out in one
 * column or a 3x3 grid, and then loads the current model values. commit writes the edited values
 * back to the primary and/or secondary save according to that choice, marks every effect in
 * progress for full recalculation, and tells the parent decision that the behavior changed. The
 * collapsed view shows the behavior's saves text, shortened for display.
 */
package com.ralvavia.temp_extraction.feature.library.ui.decision;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffectInProgress;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.decision.DecisionVCSubBody;
import com.calsatro.d20.common.lf.D20TextFieldWithTumbler;
import com.calsatro.d20.common.lf.D20TumblerListener;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class DecisionSubBody_Saves extends DecisionVCSubBody {
    /**
     * Created in buildSubBody and null until then, so commit must not run before the sub-body has
     * been built.
     */
    private DecisionSubBody_Saves.Settings settings;
    /**
     * Captured once in the constructor and read only by accessCollapsedView; the other methods
     * fetch the feature from the decision on each call.
     */
    private FeatureBehaviorInProgress inProgress;

    /**
     * The feature in progress is read from the decision during construction, so the decision must
     * already hold it at that point.
     */
    public DecisionSubBody_Saves(DecisionVC_AbstractApplyFeature decision) {
        super(decision, decision);
        this.inProgress = this.accessFeatureInProgress();
    }

    /**
     * Used as the preferred size of the layout area that buildContentBins returns.
     */
    public static Dimension defineSize() {
        return new Dimension(280, 200);
    }

    /**
     * Asks the decision for the feature on every call instead of caching it, so the result follows
     * whatever the decision currently holds.
     */
    public FeatureBehaviorInProgress accessFeatureInProgress() {
        return ((DecisionVC_AbstractApplyFeature)this.accessDecision()).accessFeatureInProgress();
    }

    protected String defineTitle() {
        return "Saves Editor";
    }

    /**
     * Each call replaces the Settings panel, and commit reads whichever panel was built last.
     */
    protected JComponent buildSubBody() {
        this.settings = new DecisionSubBody_Saves.Settings(this.accessFeatureInProgress());
        return this.settings;
    }

    public void commit() throws UserVisibleException, UserCancelledException {
        // useSaves follows the encoding on Settings.useSaves. The primary values are written back
        // only when it is 1 or 3.
        if (this.settings.getUseSaves() == 1 || this.settings.getUseSaves() == 3) {
            // getPrimaryDC parses the field with Integer.valueOf, so empty or non-numeric text
            // throws NumberFormatException out of commit before anything else is written. The save
            // type stored is the selected combo index, cast to byte.
            this.accessFeatureInProgress().getBehavior().getFeatureUsage().getPrimarySave().getSaveDC().setValueOrExpression(this.settings.getPrimaryDC());
            this.accessFeatureInProgress().getBehavior().getFeatureUsage().getPrimarySave().setSaveType((byte)this.settings.getPrimaryType());
            this.accessFeatureInProgress().getBehavior().getFeatureUsage().getPrimarySave().setSaveResult(this.settings.getPrimaryResult());
        }

        // Values 2 and 3 both include the secondary save, and only in those cases does the
        // secondary DC field exist.
        if (this.settings.getUseSaves() > 1) {
            this.accessFeatureInProgress().getBehavior().getFeatureUsage().getSecondarySave().getSaveDC().setValueOrExpression(this.settings.getSecondaryDC());
            this.accessFeatureInProgress().getBehavior().getFeatureUsage().getSecondarySave().setSaveType((byte)this.settings.getSecondaryType());
            this.accessFeatureInProgress().getBehavior().getFeatureUsage().getSecondarySave().setSaveResult(this.settings.getSecondaryResult());
        }

        // Casts to the narrower parent type, so commit needs the decision to be a
        // DecisionVC_ParentApplyFeature or it throws ClassCastException.
        DecisionVC_ParentApplyFeature decision = (DecisionVC_ParentApplyFeature)this.accessDecision();
        // changed only queues its work with SwingUtilities.invokeLater, so the effect flags set in
        // the loop below are already in place when that queued work runs.
        decision.changed(decision.accessFeatureInProgress().getBehavior());

        // Flagging each effect as needing a full recalculation and as unresolved keeps the
        // parent's recalculation from reusing results that were computed with the old save values.
        for (FeatureEffectInProgress feig : this.accessFeatureInProgress().getEffectInProgresses()) {
            feig.getEffect().setTotalRecalculationRequired(true);
            feig.getEffect().setResolved(false);
        }

        decision.changed(this.accessFeatureInProgress().getBehavior());
        // Refreshes the collapsed views of the impact, overcasting and saves sub-bodies.
        decision.update();
    }

    /**
     * For example, a saves text of 50 characters shows its first 42 characters followed by " ...",
     * while a text of 42 characters or fewer is shown unchanged. The tooltip always shows the full
     * text.
     */
    protected JComponent accessCollapsedView() {
        int max = 42;
        JLabel dc = D20LF.L.labelCommon("", 2, 16);
        String saves = this.inProgress.getSaves();
        if (saves.length() > max) {
            dc.setText(saves.substring(0, max) + " ...");
        }
        else {
            dc.setText(saves);
        }

        dc.setToolTipText(saves);
        return dc;
    }

    /**
     * Holds the editing widgets. useSaves is worked out only once, in buildContentBins, so the
     * layout does not follow later changes to which saves the feature has.
     */
    private class Settings extends JComponent {
        /**
         * These three captions are the row headers, in the same order as the components in
         * PrimaryContents and SecondaryContents.
         */
        private String DC = "DC";
        private String Versus = "VS";
        private String Type = "Type";
        private JTextField _textPrimaryDC;
        private JTextField _textSecondaryDC;
        private JComboBox _comboPrimaryType;
        private JComboBox _comboSecondaryType;
        private JComboBox _comboPrimaryResult;
        private JComboBox _comboSecondaryResult;
        // 0 = none, 1 = primary only, 2 = secondary only, 3 = both
        private int useSaves;
        /**
         * Save names shown in both type combos. The selected index, not the name, is what commit
         * stores as the save type.
         */
        private String[] saves;
        private String[] types;
        private FeatureBehaviorInProgress inProgress;

        public Settings(FeatureBehaviorInProgress inProgress) {
            this.inProgress = inProgress;
            this.saves = new String[]{"Fort", "Ref", "Will"};

            // If the Rules lookup or the cast to String[] fails, the three default names are used
            // instead.
            try {
                this.saves = ((String[])Rules.getInstance().getFieldValue("Rules.Save.NAMES"));
            } catch (Exception e) {
                this.saves = new String[]{"Fort", "Ref", "Will"};
            }

            // Index 0 is "Negates" and index 1 is "Half". getPrimaryResult returns the item text,
            // so the stored result is one of these two strings.
            this.types = new String[]{"Negates", "Half"};
            this.buildContent();
        }

        public int getUseSaves() {
            return this.useSaves;
        }

        /**
         * Returns the selected index, which JComboBox reports as -1 when nothing is selected.
         */
        public int getPrimaryType() {
            return this._comboPrimaryType.getSelectedIndex();
        }

        public int getSecondaryType() {
            return this._comboSecondaryType.getSelectedIndex();
        }

        public String getPrimaryResult() {
            return (String)this._comboPrimaryResult.getSelectedItem();
        }

        public String getSecondaryResult() {
            return (String)this._comboSecondaryResult.getSelectedItem();
        }

        /**
         * Integer.valueOf throws NumberFormatException on empty or non-numeric text. Only the
         * tumbler path (updatePDC) tolerates bad text.
         */
        public int getPrimaryDC() {
            return Integer.valueOf(this._textPrimaryDC.getText());
        }

        public int getSecondaryDC() {
            return Integer.valueOf(this._textSecondaryDC.getText());
        }

        /**
         * buildContentBins must run before updateView, because updateView writes into the fields
         * that buildContentBins creates.
         */
        private void buildContent() {
            this.setLayout(new BorderLayout());
            this.add(this.buildContentBins(), "Center");
            PanelFactory.fixHeight(this, 150);
            this.updateView();
        }

        private JComponent buildContentBins() {
            String[] headers = new String[]{this.DC, this.Versus, this.Type};
            // Example: if the usage has a save and only the secondary save has one, the result is
            // 2; if both do, it is 3. If the outer hasSavingThrow is false, the result stays 0
            // whatever the individual saves report.
            this.useSaves = 0;
            if (DecisionSubBody_Saves.this.accessFeatureInProgress().getBehavior().getFeatureUsage().hasSavingThrow()) {
                if (DecisionSubBody_Saves.this.accessFeatureInProgress().getBehavior().getFeatureUsage().getPrimarySave().hasSavingThrow()) {
                    this.useSaves = 1;
                }

                if (DecisionSubBody_Saves.this.accessFeatureInProgress().getBehavior().getFeatureUsage().getSecondarySave().hasSavingThrow()) {
                    if (this.useSaves == 1) {
                        this.useSaves = 3;
                    }
                    else {
                        this.useSaves = 2;
                    }
                }
            }

            // The primary DC field is created even when useSaves is 0, because the layout and
            // updateView always use it.
            this._textPrimaryDC = D20LF.T.fieldNonNegInt(String.valueOf(this.inProgress.getBehavior().getFeatureUsage().getPrimarySave().getSaveDC().getValue()), 18);
            // The secondary text field and its tumbler exist only when useSaves > 1 and are null
            // otherwise, which is why every later use of them checks useSaves first.
            if (this.useSaves > 1) {
                this._textSecondaryDC = D20LF.T.fieldNonNegInt(String.valueOf(this.inProgress.getBehavior().getFeatureUsage().getSecondarySave().getSaveDC().getValue()), 18);
            }

            this._comboPrimaryType = D20LF.Spcl.combo(this.saves);
            if (this.useSaves > 1) {
                this._comboPrimaryType.setSelectedIndex(this.inProgress.getBehavior().getFeatureUsage().getPrimarySave().getSaveType());
            }

            this._comboSecondaryType = D20LF.Spcl.combo(this.saves);
            if (this.useSaves > 1) {
                this._comboSecondaryType.setSelectedIndex(this.inProgress.getBehavior().getFeatureUsage().getSecondarySave().getSaveType());
            }

            this._comboPrimaryResult = D20LF.Spcl.combo(this.types);
            String result = this.inProgress.getBehavior().getFeatureUsage().getPrimarySave().getSaveResult();
            // Any result other than "negates", compared case-insensitively, selects "Half". For
            // example, "NEGATES" gives index 0, while "half", "" or none (a feature without a
            // save) gives 1.
            if ("negates".equalsIgnoreCase(result)) {
                this._comboPrimaryResult.setSelectedIndex(0);
            }
            else {
                this._comboPrimaryResult.setSelectedIndex(1);
            }

            this._comboSecondaryResult = D20LF.Spcl.combo(this.types);
            if (this.useSaves > 1) {
                // The call is made on result itself, so a null secondary result throws
                // NullPointerException. Otherwise it is matched case-insensitively in the same way
                // as the primary result.
                result = this.inProgress.getBehavior().getFeatureUsage().getSecondarySave().getSaveResult();
                if (result.equalsIgnoreCase("negates")) {
                    this._comboSecondaryResult.setSelectedIndex(0);
                }
                else {
                    this._comboSecondaryResult.setSelectedIndex(1);
                }
            }

            // Tumbler with step 1, whose listener shifts the DC text by the delta it reports.
            D20TextFieldWithTumbler pdc = new D20TextFieldWithTumbler(this._textPrimaryDC, 1, this.getPrimaryDCListener());
            D20TextFieldWithTumbler sdc = null;
            if (this.useSaves > 1) {
                sdc = new D20TextFieldWithTumbler(this._textSecondaryDC, 1, this.getSecondaryDCListener());
            }

            // Index r of each array pairs with headers[r]: DC field, save-type combo, then result
            // combo.
            JComponent[] PrimaryContents = new JComponent[]{pdc, this._comboPrimaryType, this._comboPrimaryResult};
            JComponent[] SecondaryContents = null;
            if (this.useSaves > 1) {
                SecondaryContents = new JComponent[]{sdc, this._comboSecondaryType, this._comboSecondaryResult};
            }

            JComponent area = null;
            // With two saves, a 3x3 grid holds one row per header: the caption, then the primary
            // widget, then the secondary widget.
            if (this.useSaves > 1) {
                area = PanelFactory.newClearPanel(new GridLayout(3, 3, 1, 1));
            }
            else {
                area = PanelFactory.newClearPanel(new BorderLayout(0, 6));
            }

            area.setBorder(D20LF.Brdr.padded(2));
            // useSaves 0 or 1 gives a single labeled column. Values 2 and 3 use the grid, so the
            // primary column is shown there even when useSaves is 2.
            if (this.useSaves < 2) {
                area.add(D20LF.Pnl.labeled(headers, PrimaryContents), "Center");
            }
            else {
                // Cells are added row by row because GridLayout fills each row from left to right.
                for(int r = 0; r < headers.length; ++r) {
                    area.add(D20LF.L.labelCommon(headers[r]));
                    area.add(PrimaryContents[r]);
                    area.add(SecondaryContents[r]);
                }
            }

            area.setPreferredSize(DecisionSubBody_Saves.defineSize());
            return area;
        }

        private D20TumblerListener getPrimaryDCListener() {
            return (delta) -> {
                this.updatePDC(delta);
            };
        }

        private D20TumblerListener getSecondaryDCListener() {
            return (delta) -> {
                this.updateSDC(delta);
            };
        }

        /**
         * Example: text "12" with delta -1 gives 11. Text "1" with delta -1 gives 0, which is
         * raised to 1. Text that cannot be parsed counts as 0, so a delta of +1 or -1 both give 1.
         */
        private void updatePDC(int delta) {
            int current = 0;

            try {
                current = Integer.parseInt(this._textPrimaryDC.getText());
            } catch (Exception e) {
            }

            current += delta;
            if (current <= 0) {
                current = 1;
            }

            this._textPrimaryDC.setText(Integer.toString(current));
        }

        /**
         * Same rules as updatePDC, applied to the secondary DC field, which exists only when
         * useSaves > 1.
         */
        private void updateSDC(int delta) {
            int current = 0;

            try {
                current = Integer.parseInt(this._textSecondaryDC.getText());
            } catch (Exception e) {
            }

            current += delta;
            if (current <= 0) {
                current = 1;
            }

            this._textSecondaryDC.setText(Integer.toString(current));
        }

        private void updateVs(int delta) {
        }

        private void updateType(String type) {
        }

        /**
         * Loads the model's current values into the widgets. The secondary values are loaded only
         * when useSaves > 1, since the secondary DC field may be null otherwise.
         */
        public void updateView() {
            this._textPrimaryDC.setText(String.valueOf(DecisionSubBody_Saves.this.accessFeatureInProgress().getBehavior().getFeatureUsage().getPrimarySave().getSaveDC()));
            this._comboPrimaryType.setSelectedIndex(DecisionSubBody_Saves.this.accessFeatureInProgress().getBehavior().getFeatureUsage().getPrimarySave().getSaveType());
            // setSelectedItem on a non-editable JComboBox leaves the selection unchanged when the
            // string is not one of the items. For example, "negates" in lower case keeps the index
            // chosen in buildContentBins.
            this._comboPrimaryResult.setSelectedItem(DecisionSubBody_Saves.this.accessFeatureInProgress().getBehavior().getFeatureUsage().getPrimarySave().getSaveResult());
            if (this.useSaves > 1) {
                this._textSecondaryDC.setText(String.valueOf(DecisionSubBody_Saves.this.accessFeatureInProgress().getBehavior().getFeatureUsage().getSecondarySave().getSaveDC()));
                this._comboSecondaryType.setSelectedIndex(DecisionSubBody_Saves.this.accessFeatureInProgress().getBehavior().getFeatureUsage().getSecondarySave().getSaveType());
                this._comboSecondaryResult.setSelectedItem(DecisionSubBody_Saves.this.accessFeatureInProgress().getBehavior().getFeatureUsage().getSecondarySave().getSaveResult());
            }

            // Revalidates and repaints so the new values and any layout change are shown.
            this.validate();
            this.repaint();
        }
    }
}
