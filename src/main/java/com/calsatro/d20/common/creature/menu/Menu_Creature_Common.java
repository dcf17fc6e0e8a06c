/*
 * Creature menu actions, each a CreatureTrigger_Abstract subclass built from a label, a hotkey and
 * the app, and each acting through the app when triggered. The attack trigger opens a
 * declare-attacks card, first giving the creature a plain attack if it resolves none. The repeat
 * trigger replays the attacks remembered for the creature and falls back to that attack flow when
 * nothing is remembered. The skill, feature and spell triggers open chooser decisions for the
 * first creature, and the dice-box trigger opens the card gump without using the creatures.
 */
package com.calsatro.d20.common.creature.menu;

import com.ralvavia.temp_extraction.feature.library.ui.decision.DecisionVC_ChooseFeature;
import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.PoolUsageTypes;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.CommonHotKeys;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.actioncard.DeclareAttacksCard;
import com.calsatro.d20.common.creature.attack.AttackOptionsMemory;
import com.calsatro.d20.common.creature.attack.CreatureAttack;
import com.calsatro.d20.common.creature.attack.CreatureAttackDamage;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.creature.view.attack.declare.AttackOptionsMemoryView;
import com.calsatro.d20.common.decision.game.DecisionVC_ChooseSkill;
import com.calsatro.d20.common.decision.game.DecisionVC_ChooseSpell;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;

import java.util.ArrayList;

public class Menu_Creature_Common {
    public static class CreatureTrigger_DiceBox extends CreatureTrigger_Abstract {
        public CreatureTrigger_DiceBox(AbstractApp app) {
            super("Card Box", CommonHotKeys.Creature.ROLL_DICE_AS, app);
        }

        @Override
        protected void trigger(final AbstractCreatureInPlay[] targetedCreatures) {
            this.accessApp().launchCardGump();
        }
    }

    public static class CreatureTrigger_Attack extends CreatureTrigger_Abstract {
        public CreatureTrigger_Attack(AbstractApp app) {
            super("Attack", CommonHotKeys.Creature.ATTACK, app);
        }

        @Override
        protected void trigger(final AbstractCreatureInPlay[] sourceCreatures) {
            final AbstractApp app = this.accessApp();
            // Only the first creature attacks, so the array must not be empty.
            final AbstractCreatureInPlay attacker = sourceCreatures[0];
            attack(app, attacker);
        }

        /**
         * Static so the repeat trigger can fall back to it when no attacks are remembered.
         */
        public static void attack(AbstractApp app, final AbstractCreatureInPlay attacker) {
            // A creature that already resolves attacks gets the card right away, with its mini and
            // modifiers assigned.
            if (!attacker.resolveAllAttacks(app).isEmpty()) {
                final DeclareAttacksCard card = new DeclareAttacksCard(app);
                card.assignMini(attacker);
                card.assignModifiers(attacker);
                app.demandCard(card);
            } else {
                // Otherwise a fallback attack is built with zero ability to hit and to damage and
                // a single default damage entry.
                CreatureAttack base = new CreatureAttack();
                base.setAbilityToHit((byte) 0);
                base.setAbilityToDamage((byte) 0);
                CreatureAttackDamage baseDmg = new CreatureAttackDamage();
                ArrayList<CreatureAttackDamage> dmgs = new ArrayList<CreatureAttackDamage>();
                dmgs.add(baseDmg);
                base.setDamages(dmgs);

                new DeclaredCreatureAttack(base, 1, attacker);
                // The fallback attack is appended to the template's own attack list before the
                // card opens, so it stays on the creature.
                attacker.getTemplate().getAttacks().add(base);
                final DeclareAttacksCard card = new DeclareAttacksCard(app);
                card.assignMini(attacker);
                card.assignModifiers(attacker);
                app.demandCard(card);
            }
        }
    }

    public static class CreatureTrigger_RepeatAttack extends CreatureTrigger_Abstract {
        public CreatureTrigger_RepeatAttack(final AbstractApp app) {
            super("Last Attack", CommonHotKeys.Creature.QUICK_ATTACK, app);
        }

