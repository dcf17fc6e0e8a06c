/*
 * Sorts the targets of a feature in progress into bins by their primary saving throw, and lets the
 * user force a result. If the behavior's primary save has a saving throw, there are two
 * side-by-side bins, made and failed; otherwise one no-save bin lists every target. The bins map
 * holds each bin's inner box, and updateView clears and refills those boxes from the parent's
 * targets and from the impact data that is keyed by creature UIN. Each row in a made or failed bin
 * has a mini button that marks the creature as forced, sets its saved flag and asks the parent to
 * recalculate that creature.
 */
package com.ralvavia.temp_extraction.feature.library.ui.decision;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.CreaturesFeatureImpactData;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.lf.D20PopupGump;
import com.calsatro.d20.common.lf.D20TextFieldWithTumbler;
import com.calsatro.d20.common.lf.D20TumblerListener;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;
import com.lorbenix.jadvanced.graphics.IconFactory;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.JTextField;

public class CreatureSaveBinPanel extends JComponent {


    /**
     * These strings are both the keys of the bins map and the bin titles, and CreatureView
     * compares against them to choose its button.
     */
    public static final String MADE = "Made Save";
    public static final String FAIL = "Failed Save";
    public static final String NO_SAVE = "No Save";


    private final DM _dm;
    /**
     * Filled only by buildBin, so its keys are either MADE and FAIL or just NO_SAVE.
     */
    private Map<String, JComponent> bins;

    private DecisionSubBody_FeatureImpact parent;
    /**
     * Fixed at construction, this flag chooses the bin layout and whether rows get override
     * buttons.
     */
    private boolean haveSave;

    public CreatureSaveBinPanel(DecisionSubBody_FeatureImpact parent){
        this._dm = parent.accessDM();
        this.parent = parent;
        this.bins = new HashMap<>();

        FeatureBehavior behavior = parent.accessFeatureInProgress().getBehavior();
        // Must be computed before buildContent, because buildContentBins branches on it.
        haveSave = behavior.getFeatureUsage()
                .getPrimarySave().hasSavingThrow();

        buildContent();
    }

    private void buildContent() {
        setLayout(new BorderLayout());
        add(buildContentBins(), BorderLayout.CENTER);

        PanelFactory.fixHeight(this, 150);

        // At this point the bins are not laid out yet, so their widths read as 0 and the rows keep
        // their own widths.
        updateView();
    }

    private JComponent buildContentBins() {
        if(!haveSave){
            return buildBin(NO_SAVE, NO_SAVE);
        }

        // GridLayout(1,0,2,0) means one row with one column per added component and a 2-pixel gap,
        // so the two bins share the width equally.
        final JComponent area = PanelFactory.newClearPanel(new GridLayout(1,0,2,0));

        // This local array hides the bins field inside this method, but buildBin still registers
        // each box in the field map.
        String[] bins = new String[]{MADE, FAIL};

        for(int i = 0; i < bins.length; i++){
            String key = bins[i];
            area.add(buildBin(key, key));
        }

        return area;
    }

