/*
 * Shows a decision panel where the DM names and edits an effect coming from a special ability or a
 * spell in progress, then applies it on commit. The body stacks an actor banner over a name field,
 * an effect editor and an impact view, and edits to the effect tell the impact view to recompute.
 * On commit the name is checked and stored, the ability use or spell is spent, a lasting effect is
 * attached to the creatures the impact view reports as failed, and the computed HP changes are
 * applied and logged. Finally the game is broadcast and a sound is played. The class is also the
 * effect editor's provider, reading and writing the effect held by the in-progress object.
 */
package com.calsatro.d20.dm.console.creature;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.console.creature.DecisionSubBody_EditEffect;
import com.calsatro.d20.common.console.creature.DecisionVC_UseSpecialAbility;
import com.calsatro.d20.common.console.creature.EditEffectProvider;
import com.calsatro.d20.common.creature.CreatureTemplate_Abilities;
import com.calsatro.d20.common.creature.SpecialAbility;
import com.calsatro.d20.common.creature.SpecialAbilityInProgress;
import com.calsatro.d20.common.decision.ActorBannerView;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.common.game.spell.SpellEffectTemplate;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.common.init.GenericInitModel;
import com.calsatro.d20.common.map.animation.MapAnimationFactory;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.EffectInPlay;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.exception.ObjectNotFoundException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings({"rawtypes", "unchecked"})
public class DecisionVC_ApplyEffect extends DecisionVC implements EditEffectProvider {
    private final DM _dm;

    private final SpecialAbilityInProgress _inProgress;

    // These three are only created inside buildContent_Body, so commit and the provider callbacks
    // rely on the body having been built first.
    private DecisionSubBody_EditEffect _subBodyEditEffect;
    private DecisionSubBody_EffectImpact _subBodyEffectImpact;
    private JTextField _textName;

    public DecisionVC_ApplyEffect(final DM dm, final SpecialAbilityInProgress inProgress) {
        super("Apply " + inProgress.getOwner() + " Effect");
        _dm = dm;
        _inProgress = inProgress;
    }

