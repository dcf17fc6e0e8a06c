package com.calsatro.d20.common.live;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.common.actioncard.ActionCardView;
import com.calsatro.d20.common.actioncard.CardRow_Tumbler;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.actioncard.HealActionCard;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.GameModel;
import com.ralvavia.temp_extraction.feature.library.ui.decision.DecisionVC_ApplyFeature;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.ValueOrExpression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * In the game master's app started behind the licence check: a GM effect given damage to HP hurts
 * the creature it is applied on and is logged, a spell the Rules Library does not hold casts, and
 * a negative amount on the Heal card takes HP away.
 */
@Timeout(240)
class GmEffectAndSpellTest extends ForkedGameMasterTest {

	@Test
	void gmEffectWithDamageHurtsTheCreatureAndIsLogged() {
		assertTrue(out.contains("HP TARGETS [HP, Temp HP, Fast Healing]"), out);
		assertTrue(out.contains("APPLIED hp=23 log=GM apply Feature on Target."), out);
	}

	@Test
	void customRollWithDiceInAFuncRollsBeforeAnyFeatureRan() {
		assertTrue(out.contains("CUSTOM ROLL 3"), out);
	}

	@Test
	void spellNotInTheRulesLibraryCasts() {
		assertTrue(out.contains("SPELL DECISION \"Casts\""), out);
	}

	@Test
	void negativeAmountOnTheHealCardHurts() {
		assertTrue(out.contains("NEGATIVE HEAL hp=7"), out);
	}

	/** Runs in the forked JVM. */
	public static void main(String[] args) throws Exception {
		DM dm = AppLaunch.<DM>launchDM();
		// a custom dice roll whose func holds dice, as the dice gump resolves it
		String roll;
		try {
			roll = dm.accessScriptManager().processExpression("func(dice(1d1)+dice(1d1)+1)");
		} catch (RuntimeException e) {
			roll = e.toString();
		}
		System.out.println("CUSTOM ROLL " + roll);
		CreatureTemplate template = new CreatureTemplate();
		template.setName("Target");
		template.setHPMax((short) 30);
		template.setHP((short) 30);
		CreatureInPlay target = new CreatureInPlay(template);
		target.setUIN(GameModel.generateUIN(GameModel.UINType.Creature));
		SwingUtilities.invokeAndWait(() -> dm.accessGameNative().addCreature(target));

		// Active Effects' Create as createFeatureAsGm builds it; in its effect editor the HP group
		// offers its targets, and the effect is given 7 to HP
		List<String> hp = dm.accessCommonDataSyncManager().getFeatureLibraryCommonData().getModifyGroupToTarget().get("HP");
		System.out.println("HP TARGETS " + hp);
		FeatureBehavior gm = dm.accessFeatureBehaviorLibrary().buildDefaultBehavior("Feature");
		FeatureEffect effect = gm.getFeatureEffects().get(0);
		effect.setModifyGroup("HP");
		effect.setModifyTarget(hp.get(0));
		effect.setActionValue(new ValueOrExpression(7));
		FeatureBehaviorInProgress inProgress = dm.accessFeatureBehaviorManager().buildInProgress(dm, dm.accessDMCreature().getUIN(), gm, null);
		DecisionVC_ApplyFeature apply = new DecisionVC_ApplyFeature(dm, inProgress, false);
		dm.demandDecision(apply);
		Thread.sleep(2000);
		SwingUtilities.invokeAndWait(() -> {
			// the target picked on the map, the impact recalculated, then Commit
			apply.assignTargets(List.of(target));
			dm.accessFeatureBehaviorManager().recalculate(inProgress);
			apply.doClick_Commit();
		});
		Thread.sleep(1000);
		String log = "";
		for (GameLogEntry entry : dm.accessGameLog().accessEntries())
			log = entry.toLogfileString().replaceAll("<[^>]+>", "").replaceAll("\\s+", " ").trim();
		System.out.println("APPLIED hp=" + template.getHP() + " log=" + log);

		// a creature casts a spell of its freeform list, from a spells file, that the Rules Library
		// does not hold
		CreatureTemplate casterTemplate = new CreatureTemplate();
		casterTemplate.setName("Caster");
		HashMap<Byte, ArrayList<String>> known = new HashMap<>();
		known.put((byte) 0, new ArrayList<>(List.of("cure light wounds")));
		casterTemplate.getFreeformCasting().setSpellsKnown(known);
		casterTemplate.getFreeformCasting().rest();
		CreatureInPlay caster = new CreatureInPlay(casterTemplate);
		caster.setUIN(GameModel.generateUIN(GameModel.UINType.Creature));
		SpellBeingCast spell = casterTemplate.getFreeformCasting().declareAvailableSpells().get((byte) 0).get(0);
		SwingUtilities.invokeAndWait(() -> {
			dm.accessGameNative().addCreature(caster);
			dm.recognizeSpellBeingCast(caster, spell);
		});
		JLabel word = AppLaunch.await(c -> c instanceof JLabel && ((JLabel) c).getText() != null && ((JLabel) c).getText().startsWith("  \"") ? (JLabel) c : null);
		System.out.println("SPELL DECISION " + word.getText().trim());

		// a creature's Heal card, as its menu shows it, given -3 in its tumbler, then OK
		CreatureTemplate healedTemplate = new CreatureTemplate();
		healedTemplate.setName("Healed");
		healedTemplate.setHPMax((short) 20);
		healedTemplate.setHP((short) 10);
		CreatureInPlay healed = new CreatureInPlay(healedTemplate);
		healed.setUIN(GameModel.generateUIN(GameModel.UINType.Creature));
		SwingUtilities.invokeAndWait(() -> {
			dm.accessGameNative().addCreature(healed);
			HealActionCard card = new HealActionCard(dm, new ArrayList<>(List.of(healed)));
			card.assignMini(null);
			dm.demandCard(card);
		});
		JTextField amount = AppLaunch.await(c -> c instanceof JTextField && null != SwingUtilities.getAncestorOfClass(CardRow_Tumbler.class, c) ? (JTextField) c : null);
		SwingUtilities.invokeAndWait(() -> {
			amount.setText("-3");
			AppLaunch.button(SwingUtilities.getAncestorOfClass(ActionCardView.class, amount), "OK").doClick();
		});
		System.out.println("NEGATIVE HEAL hp=" + healedTemplate.getHP());
		System.out.println("READY");
	}
}
