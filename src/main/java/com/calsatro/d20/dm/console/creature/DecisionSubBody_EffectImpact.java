/*
 * Builds and holds the model behind the effect-impact step of an apply-effect decision: which
 * targets made or failed their save, and how many hit points each is due. updateModel fills a bin
 * map, MADE then FAIL in insertion order, from stored save totals or fresh rolls. It then resolves
 * each HP delta of the effect once and turns those raw values into per-creature amounts keyed by
 * UIN. CreatureBinView shares both maps, changes bins in place and calls updateDelta and
 * updateView back. The collapsed view draws the same bins as small icons.
 */
package com.calsatro.d20.dm.console.creature;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureElementalResistance;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality;
import com.calsatro.d20.common.decision.DecisionVCSubBody;
import com.calsatro.d20.common.dice.DiceRollResult;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.effect.EffectDeltaHP;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.game.feat.Feat_Evasion;
import com.calsatro.d20.common.game.spell.SpellEffectTemplate;
import com.calsatro.d20.common.gamelog.GameLogEntryToken_ImageIcon;
import com.calsatro.d20.dm.DM;
import com.calsatro.lf.panel.SlidingPanel;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.graphics.IconFactory;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class DecisionSubBody_EffectImpact extends DecisionVCSubBody {
    private final CreatureBinView _viewBins;

    /**
     * Maps a bin name to an ArrayList of creatures. The bin view and the collapsed view both walk
     * this map, so the MADE-before-FAIL order set by initializeSaveImpactModel is the order in
     * which creatures are shown.
     */
    private final LinkedHashMap _modelSaveStatus;
    /**
     * Maps a creature's UIN to its due delta. updateDelta and the override popup replace entries
     * rather than editing them in place.
     */
    private final Map<Long, EffectImpactHPDeltaDue> _mapHPDeltaDue;

    /**
     * The effect's HP deltas, resolved once per updateModel with one value per EffectDeltaHP. A
     * creature moved between bins is recomputed from these same numbers instead of fresh ones. The
     * field is null when the effect has no HP deltas.
     */
    private int[] _rawDeltas;

    public static final String ROLL = "Roll";
    public static final String MADE = "Made Save";
    public static final String FAIL = "Failed Save";
    public static final String IMPACT = "Impact";

    public DecisionSubBody_EffectImpact(DecisionVC_ApplyEffect decision) {
        super(decision, decision);

        _modelSaveStatus = new LinkedHashMap();
        _mapHPDeltaDue = new HashMap();

        // The model must be filled before the bin view is created, since that view builds its bins
        // and rows from this model at once.
        updateModel();

        _viewBins = new CreatureBinView(accessDM(), this);
    }

    private DM accessDM() {
        return (DM) accessParent().accessApp();
    }

    public boolean hasSave() {
        return ((DecisionVC_ApplyEffect) accessDecision()).accessEffect().hasSavingThrow();
    }

    public Map<Long, EffectImpactHPDeltaDue> getHPDeltaDueMap() {
        return _mapHPDeltaDue;
    }

    /**
     * Returns the live map, so callers that add or remove creatures change this object's state
     * directly.
     */
    public LinkedHashMap getModel() {
        return _modelSaveStatus;
    }

    public List accessSaved() {
        return (List) _modelSaveStatus.get(MADE);
    }

    public List accessFailed() {
        return (List) _modelSaveStatus.get(FAIL);
    }

    @Override
    protected String defineTitle() {
        return "Confirm Creature Impact";
    }

    @Override
    protected boolean suppressDelete() {
        return true;
    }

    @Override
    protected JComponent buildSubBody() {
        return _viewBins;
    }

    private void updateModel() {
        _mapHPDeltaDue.clear();
        _modelSaveStatus.clear();
        // Both bins are created even when there is no save, so accessSaved and accessFailed return
        // lists after this.
        initializeSaveImpactModel(_modelSaveStatus);

        DecisionVC_ApplyEffect parent = (DecisionVC_ApplyEffect) accessDecision();
        SpellEffectTemplate effect = parent.accessEffect();
        if (effect.hasSavingThrow())
            populateSaveImpactModel(_modelSaveStatus, effect);
        else
            populatebuildSaveImpactModelNoSave(_modelSaveStatus, effect);

        // Each call resolves the deltas again and, for targets without a stored save, rolls saves
        // again. Earlier overrides and bin moves are therefore discarded.
        _rawDeltas = populateHPDeltaDue(this._mapHPDeltaDue, accessSaved(), accessFailed(), effect.getEffectModifiers(), effect.hasSavingThrow(), effect.getSaveResult(), effect.getSaveType());
    }

    private static void initializeSaveImpactModel(LinkedHashMap model) {
        String[] bins = {MADE, FAIL};
        for (int i = 0; i < bins.length; i++)
            model.put(bins[i], new ArrayList());
    }

    public void updateImpact() {
        updateModel();
        updateView();
    }

    public void updateView() {
        _viewBins.updateView();
        updateCollapsedView();
    }

    /**
     * Returns the resolved values, or null with the due map left empty when the effect has no HP
     * deltas.
     */
    private static int[] populateHPDeltaDue(Map due, List saved, List failed, EffectModifiers effect, boolean hasSave, String saveResult, byte saveType) {
        EffectDeltaHP[] deltas = effect.getDeltaHP();
        if (null != deltas) {
            int[] rawDeltas = new int[deltas.length];
            for (int i = 0; i < deltas.length; i++) {
                rawDeltas[i] = deltas[i].resolve();
            }

            populateIfSaved(due, saved, deltas, rawDeltas, true, hasSave, saveResult, saveType);
            populateIfSaved(due, failed, deltas, rawDeltas, false, hasSave, saveResult, saveType);
            return rawDeltas;
        }
        return null;
    }

    private static void populateIfSaved(Map due, List ctrs, EffectDeltaHP[] deltas, int[] rawDeltas, boolean saved, boolean hasSave, String saveResult, byte saveType) {
        Iterator i = ctrs.iterator();
        while (i.hasNext()) {
            AbstractCreatureInPlay ctr = (AbstractCreatureInPlay) i.next();
            int delta = calculateDelta(ctr, deltas, rawDeltas, saved, hasSave, saveResult, saveType);
            due.put(new Long(ctr.getUIN()), new EffectImpactHPDeltaDue(delta));
        }
    }

    public void updateDelta(AbstractCreatureInPlay ctr, boolean saved) {
        DecisionVC_ApplyEffect parent = accessParent();
        SpellEffectTemplate effect = parent.accessEffect();
        final int delta = calculateDelta(ctr, effect.getEffectModifiers().getDeltaHP(), _rawDeltas, saved, effect.hasSavingThrow(), effect.getSaveResult(), effect.getSaveType());
        _mapHPDeltaDue.put(new Long(ctr.getUIN()), new EffectImpactHPDeltaDue(delta));
    }

    /**
     * Sums the effect's HP deltas for one creature. On a made save, each positive raw value is
     * halved by integer division (9 becomes 4). It is zeroed instead for a creature with Evasion
     * when the save type matches the rules' evasion save. It is also zeroed for any creature when
     * the save result is "negates". On a failed save, only Improved Evasion on that same save type
     * halves the value. Every typed delta then passes through the creature's elemental resistance
     * for its type.
     */
    private static int calculateDelta(AbstractCreatureInPlay ctr, EffectDeltaHP[] deltas, int[] rawDeltas, boolean saved, boolean hasSave, String saveResult, byte saveType) {
        int delta = 0;
        if (null == deltas) ;
        else
            for (int j = 0; j < deltas.length; j++) {
                EffectDeltaHP D = deltas[j];
                int subDelta = rawDeltas[j];

                Feat_Evasion evasion = ctr.getTemplate().getFeats().accessFeat_Evasion();
                // The evasion save type is read from the rules for each delta; if the lookup
                // throws for any reason, the default of 1 stays.
                byte REF = 1;
                try {
                    REF = ((Byte) Rules.getInstance().getFieldValue("Rules.Save.EVASION_SAVE")).byteValue();
                } catch (Exception e) {
                }

                // Values of zero or below skip the save adjustment but still go through the
                // resistance step.
                if (subDelta > 0) {
                    if (hasSave) {
                        if (saved) {
                            if (saveType == REF && null != evasion)
                                subDelta = 0;
                            else
                                subDelta /= 2;

                            // This is checked after the evasion step, so a made "negates" save
                            // gives zero whether or not the creature has Evasion.
                            if ("negates".equalsIgnoreCase(saveResult))
                                subDelta = 0;
                        } else {
                            if (null != evasion && evasion.isImproved())
                                if (saveType == REF)
                                    subDelta /= 2;
                        }
                    }
                }

                if (D.hasType()) {
                    CreatureAttackQuality type = D.getType();
                    CreatureElementalResistance ER = ctr.getTemplate().getER();
                    subDelta = CreatureElementalResistance.applyResistance(subDelta, ER.accessResistance(type.declareName()));
                }

                delta += subDelta;
            }
        return delta;
    }

    /**
     * With no save, every target goes into FAIL, the only bin the bin view shows in that case.
     */
    private void populatebuildSaveImpactModelNoSave(LinkedHashMap model, SpellEffectTemplate effect) {
        DecisionVC_ApplyEffect parent = accessParent();
        AbstractCreatureInPlay[] targets = parent.accessTargets();

        for (int i = 0; i < targets.length; i++) {
            ((ArrayList) model.get(FAIL)).add(targets[i]);
        }
    }

    private void populateSaveImpactModel(LinkedHashMap model, SpellEffectTemplate effect) {
        DecisionVC_ApplyEffect parent = accessParent();

        final byte saveType = effect.getSaveType();

        AbstractCreatureInPlay[] targets = parent.accessTargets();

        for (int i = 0; i < targets.length; i++) {
            AbstractCreatureInPlay ctr = targets[i];
            // A stored value above -127 is taken as the creature's save total and compared with
            // the DC, where equality counts as a success; otherwise the creature rolls now.
            if (effect.getSave(ctr.getUIN()) > -127) {
                int total = effect.getSave(ctr.getUIN());
                if (total >= effect.getSaveDC())
                    ((ArrayList) model.get(MADE)).add(targets[i]);
                else
                    ((ArrayList) model.get(FAIL)).add(targets[i]);
            } else {
                DiceRollResult result = ctr.rollSave(saveType);
                int total = result.resolveResult();
                LoggingManager.info(DecisionSubBody_EffectImpact.class, "CTR: " + ctr.getName() + " rolls a " + total);
                // For a fresh roll, a max result makes the save and a min result fails it,
                // whatever the DC. With DC 15, a max roll totalling 12 makes it and a min roll
                // totalling 18 fails it.
                if (
                        ((!result.isMax()) && (total < effect.getSaveDC()))
                                || result.isMin()
                        )
                    ((ArrayList) model.get(FAIL)).add(targets[i]);
                else
                    ((ArrayList) model.get(MADE)).add(targets[i]);
            }
        }
    }

    /**
     * Shows icons for all targets in one row, in bin order, inside a sliding panel with a
     * horizontal step of 50. With no targets, a text prompt is shown instead.
     */
    @Override
    protected JComponent accessCollapsedView() {
        DecisionVC_ApplyEffect decision = accessParent();

        AbstractCreatureInPlay[] targets = decision.accessTargets();
        if (targets.length == 0) {
            JComponent label = D20LF.L.labelCommon("click to edit impact", SwingConstants.LEFT, 16);
            label.setBorder(D20LF.Brdr.padded(0, 2, 0, 2));
            return label;
        }

        JComponent areaTargets = PanelFactory.newClearPanel(new GridLayout(1, 0, 2, 0));
        boolean hasSave = decision.accessEffect().hasSavingThrow();

        Iterator i = _modelSaveStatus.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
            String binName = (String) entry.getKey();
            byte saveStatus;
            // Sets the save status passed to the icon painter: 1 for the MADE bin, 2 for the other
            // bin, and 0 when the effect has no save.
            if (hasSave) {
                if (MADE.equals(binName))
                    saveStatus = 1;
                else
                    saveStatus = 2;
            } else
                saveStatus = 0;

            List binPopulation = (List) entry.getValue();
            Iterator j = binPopulation.iterator();
            while (j.hasNext()) {
                AbstractCreatureInPlay ctr = (AbstractCreatureInPlay) j.next();
                areaTargets.add(new EffectedCreature(ctr, saveStatus));
            }
        }

        areaTargets.setBorder(D20LF.Brdr.padded(0, 2, 0, 2));

        SlidingPanel adjustable = D20LF.Pnl.adjustable(PanelFactory.newHuggingPanelW(areaTargets));
        adjustable.setDeltaX(50);

        return adjustable;
    }

    private DecisionVC_ApplyEffect accessParent() {
        return (DecisionVC_ApplyEffect) accessDecision();
    }

    public void commit() throws UserVisibleException, UserCancelledException {
    }

    /**
     * A 32 by 32 icon that paints the creature's due delta and save result over itself. It reads
     * the delta map at paint time, so a repaint after an override shows the new value.
     */
    private class EffectedCreature extends JLabel {
        private final Long _UIN;
        private final byte _saveResult;

        private EffectedCreature(AbstractCreatureInPlay ctr, byte saveResult) {
            super(IconFactory.newImageIcon(accessParent().accessApp().accessImageProvider().getCreatureImage(ctr.getImageID()), new Dimension(32, 32), D20LF.OBS));
            _UIN = new Long(ctr.getUIN());
            _saveResult = saveResult;
        }

        protected void paintComponent(Graphics g) {
            super.paintComponent(g);

            Dimension size = getSize();
            // The UIN text is drawn in a box that starts 2 pixels down and is 4 pixels shorter
            // than the label.
            size.height -= 4;

            Graphics2D g2 = (Graphics2D) g;
            EffectImpactHPDeltaDue deltaDue = _mapHPDeltaDue.get(_UIN);
            if (null != deltaDue)
                GameLogEntryToken_ImageIcon.paintDelta(g2, deltaDue);

            GameLogEntryToken_ImageIcon.paintPrimarySaveResult(g2, _saveResult, true);

            if (accessParent().accessApp().isCreatureIDShowing())
                D20LF.FX.paintMessageOverAlpha(g2, _UIN.toString(), new Rectangle(0, 2, size.width, size.height), size.height / 2);
        }
    }
}
