/*
 * Checks the default rules in two ways. The attack survey is reached by name through
 * Rules.getInstance().invokeMethod and returns a map of flags such as hit, flub, threat and crit.
 * Saves and armour class are read from a CreatureTemplate given set ability scores.
 */
package com.calsatro.d20.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.effect.EffectModifierAC;
import com.calsatro.d20.common.rules.ArmorClassModifiers;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The default rules as the program reaches them: the attack card's survey through the Rules
 * facade, and a creature's saves.
 */
class D20RulesTest {

	@SuppressWarnings("unchecked")
	private static Map<String, Boolean> survey(int toHit, int targetAC, int hitRoll, int critRoll, int critMinThreat) throws Exception {
		// Passes the five ints in order to the named rule and casts its untyped result to the flag
		// map.
		return (Map<String, Boolean>) Rules.getInstance().invokeMethod("Rules.Attack.Survey", toHit, targetAC, hitRoll, critRoll, critMinThreat);
	}

	@Test
	void attackHitsWhenRollPlusBonusReachesTheDefence() throws Exception {
		// 15 + 4 = 19 meets AC 19 and hits; against AC 20 the same 19 misses, so a hit needs roll
		// plus bonus to reach the AC.
		assertEquals(true, survey(4, 19, 15, 2, 20).get("hit"));
		assertEquals(false, survey(4, 20, 15, 2, 20).get("hit"));
		// A natural 1 misses even with +30 against AC 10, and is flagged flub.
		Map<String, Boolean> natural1 = survey(30, 10, 1, 2, 20);
		assertEquals(false, natural1.get("hit"));
		assertEquals(true, natural1.get("flub"));
		// A natural 20 hits with +0 against AC 30, even with the threat minimum set to 21.
		assertEquals(true, survey(0, 30, 20, 2, 21).get("hit"));
	}

	@Test
	void criticalNeedsARollInTheThreatRangeAndAConfirmingRoll() throws Exception {
		// 19 falls in the 19 to 20 threat range. The confirming 13 + 5 = 18 reaches AC 18, so it
		// is a crit; 12 + 5 = 17 below does not.
		Map<String, Boolean> confirmed = survey(5, 18, 19, 13, 19);
		assertEquals(true, confirmed.get("threat"));
		assertEquals(true, confirmed.get("crit"));
		Map<String, Boolean> unconfirmed = survey(5, 18, 19, 12, 19);
		assertEquals(true, unconfirmed.get("threat"));
		assertEquals(false, unconfirmed.get("crit"));
		// 18 + 5 = 23 hits, but 18 is below the threat minimum of 19, so a confirming 20 makes no
		// crit.
		Map<String, Boolean> belowRange = survey(5, 18, 18, 20, 19);
		assertEquals(true, belowRange.get("hit"));
		assertEquals(false, belowRange.get("threat"));
		assertEquals(false, belowRange.get("crit"));
	}

	@Test
	void eachSaveAddsItsAbilityModifier() {
		CreatureTemplate creature = new CreatureTemplate();
		creature.setAbilityScoreBase(D20Rules.Ability.CON, (byte) 14, true);
		creature.setAbilityScoreBase(D20Rules.Ability.DEX, (byte) 8, true);
		creature.setAbilityScoreBase(D20Rules.Ability.WIS, (byte) 18, true);
		creature.setSaveBase(D20Rules.Save.FORT, (byte) 2, false);
		creature.setSaveBase(D20Rules.Save.WILL, (byte) 3, false);
		creature.setSaveMod(D20Rules.Save.WILL, (byte) 1, false);

		// Each ability modifier is the d20 one, (score − 10) / 2 rounded down. FORT: CON 14 gives
		// +2, plus base 2 = 4. REF has no base, so DEX 8 gives −1. WILL: WIS 18 gives +4, plus
		// base 3 and mod 1 = 8.
		assertEquals(4, creature.getSave(D20Rules.Save.FORT));
		assertEquals(-1, creature.getSave(D20Rules.Save.REF));
		assertEquals(8, creature.getSave(D20Rules.Save.WILL));
	}

	@Test
	void armorCapsTheDexBonusToAC() {
		CreatureTemplate creature = new CreatureTemplate();
		creature.setAbilityScoreBase(D20Rules.Ability.DEX, (byte) 18, true);
		creature.setMaxDexBase((short) 2);
		creature.setMaxDexBonus((short) 2);
		// DEX 18 would give +4, but a maximum Dex bonus of 2 caps it: 10 + 2 = 12.
		assertEquals(12, new ArmorClassModifiers(creature, new EffectModifierAC()).resolveNormal_Raw());
	}
}
