/*
 * A permanent tabletop gump that lists the effects in play and the applied feature behaviors held
 * by the DM's game model, with controls to cancel each one as a whole or per creature. Buttons
 * also let the GM edit the GM creature, use a library feature, create an effect or cancel
 * everything. The list is rebuilt by refresh, which runs when the gump is activated, after each
 * per-creature cancel, and on every population, actives or initiative-mode callback from the
 * listener registered in the constructor. Whole-effect cancels only repaint the map, plus
 * broadcast for feature effects; they never call refresh directly.
 */
package com.calsatro.d20.dm.game;

import com.ralvavia.temp_extraction.feature.library.ui.decision.DecisionVC_ChooseFeature;
import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffectInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.effect.AppliedFeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.PoolUsageTypes;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.console.creature.AppliedFeatureEffectPanel;
import com.calsatro.d20.common.console.creature.DecisionVC_UseSpecialAbility;
import com.calsatro.d20.common.console.creature.EffectInPlayPanel;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.SpecialAbility;
import com.calsatro.d20.common.creature.view.CreatureViewManager;
import com.calsatro.d20.common.creature.view.CreatureViewWindow;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.AbstractGameModel;
import com.calsatro.d20.common.game.GameModelListener;
import com.calsatro.d20.common.game.GenericEffectModel;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeHotKeys;
import com.calsatro.d20.dm.console.creature.CreatureTab_Effects_GM;
import com.calsatro.lf.gump.AbstractTabletopGump;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGumpModel;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

public class ActiveEffectsGump extends AbstractTabletopGump {
    /**
     * Gives access to the game model, map view, preferences, feature library, selection and the
     * built-in GM creature that every action below works on.
     */
    private final DM _dm;
    /**
     * Content panel emptied and refilled on every refresh; it sits inside _sPane, so the whole
     * list scrolls as one view.
     */
    private final JComponent _area;
    /**
     * Scrolls vertically only; the horizontal bar is never shown, so entries have to fit the
     * gump's width.
     */
    private final JScrollPane _sPane;