    /**
     * The inner box is registered under its key before it is wrapped. Placing it at NORTH of the
     * background panel stacks rows from the top instead of stretching them. Only vertical
     * scrolling is allowed, which is why the rows are given the bin's width.
     */
    private JComponent buildBin(String key, String title) {
        JComponent areaBin = Box.createVerticalBox();
        bins.put(key, areaBin);

        JPanel area = LAF.Area.Background.one();
        area.setBorder(D20LF.Brdr.padded(2));
        area.add(areaBin, BorderLayout.NORTH);

        JScrollPane sPane = LAF.Area.sPane(area, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        JComponent areaBoom = PanelFactory.newClearPanel(new BorderLayout(0,2));
        areaBoom.add(D20LF.L.labelCommon_Left(title), BorderLayout.NORTH);
        areaBoom.add(sPane, BorderLayout.CENTER);
        return areaBoom;
    }

    /**
     * Safe to call repeatedly, because each bin is emptied before it is refilled.
     */
    public void updateView(){
        for(Map.Entry<String,JComponent> binEntry : bins.entrySet()){
            binEntry.getValue().removeAll();

            // Each creature view is fixed to the bin's current width, once the bin has one.
            int binWidth = binEntry.getValue().getSize().width;

            // Any key other than MADE or FAIL is filled as the no-save bin.
            if(binEntry.getKey().equals(MADE)){
                fillSavedBin(binWidth, binEntry.getValue());
            }
            else if(binEntry.getKey().equals(FAIL)){
                fillFaileddBin(binWidth, binEntry.getValue());
            }
            else{
                fillNoSavedBin(binWidth, binEntry.getValue());
            }
        }

        // After removeAll and add, validate lays out the new rows and repaint shows them.
        validate();
        repaint();

    }

    private void fillSavedBin(int binWidth, JComponent bin) {
        // Requires every target to have an entry in the impact data map under its UIN, since the
        // entry is read without a null check.
        for(AbstractCreatureInPlay creatureInPlay : parent.getTargets()){
            if((parent.accessFeatureInProgress()
                    .getImpactDataMap().get(creatureInPlay.getUIN()))
                    .isSavedPrimary()) {
                CreatureView view = new CreatureView(creatureInPlay, MADE);
                if (binWidth > 0) PanelFactory.fixWidth(view, binWidth);
                bin.add(view);
            }
        }
    }

    /**
     * Takes exactly the targets whose saved flag is false, the complement of the made bin, so each
     * target appears in one of the two bins.
     */
    private void fillFaileddBin(int binWidth, JComponent bin) {
        for(AbstractCreatureInPlay creatureInPlay : parent.getTargets()){
            if(!(parent.accessFeatureInProgress()
                    .getImpactDataMap().get(creatureInPlay.getUIN()))
                    .isSavedPrimary()){
                CreatureView view = new CreatureView(creatureInPlay, FAIL);
                if (binWidth > 0) PanelFactory.fixWidth(view, binWidth);
                bin.add(view);
            }
        }
    }

    /**
     * Lists every target whatever its impact data says.
     */
    private void fillNoSavedBin(int binWidth, JComponent bin) {
        for(AbstractCreatureInPlay creatureInPlay : parent.getTargets()){
            CreatureView view = new CreatureView(creatureInPlay, NO_SAVE);
            if (binWidth > 0) PanelFactory.fixWidth(view, binWidth);
            bin.add(view);

        }
    }

    /**
     * Shows a creature image scaled to 32 by 32 as a clickable label with a hand cursor, with a
     * tooltip when the DM has tooltips on.
     */
    private class TargetedCreature extends JLabel {

        private final AbstractCreatureInPlay _ctr;
        private final Long _UIN;

        private TargetedCreature(AbstractCreatureInPlay ctr) {
            super(IconFactory.newImageIcon(_dm.accessImageProvider().getCreatureImage(ctr.getImageID()), new Dimension(32, 32), D20LF.OBS));
            this._ctr = ctr;

            _UIN = new Long(ctr.getUIN());
            if (ctr != null) {
                new ButtonMimicAdapter(this, new OverrideDeltaDueAction());
                if (_dm.showTooltips()) {
                    setToolTipText(ctr.declareTooltip(_dm));
                }
                setCursor(new Cursor(Cursor.HAND_CURSOR));
            }
        }

        private class OverrideDeltaDueAction extends AbstractAction {

            public void actionPerformed(ActionEvent ae) {
            }
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);

            Dimension size = getSize();

            Graphics2D g2 = (Graphics2D) g;
            // Paints the UIN over the icon with a text size of half the label height, for example
            // 16 for a 32-pixel label.
            if (_dm.isCreatureIDShowing()) {
                D20LF.FX.paintMessageOverAlpha(g2, _UIN
                        .toString(), new Rectangle(0, 0, size.width,
                        size.height), size.height / 2);
            }
        }
    }

    /**
     * A single row with the creature's icon and name, plus an override button in the made and
     * failed bins.
     */
    private class CreatureView extends JComponent {

        private AbstractCreatureInPlay _ctr;

        private CreatureView(AbstractCreatureInPlay ctr, String binName) {
            this._ctr = ctr;

            String ctrName = ctr.getName();

            JComponent area = PanelFactory.newClearPanel(new BorderLayout(2,0));
            area.add(new TargetedCreature(ctr), BorderLayout.WEST);
            area.add(D20LF.L.labelCommon_Left(ctrName), BorderLayout.CENTER);
            if (_dm.showTooltips()) {
                area.setToolTipText(ctrName);
            }


            setLayout(new BorderLayout(2,0));
            add(area, BorderLayout.CENTER);

            // Without a saving throw a row gets no button, so the no-save bin never reaches the
            // checks below.
            if(!haveSave){
                return;
            }

            AbstractAction action;
            // A made row gets a force-fail button on the right, and a failed row gets a force-save
            // button on the left.
            if(MADE.equals(binName)){
                action = new ForceFailAction();
                add(LAF.Button.miniR(action), BorderLayout.EAST);
            }
            else if(FAIL.equals(binName)){
                action = new ForceSaveAction();
                add(LAF.Button.miniL(action), BorderLayout.WEST);
            }
        }