        public static void lastAttack(AbstractApp app, final AbstractCreatureInPlay attacker) {
            // Memory is looked up by the creature's UIN; a null attack array means nothing was
            // remembered, so the full attack flow runs instead.
            AttackOptionsMemory memory = AttackOptionsMemoryView.loadMemory(attacker.getUIN());
            DeclaredCreatureAttack[] attacks = memory.getAttacks();
            if (attacks == null) {
                CreatureTrigger_Attack.attack(app, attacker);
            } else {
                // Only the first remembered attack's ammo item is checked for extra pools, and
                // only when it has an ammo pool.
                if (attacks[0].getAmmoPool() != null) {
                    attacks[0].getAmmoPool();
                    ArrayList<Pool> ps = (ArrayList<Pool>) attacks[0].getAmmoItem().getPools();
                    // Pools are only processed when the ammo item has at least two of them.
                    if (ps != null && !ps.isEmpty() && ps.size() > 1) {
                        for (byte i = 0; i < ps.size(); i++) {
                            // Ammo pools are skipped; in any other pool a feature counts as usable
                            // if the pool is at-will or the pool estimates a remaining use for
                            // that feature.
                            if (!ps.get(i).getUsageType().equals(PoolUsageTypes.AMMO)) {
                                for (Feature f : ps.get(i).getFeatures()) {
                                    boolean run = false;
                                    if (ps.get(i).getUsageType().equals(PoolUsageTypes.AT_WILL))
                                        run = true;
                                    else if (ps.get(i).getEstimatedUsageCount(f) > 0)
                                        run = true;
                                    // A usable feature whose behavior defines no attacks of its
                                    // own gets an apply-feature decision for the attacker, and
                                    // this happens before the attacks are committed.
                                    if (run && Rules.getInstance().getAbstractApp().accessFeatureBehaviorLibrary().findBehaviorForFeature(f).getAttacks().isEmpty())
                                        Rules.getInstance().getAbstractApp().accessFeatureBehaviorManager().demandApplyFeatureDecision(attacks[0].getAttacker(), f, attacks[0].getAmmoItem(), ps.get(i));
                                }
                            }
                        }
                    }
                }
                // The remembered attacks are committed directly, without reopening the declare
                // card.
                DeclareAttacksCard.commitAttacks(app, attacks);
            }
        }

        @Override
        protected void trigger(final AbstractCreatureInPlay[] sourceCreatures) {
            AbstractApp app = this.accessApp();
            final AbstractCreatureInPlay attacker = sourceCreatures[0];
            lastAttack(app, attacker);
        }
    }


    public static class CreatureTrigger_Skill extends CreatureTrigger_Abstract {

        public CreatureTrigger_Skill(final AbstractApp app) {
            super("Skill", CommonHotKeys.Creature.SKILL, app);
        }

        @Override
        protected void trigger(final AbstractCreatureInPlay[] targetedCreatures) {
            final AbstractApp app = this.accessApp();
            // The skill chooser opens for the first targeted creature only.
            app.demandDecision(new DecisionVC_ChooseSkill(app, targetedCreatures[0]));
        }
    }

    public static class CreatureTrigger_ChooseFeature extends CreatureTrigger_Abstract {

        public CreatureTrigger_ChooseFeature(final AbstractApp app) {
            super("Abilities", CommonHotKeys.Creature.FEATURE, app);
        }

        @Override
        protected void trigger(final AbstractCreatureInPlay[] targetedCreatures) {
            final AbstractApp app = this.accessApp();
            app.demandDecision(new DecisionVC_ChooseFeature(app, targetedCreatures[0]));
        }
    }

    public static class CreatureTrigger_Spell extends CreatureTrigger_Abstract {

        public CreatureTrigger_Spell(final AbstractApp app) {
            super("Spell", CommonHotKeys.Creature.SPELL, app);
        }

        @Override
        protected void trigger(final AbstractCreatureInPlay[] sourceCreatures) {
            final AbstractApp app = this.accessApp();

            // The spell chooser is refused with an IllegalStateException when the current user
            // cannot act for the creature.
            if (!sourceCreatures[0].isActionable(app.accessUsername()))
                throw new IllegalStateException("sourceCreatures[ 0 ] not actionable");

            app.demandDecision(new DecisionVC_ChooseSpell(app, sourceCreatures[0]));
        }
    }


    public static final String NOT_ACTIONABLE = "You do not command this Creature.";
}