    /**
     * The panel and scroll pane are built here rather than in buildGumpContent, because the
     * listener registered at the end of the constructor can call refresh at any later time and
     * refresh needs both to exist.
     */
    public ActiveEffectsGump(DM dm) {
        assignHotKey(JudgeHotKeys.Gump.ACTIVE_EFFECTS);
        this._dm = dm;

        this._area = PanelFactory.newClearPanel();
        this._sPane = LAF.Area.sPane(this._area, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        this._dm.accessGameNative().addGameModelListener(new GameModelTracker());
    }

    @Override
    public void activate() {
        refresh();
    }

    /**
     * Rebuilds the whole list from the game model while keeping the user's scroll position. The
     * position is read before the panel is cleared and put back afterwards.
     */
    public void refresh() {
        final JViewport viewport = this._sPane.getViewport();
        final Point viewAt = viewport.getViewPosition();

        // Old panels are discarded rather than updated, so each entry always shows the model's
        // current state, and each refresh builds fresh cancel controls.
        this._area.removeAll();

        final Box box = Box.createVerticalBox();
        // Both builders always run. Plain effects are added first, so they sit above the feature
        // effects in the same vertical box.
        final boolean hasEffects = buildEffects(box);
        final boolean hasFeatures = buildAppliedFeatureEffect(box);
        // The placeholder label replaces the box only when both model lists are null or empty.
        if (!hasEffects && !hasFeatures) {
            this._area.add(D20LF.L.labelDecision("No effects present"), BorderLayout.CENTER);
        } else {
            this._area.add(box, BorderLayout.NORTH);
        }

        this._area.validate();
        this._area.repaint();

        // Restoring the old view position is queued on the event thread, so it runs after the
        // rebuild has finished instead of inside it.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                viewport.setViewPosition(viewAt);
            }
        });
    }

    /**
     * Adds one panel per applied feature behavior to the box. It returns true when the model's
     * list is non-null and non-empty, judged on the raw list before any entry is skipped.
     */
    private boolean buildAppliedFeatureEffect(Box box) {
        final List<AppliedFeatureBehavior> appliedFeatureBehaviorList = this._dm.accessGameNative().accessAppliedFeatureEffects();
        boolean result = appliedFeatureBehaviorList != null && !appliedFeatureBehaviorList.isEmpty();

        if (result) {
            // One control object serves every panel in this pass. It holds no state, so sharing it
            // is harmless.
            CancelAppliedFeatureEffectPerMiniControl featureEffectControl = new CancelAppliedFeatureEffectPerMiniControl();

            Iterator<AppliedFeatureBehavior> i = appliedFeatureBehaviorList.iterator();
            while (i.hasNext()) {
                AppliedFeatureBehavior effect = i.next();
                // Behaviors whose source pool has ON_EQUIP usage are left out of this list. A
                // behavior with no source pool is still shown.
                if (effect.getFeatureBehaviorInProgress().getSourcePool() != null && effect.getFeatureBehaviorInProgress().getSourcePool().getUsageType() == PoolUsageTypes.ON_EQUIP) {
                    continue;
                }
                AppliedFeatureEffectPanel areaEffect = new AppliedFeatureEffectPanel(this._dm, effect, new CancelAppliedFeatureEffectAction(effect), featureEffectControl, true);
                box.add(areaEffect);
                // Spacing goes only between entries. Three effects give two 2-pixel struts and no
                // trailing gap.
                if (i.hasNext()) {
                    box.add(Box.createVerticalStrut(2));
                }
            }
        }

        return result;
    }

    /**
     * Adds one panel per effect in play and returns true when the model's effect list is non-null
     * and non-empty.
     */
    private boolean buildEffects(Box box) {
        final ArrayList<EffectInPlay> effects = this._dm.accessGameNative().accessEffects();
        boolean result = effects != null && !effects.isEmpty();

        if (result) {
            // Built once per refresh. Its effect-to-creature map is a snapshot taken now, so it
            // goes stale until the next refresh.
            final CancelPerMiniControl effectControl = new CancelPerMiniControl();

            final Iterator<EffectInPlay> i = effects.iterator();
            while (i.hasNext()) {
                final EffectInPlay effect = i.next();
                final EffectInPlayPanel areaEffect = new EffectInPlayPanel(this._dm, effect, new CancelEffectAction(effect), effectControl);
                box.add(areaEffect);
                if (i.hasNext()) {
                    box.add(Box.createVerticalStrut(2));
                }
            }
        }

        return result;
    }

    @Override
    protected TabletopGumpModel buildDefaultModel(TabletopAndGumpView tabletop) {
        final Dimension minSize = defineMinimumSize();
        final Dimension size = tabletop.getSize();
        return new TabletopGumpModel(new Rectangle(size.width / 2 - minSize.width / 2, size.height / 2 - minSize.height / 2, minSize.width, minSize.height));
    }

    @Override
    protected JComponent buildGumpContent() {
        // Padding is applied here, when the content is assembled, not in the constructor.
        this._area.setBorder(D20LF.Brdr.padded(2));

        // Row of action buttons, centered with 4 pixels between them and 2 pixels of padding
        // below.
        final JComponent areaConsole = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.CENTER, 4, 0));
        areaConsole.setBorder(D20LF.Brdr.padded(0, 0, 2, 0));
        areaConsole.add(LAF.Button.common(new EditGMCreatureAction()));
        areaConsole.add(LAF.Button.common(new UseFeatureAction()));
        areaConsole.add(LAF.Button.common(new CreateEffectAction()));
        areaConsole.add(LAF.Button.common(new CancelAllEffectsAction()));

        // Scrolling list in the center and buttons along the bottom, so the list takes any spare
        // height.
        final JComponent area = PanelFactory.newClearPanel();
        area.add(this._sPane, BorderLayout.CENTER);
        area.add(areaConsole, BorderLayout.SOUTH);
        return area;
    }

    @Override
    public String accessTitle() {
        return "Active Effects";
    }

    @Override
    public ArrayList<JMenuItem> buildContextMenu() {
        return null;
    }

    @Override
    public Dimension defineMinimumSize() {
        return new Dimension(200, 200);
    }

    @Override
    public boolean isPermanent() {
        return true;
    }

    @Override
    public JComponent declarePrimaryFocus() {
        return null;
    }

    @Override
    public Icon defineStartMenuIcon() {
        return LAF.StartMenu.EFFECTS_ICON;
    }

    /**
     * Inverts the per-creature effect lists into a map from effect to the creatures carrying it.
     * For example, creatures A and B both holding effect E give E -> [A, B]. Lookups depend on
     * EffectInPlay equality and hashing. A creature whose list holds the same effect twice is
     * recorded twice.
     */
    private final class CancelPerMiniControl implements EffectInPlayPanel.EffectControl {
        private final Map<EffectInPlay, Collection<AbstractCreatureInPlay>> _targets = new HashMap<EffectInPlay, Collection<AbstractCreatureInPlay>>();

        private CancelPerMiniControl() {
            for (AbstractCreatureInPlay mini : ActiveEffectsGump.this._dm.accessGameNative().getAllCreatures()) {
                // The raw list is cast element by element. An element that is not an EffectInPlay
                // throws ClassCastException while the control is being built.
                final ArrayList effects = mini.getEffects();
                if (null == effects) {
                    continue;
                }
                for (Object obj : effects) {
                    final EffectInPlay effect = (EffectInPlay) obj;

                    Collection<AbstractCreatureInPlay> effectsForOneTarget = this._targets.get(effect);
                    if (null == effectsForOneTarget) {
                        effectsForOneTarget = new ArrayList<AbstractCreatureInPlay>();
                        this._targets.put(effect, effectsForOneTarget);
                    }

                    effectsForOneTarget.add(mini);
                }
            }
        }

        /**
         * Removes one effect from one creature. It then refreshes at once, because the target map
         * above is a snapshot and would otherwise still list that creature.
         */
        public void cancelEffectTarget(GenericEffectModel effect, AbstractCreatureInPlay mini) {
            // The mini is cast to CreatureInPlay, so any other AbstractCreatureInPlay subtype
            // fails here.
            CreatureTab_Effects_GM.cancelEffect(ActiveEffectsGump.this._dm, (CreatureInPlay) mini, effect);
            refresh();
            ActiveEffectsGump.this._dm.accessMapView().repaint();
        }

        /**
         * Returns null, not an empty collection, for an effect no creature carries.
         */
        public Collection<AbstractCreatureInPlay> defineEffectTargets(GenericEffectModel effect) {
            return this._targets.get(effect);
        }
    }

    /**
     * Button action that cancels one effect in play for all of its targets, after the user
     * confirms.
     */
    private class CancelEffectAction extends AbstractAction {
        private final EffectInPlay _effect;

        private CancelEffectAction(EffectInPlay effect) {
            this._effect = effect;
            putValue(Action.SHORT_DESCRIPTION, "Cancel this Effect entirely.  Any targets will no longer have this Effect");
        }

        public void actionPerformed(ActionEvent ae) {
            if (D20LF.Dlg.showConfirmation(ActiveEffectsGump.this._area, "This will cancel the Effect entirely including any Targets under this effect.  Are you sure?")) {
                // Only the map is repainted here. The list itself is left to be rebuilt by the
                // game model listener or a later refresh.
                ActiveEffectsGump.this._dm.accessGameNative().cancelEffect(this._effect);
                ActiveEffectsGump.this._dm.accessMapView().repaint();
            }
        }
    }

    /**
     * Stateless control for feature-effect panels. Both cancel paths refresh the list, repaint the
     * map and broadcast game and map state after the change.
     */
    private final class CancelAppliedFeatureEffectPerMiniControl implements AppliedFeatureEffectPanel.AppliedFeatureEffectControl {
        @Override
        public void cancelFeatureEffectTarget(FeatureEffectInProgress effectInProgress, AbstractCreatureInPlay mini) {
            // Removes a single in-progress effect from one creature and leaves the rest of the
            // applied feature in place.
            CreatureTab_Effects_GM.cancelFeatureEffectInProgressFromCreature(ActiveEffectsGump.this._dm, (CreatureInPlay) mini, effectInProgress);
            refresh();
            ActiveEffectsGump.this._dm.accessMapView().repaint();
            ActiveEffectsGump.this._dm.broadcastGameAndMap();
        }

        @Override
        public void cancelWholeFeature(AppliedFeatureBehavior effect, AbstractCreatureInPlay mini) {
            // Removes the whole applied feature from the one given creature only; other creatures
            // keep it.
            CreatureTab_Effects_GM.cancelAppliedFeatureEffect(ActiveEffectsGump.this._dm, (CreatureInPlay) mini, effect);
            refresh();
            ActiveEffectsGump.this._dm.accessMapView().repaint();
            ActiveEffectsGump.this._dm.broadcastGameAndMap();
        }
    }

    /**
     * Button action that cancels an applied feature behavior in the game model as a whole, after
     * the user confirms.
     */
    private class CancelAppliedFeatureEffectAction extends AbstractAction {
        private final AppliedFeatureBehavior _effect;

        private CancelAppliedFeatureEffectAction(AppliedFeatureBehavior effect) {
            this._effect = effect;
            putValue(Action.SHORT_DESCRIPTION, "Cancel this Effect entirely.  Any targets will no longer have this Effect");
        }

        public void actionPerformed(ActionEvent ae) {
            if (D20LF.Dlg.showConfirmation(ActiveEffectsGump.this._area, "This will cancel the Effect entirely including any Targets under this effect.  Are you sure?")) {
                // Unlike the per-creature paths, this does not call refresh. It repaints the map
                // and broadcasts.
                ActiveEffectsGump.this._dm.accessGameNative().cancelAppliedFeatureEffect(this._effect);
                ActiveEffectsGump.this._dm.accessMapView().repaint();
                ActiveEffectsGump.this._dm.broadcastGameAndMap();
            }
        }
    }

    /**
     * Makes sure the built-in DM creature is a blank creature named GM, then opens or raises its
     * creature view.
     */
    private class EditGMCreatureAction extends AbstractAction {
        private EditGMCreatureAction() {
            super("Edit GM Creature");
            putValue(Action.SHORT_DESCRIPTION, "Edit the GM built-in creature used for \"Use Feature\" casting.");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // A missing template, or one whose name is set and is not GM, is replaced by a new
            // template named GM, and the UIN is reset to 0. A template with a null name is kept as
            // it is. For example, after Use Feature has copied a selected creature named Orc, this
            // resets the creature to a blank GM.
            if (ActiveEffectsGump.this._dm.accessDMCreature().getTemplate() != null) {
                if (ActiveEffectsGump.this._dm.accessDMCreature().getTemplate().getName() != null && !ActiveEffectsGump.this._dm.accessDMCreature().getTemplate().getName().equals("GM")) {
                    ActiveEffectsGump.this._dm.accessDMCreature().setUIN(0L);
                    ((CreatureInPlay) ActiveEffectsGump.this._dm.accessDMCreature()).setTemplate(new CreatureTemplate());
                    ActiveEffectsGump.this._dm.accessDMCreature().getTemplate().setName("GM");
                }
            } else {
                ActiveEffectsGump.this._dm.accessDMCreature().setUIN(0L);
                ((CreatureInPlay) ActiveEffectsGump.this._dm.accessDMCreature()).setTemplate(new CreatureTemplate());
                ActiveEffectsGump.this._dm.accessDMCreature().getTemplate().setName("GM");
            }

            CreatureViewManager cvm = ActiveEffectsGump.this._dm.accessManager_CreatureView();
            // Views are keyed by the creature's UIN, so after a reset the key is 0. An existing
            // view is passed to demand instead of a second one being built.
            if (!cvm.isShowing(ActiveEffectsGump.this._dm.accessDMCreature().getUIN())) {
                CreatureViewWindow window;
                window = CreatureViewWindow.buildDMView(ActiveEffectsGump.this._dm, (CreatureInPlay) ActiveEffectsGump.this._dm.accessDMCreature(), "Game");
                cvm.show(ActiveEffectsGump.this._dm.accessDMCreature().getUIN(), window);
            } else {
                cvm.demand(ActiveEffectsGump.this._dm.accessDMCreature().getUIN());
            }
        }
    }

    /**
     * Equips the DM creature with two large pools holding every library spell and feature, then
     * asks the user to choose one to use.
     */
    private class UseFeatureAction extends AbstractAction {
        private UseFeatureAction() {
            super("Use Feature");
            putValue(Action.SHORT_DESCRIPTION, "Uses a Feature from the Feature Library");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            boolean useTarget = false;
            // With creatures selected, the DM creature takes a duplicate of the first selected
            // creature's template, so the feature is used with that creature's stats. useTarget
            // records this choice for the spell pool below.
            if (ActiveEffectsGump.this._dm.accessSelectedCreatures().accessSelectedCreatures(ActiveEffectsGump.this._dm.accessGame()) != null && !ActiveEffectsGump.this._dm.accessSelectedCreatures().accessSelectedCreatures(ActiveEffectsGump.this._dm.accessGame()).isEmpty()) {
                CreatureTemplate template = ActiveEffectsGump.this._dm.accessDMCreature().getTemplate();
                template = ((CreatureInPlay) ActiveEffectsGump.this._dm.accessSelectedCreatures().accessSelectedCreatures(ActiveEffectsGump.this._dm.accessGame()).get(0)).dupeTemplate();
                ((CreatureInPlay) ActiveEffectsGump.this._dm.accessDMCreature()).setTemplate(template);
                useTarget = true;
            } else if (ActiveEffectsGump.this._dm.accessDMCreature().getTemplate() != null) {
                if (ActiveEffectsGump.this._dm.accessDMCreature().getTemplate().getName() != null && !ActiveEffectsGump.this._dm.accessDMCreature().getTemplate().getName().equals("GM")) {
                    ActiveEffectsGump.this._dm.accessDMCreature().setUIN(0L);
                    ((CreatureInPlay) ActiveEffectsGump.this._dm.accessDMCreature()).setTemplate(new CreatureTemplate());
                    ActiveEffectsGump.this._dm.accessDMCreature().getTemplate().setName("GM");
                }
            } else {
                ActiveEffectsGump.this._dm.accessDMCreature().setUIN(0L);
                ((CreatureInPlay) ActiveEffectsGump.this._dm.accessDMCreature()).setTemplate(new CreatureTemplate());
                ActiveEffectsGump.this._dm.accessDMCreature().getTemplate().setName("GM");
            }

            // The trait is added by name and then looked up by the same name to attach both pools,
            // so the two strings have to match.
            ActiveEffectsGump.this._dm.accessDMCreature().getTemplate().addTraitByName("Use Feature");

            List<FeatureBehavior> spells = ActiveEffectsGump.this._dm.accessFeatureBehaviorLibrary().getFeatureBehaviorList("Spell");
            List<FeatureBehavior> features = ActiveEffectsGump.this._dm.accessFeatureBehaviorLibrary().getFeatureBehaviorList("Feature");

            // Each pool gets a fresh random UUID id on every use, and 1000 of 1000 charges.
            Pool atWillSpells = new Pool();
            atWillSpells.setId(UUID.randomUUID().toString());
            atWillSpells.setUsageType(PoolUsageTypes.SPELL_POOL);
            atWillSpells.setName("Spells");

            // Caster level 20 and class None are forced only for the blank GM. When a selected
            // creature's template was copied, these two fields are left unset on the spell pool.
            if (!useTarget) {
                atWillSpells.setCastAsLevel(20);
                atWillSpells.setCastAsClass("None");
            }

            atWillSpells.setRemainingCharges(1000);
            atWillSpells.setTotalCharges(1000);

            ArrayList<Feature> featureList = new ArrayList<>();
            for (FeatureBehavior fb : spells) {
                featureList.add(fb.getFeature());
            }

            atWillSpells.setFeatures(featureList);

            ActiveEffectsGump.this._dm.accessDMCreature().getTemplate().getTraitByName("Use Feature").addPool(atWillSpells);

            // The feature pool is AT_WILL and always uses caster level 20 and class None, whatever
            // the selection.
            Pool atWillFeatures = new Pool();
            atWillFeatures.setId(UUID.randomUUID().toString());
            atWillFeatures.setUsageType(PoolUsageTypes.AT_WILL);
            atWillFeatures.setName("Features");
            atWillFeatures.setCastAsLevel(20);
            atWillFeatures.setCastAsClass("None");
            atWillFeatures.setRemainingCharges(1000);
            atWillFeatures.setTotalCharges(1000);

            featureList.clear();
            for (FeatureBehavior fb : features) {
                featureList.add(fb.getFeature());
            }

            atWillFeatures.setFeatures(featureList);

            ActiveEffectsGump.this._dm.accessDMCreature().getTemplate().getTraitByName("Use Feature").addPool(atWillFeatures);

            // The chooser is given the DM creature, so it offers the pools attached above.
            ActiveEffectsGump.this._dm.demandDecision(new DecisionVC_ChooseFeature(ActiveEffectsGump.this._dm, ActiveEffectsGump.this._dm.accessDMCreature()));
        }
    }

    /**
     * Starts creating a new effect. The useSpecialAbilities preference picks the flow: false runs
     * the feature manager's GM creation, true opens a special-ability decision for UIN 0 with a
     * new, empty SpecialAbility.
     */
    private class CreateEffectAction extends AbstractAction {
        private CreateEffectAction() {
            super("Create");
            putValue(Action.SHORT_DESCRIPTION, "Creates a new Effect");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (!ActiveEffectsGump.this._dm.accessPreferences().accessBoolean("useSpecialAbilities")) {
                ActiveEffectsGump.this._dm.accessFeatureBehaviorManager().createFeatureAsGm();
            } else {
                DecisionVC_UseSpecialAbility decision = DecisionVC_UseSpecialAbility.buildSpecialAbility(ActiveEffectsGump.this._dm, 0L, new SpecialAbility());
                ActiveEffectsGump.this._dm.demandDecision(decision);
            }
        }
    }

    /**
     * After one confirmation, cancels every effect in play and then every applied feature
     * behavior, then repaints the map and broadcasts.
     */
    private class CancelAllEffectsAction extends AbstractAction {
        private CancelAllEffectsAction() {
            super("Cancel All");
            putValue(Action.SHORT_DESCRIPTION, "Cancels all Effects in play");
        }

        public void actionPerformed(ActionEvent ae) {
            if (D20LF.Dlg.showConfirmation(ActiveEffectsGump.this._area, "Cancel all Effects in play?")) {
                GameModel game = ActiveEffectsGump.this._dm.accessGameNative();
                for (EffectInPlay effect : ActiveEffectsGump.this._dm.accessGameNative().accessEffects()) {
                    game.cancelEffect(effect);
                }

                // This walks the model's raw list, so behaviors from ON_EQUIP pools are cancelled
                // too, even though the list view hides them.
                for (AppliedFeatureBehavior effect : ActiveEffectsGump.this._dm.accessGameNative().accessAppliedFeatureEffects()) {
                    game.cancelAppliedFeatureEffect(effect);
                }

                ActiveEffectsGump.this._dm.accessMapView().repaint();
                ActiveEffectsGump.this._dm.broadcastGameAndMap();
            }
        }
    }

    /**
     * Every callback rebuilds the whole list. No change is applied piece by piece.
     */
    private class GameModelTracker implements GameModelListener {
        public void populationChanged(AbstractGameModel model) {
            refresh();
        }

        public void activesChanged(AbstractGameModel model) {
            refresh();
        }

        public void initModeChanged(AbstractGameModel model) {
            refresh();
        }
    }
}