        private class ForceFailAction extends OverrideSaveAction {

            private ForceFailAction() {
                super(false, "fail");

            }
        }

        private class ForceSaveAction extends OverrideSaveAction {

            private ForceSaveAction() {
                super(true, "save");

            }
        }

        /**
         * saved is the result to force, and the tooltip word builds the description, for example
         * "Force creature to fail its save".
         */
        private class OverrideSaveAction extends AbstractAction {

            private final String _action;

            private boolean saved;


            private OverrideSaveAction(boolean saved, String tooltip) {

                final String desc = "Force creature to " + tooltip + " its save";

                putValue(SHORT_DESCRIPTION, desc);

                this.saved = saved;

                this._action = tooltip;
            }

            /**
             * The creature is marked as forced before its saved flag is set, and only then does
             * the parent recalculate it, so the recalculation sees both values.
             */
            @Override
            public final void actionPerformed(ActionEvent ae) {

                //Set creature to forced save value
                (parent
                        .accessFeatureInProgress()
                        .getImpactDataMap()
                        .get(_ctr.getUIN()))
                        .setForcedSaveOrFail(true);

                //Set var to saved/failed according to constructor
                (parent
                        .accessFeatureInProgress()
                        .getImpactDataMap()
                        .get(_ctr.getUIN()))
                        .setSavedPrimary(saved);

                parent.recalculateCreature(_ctr);
            }
        }
    }



    /**
     * A popup that holds an override checkbox and a tumbler text field for an integer, with a
     * delta passed in at construction.
     */
    private class EditOverrideGump extends D20PopupGump {

        private final Long _UIN;
        private JCheckBox _checkOverride;
        private D20TextFieldWithTumbler _tumbleOverride;
        /**
         * Holds the last integer parsed from the field; it starts at 0, so the field first shows
         * "0".
         */
        private int _override;
        private int delta;

        private EditOverrideGump(Long UIN, int delta) {
            this._UIN = UIN;
            this.delta = delta;
        }

        private class OverrideToggleAction extends AbstractAction {

            private OverrideToggleAction() {
                super("Override");
            }

            /**
             * Enables the tumbler only while the checkbox is ticked, and gives focus to its text
             * field when it is turned on.
             */
            public void actionPerformed(ActionEvent ae) {
                boolean override = _checkOverride.isSelected();
                _tumbleOverride.setEnabled(override);
                if (override) {
                    _tumbleOverride.accessTextField().requestFocus();
                }
            }
        }

        private class TumbleDelta implements D20TumblerListener {

            @Override
            public void recognizeTumblerDelta(int delta) {
                // Writes the current value plus the step into the field; the document listener
                // then parses it back, so 5 with a step of +1 becomes "6" and then 6.
                int value = _override + delta;
                _tumbleOverride.accessTextField().setText(Integer.toString(value));
            }
        }

        private class OverrideHammer implements ActionListener {

            /**
             * Pressing Enter in the text field acts like the OK button.
             */
            public void actionPerformed(ActionEvent ae) {
                doClick_OK();
            }
        }

        private class OverrideCapture extends ContentChangedAdapter {

            protected void recognizeChange() {

                try {
                    // Non-numeric text, including the empty text seen in the middle of a setText,
                    // leaves the previous value unchanged.
                    _override = Integer.parseInt(_tumbleOverride.accessTextField().getText());
                } catch (NumberFormatException e) {
                    // Non-numeric input is ignored
                }
            }
        }

        @Override
        protected JComponent buildContent() {
            // The checkbox's action sets the tumbler's enabled state, but this method does not set
            // an initial one.
            _checkOverride = D20LF.Bttn.check(new OverrideToggleAction());

            _tumbleOverride = new D20TextFieldWithTumbler(Integer.toString(_override), new TumbleDelta());
            JTextField text = _tumbleOverride.accessTextField();
            text.getDocument().addDocumentListener(new OverrideCapture());
            text.addActionListener(new OverrideHammer());

            JComponent area = PanelFactory.newClearPanel(new BorderLayout(1, 0));
            area.setBorder(D20LF.Brdr.padded(2));

            area.add(_checkOverride, BorderLayout.WEST);

            area.add(_tumbleOverride, BorderLayout.EAST);
            return area;
        }

        @Override
        protected void commit() throws UserVisibleException {
            CreatureSaveBinPanel.this.repaint();
        }

    }
}