    @Override
    protected JComponent buildContent_Body() {
        final JComponent north = PanelFactory.newClearPanel(new BorderLayout(0, 2));
        final ActorBannerView actorBannerView = new ActorBannerView(_dm, _inProgress.getActorUIN());
        north.add(actorBannerView, BorderLayout.NORTH);

        final JComponent center;
        {
            // Row labels for the labeled panel. The first row is titled with the in-progress
            // action word, and each label is fixed to 75 pixels so the content column lines up.
            final String[] headers = {_inProgress.getActionWord(), "Effect", "Target"};
            final JComponent[] wests = new JComponent[headers.length];
            for (int i = 0; i < headers.length; i++) {
                wests[i] = D20LF.L.labelCommon(headers[i]);
                PanelFactory.fixWidth(wests[i], 75);
            }
            {
                //name
                _textName = D20LF.T.field(_inProgress.getDisplayName(), 18);
            }
            {
            	//effect
                _subBodyEditEffect = new DecisionSubBody_EditEffect(this, this, false);
            }

            {
                //impact
                _subBodyEffectImpact = new DecisionSubBody_EffectImpact(this);
            }
            // Without this listener, changes made in the effect editor would not reach the impact
            // view and the HP deltas would stay stale.
            _subBodyEditEffect.addChangeListener(new EffectMonitor());
            // Order must match the headers array: name field, effect, then impact under the
            // "Target" label.
            final JComponent[] contents = new JComponent[]{_textName, _subBodyEditEffect.buildCollapsedView(), _subBodyEffectImpact.buildCollapsedView()};
            center = D20LF.Pnl.labeled(wests, contents);
        }

        final JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 6));
        area.setBorder(D20LF.Brdr.padded(2));
        area.add(north, BorderLayout.NORTH);
        area.add(center, BorderLayout.CENTER);
        // Reuses the special-ability decision's size so both dialogs open at the same dimensions.
        area.setPreferredSize(DecisionVC_UseSpecialAbility.defineSize());
        return area;
    }

    // Forwards every change event from the effect editor to the impact view's recomputation.
    private class EffectMonitor implements ChangeListener {

        @Override
        public void stateChanged(ChangeEvent e) {
            _subBodyEffectImpact.updateImpact();
        }
    }

    // Instant effects leave no lasting state, so only non-instant templates become an EffectInPlay
    // registered with the game. A non-instant effect is still added even when the targets list is
    // empty.
    private void attachEffectUnlessInstant(SpellEffectTemplate effectTemplate, List targets) {
        if (!effectTemplate.isInstant()) {
            EffectInPlay effect = new EffectInPlay(effectTemplate);
            effect.assignToTargets(targets);
            _dm.accessGameNative().addEffect(effect);
        }
    }

    @Override
    public void commit() throws UserVisibleException, UserCancelledException {


        // A blank or whitespace-only name puts focus back on the field and aborts before anything
        // is spent or changed.
        String name = _textName.getText().trim();
        if (name.length() < 1) {
            _textName.requestFocus();
            throw new UserVisibleException("Please enter a name");
        }
        // The typed name replaces the display name only. The ability is still looked up by its
        // true name in burnSpecial.
        _inProgress.setDisplayName(name);
        accessEffect().setName(name);

        AbstractCreatureInPlay actingCTR = _dm.accessCreature(_inProgress.getActorUIN());
        SpellBeingCast spell = _inProgress.getSpellBeingCast();


        // With no spell being cast, the source is treated as a special ability of the acting
        // creature.
        if (null == spell) {
            burnSpecial(actingCTR, _inProgress);
        } else {
            burnSpell(_dm.accessGame(), spell);
        }


        // The lasting effect goes only to the creatures the impact view lists as failed.
        List failed = _subBodyEffectImpact.accessFailed();
        attachEffectUnlessInstant(accessEffect(), failed);

        // Collects the UINs whose prior HP applyHPDeltas has already updated, so logTheCarnage
        // does not update them a second time.
        Set<Long> creaturesWithUpdatedPriorHP = new HashSet<Long>();

        applyHPDeltas(creaturesWithUpdatedPriorHP);

        logTheCarnage(creaturesWithUpdatedPriorHP);


        // Notification, broadcast and sound come last so that clients receive the state after all
        // HP and effect changes.
        _dm.accessGameNative().notifyPopulationChanged();

        _dm.broadcastGame();

        _dm.playSoundOnGMandPCs(D20Sound.ID.CAST_SPELL.getId());

    }

    // Does nothing when the acting creature cannot be found. An unknown ability name is only
    // logged as a warning, and the commit still goes on.
    private static void burnSpecial(AbstractCreatureInPlay actingCTR, SpecialAbilityInProgress inProgress) {
        if (null == actingCTR) {
            return;
        }
        CreatureTemplate_Abilities specials = actingCTR.getTemplate().getSpecialAbilities();
        SpecialAbility ability = specials.useAbility(inProgress.getTrueName());
        if (null == ability)
            LoggingManager.warn(DecisionVC_ApplyEffect.class, "useSpecialAbility called on unknown ability: " + inProgress.getDisplayName());

    }

    // The caster provider is assigned before the debit. A missing object is logged as severe and
    // swallowed, so the commit continues without the spell being debited.
    private static void burnSpell(GenericInitModel game, SpellBeingCast spell) {
        if (null != spell) {
            spell.assignCreatureProvider_Caster();

            try {
                spell.accessSpellcasting(game).debitSpell(spell.accessSpell(), spell.accessMetadata());
            } catch (ObjectNotFoundException onfe) {
                LoggingManager.severe(DecisionVC_ApplyEffect.class, "Failed to debitSpell", onfe);
                return;
            }
        }
    }

    // Sign of the resolved delta picks the action: for example, 7 hurts for 7, -5 heals for 5, and
    // 0 only refreshes prior HP. Every key in the map is recorded as updated, and the HP
    // animations then play for the whole map at once.
    private void applyHPDeltas(Set<Long> creaturesWithUpdatedPriorHP) {
        Map<Long, EffectImpactHPDeltaDue> due = _subBodyEffectImpact.getHPDeltaDueMap();
        for (Map.Entry<Long, EffectImpactHPDeltaDue> entry : due.entrySet()) {
            AbstractCreatureInPlay ctr = _dm.accessCreature(entry.getKey());

            EffectImpactHPDeltaDue punishmentDue = entry.getValue();
            int delta = punishmentDue.resolveDelta();
            if (delta > 0) {
                ctr.getTemplate().hurt(delta);
            } else if (delta < 0) {
                ctr.getTemplate().heal(-delta, false);
            } else {
                ctr.getTemplate().updatePriorHP();
            }

            creaturesWithUpdatedPriorHP.add(ctr.getUIN());
        }

        MapAnimationFactory.playHPDeltas(_dm, due);
    }

    // Writes each HP entry to standard output and adds one applied-effect token to the game log.
    // Then, for every target, it refreshes prior HP unless applyHPDeltas already did, explains the
    // creature's condition and sends the creature out. The cast requires every target to be a
    // DM-side CreatureInPlay.
    private void logTheCarnage(Set<Long> creaturesWithUpdatedPriorHP) {
        for (Map.Entry<Long, EffectImpactHPDeltaDue> entry : _subBodyEffectImpact.getHPDeltaDueMap().entrySet()) {
            System.out.println(entry.getKey() + " => " + entry.getValue().toString());
        }

        _dm.addToGameLog(GameLogTokenFactory.buildAppliedEffect(_dm, _inProgress, _subBodyEffectImpact.getHPDeltaDueMap()));

        AbstractCreatureInPlay[] targets = accessTargets();
        for (int i = 0; i < targets.length; i++) {
            AbstractCreatureInPlay ctr = targets[i];
            if (!creaturesWithUpdatedPriorHP.contains(ctr.getUIN())) {
                ctr.getTemplate().updatePriorHP();
            }

            _dm.explainCreatureCondition(ctr);

            _dm.accessChannels().sendCreature((CreatureInPlay) ctr);
        }
    }

    @Override
    public void cleanup() {

    }

    @Override
    public AbstractApp accessApp() {
        return _dm;
    }

    // Serialization clone gives the editor a detached copy, so changes reach the stored effect
    // only through assignEffectModifiers.
    @Override
    public EffectModifiers copyEffectModifiers() {
        return (EffectModifiers) ObjectLibrary.deepCloneUsingSerialization(_inProgress.getEffect().getEffectModifiers());
    }

    @Override
    public EffectModifiers accessEffectModifiers() {
        return _inProgress.getEffect().getEffectModifiers();
    }

    @Override
    public void assignEffectModifiers(EffectModifiers modifiers) {
        _inProgress.getEffect().setEffectModifiers(modifiers);
    }

    @Override
    public SpellEffectTemplate accessEffect() {
        return _inProgress.getEffect();
    }

    // Replaces the in-progress effect with a fresh default template, discarding any edits.
    @Override
    public void resetEffect() {
        _inProgress.setEffect(SpellEffectTemplate.buildDefault());
    }

    // Returns an empty array when there are no targets, so the loop in logTheCarnage simply runs
    // zero times.
    public AbstractCreatureInPlay[] accessTargets() {
        if (_inProgress.hasTargets())
            return _inProgress.accessTargets(_dm);
        else
            return new AbstractCreatureInPlay[0];
    }

}
