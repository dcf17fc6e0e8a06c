/*
 * Tests how Dice parse and roll. It covers one expression's individual rolls and total, text with
 * two dice groups (refused by the constructor, split by ParseDice), parentheses, an uppercase R
 * marker, and a Torg roll. Each test first gives a new DM a campaign in a temporary folder.
 */
package com.calsatro.d20.common.dice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.dm.CampaignBootstrap_DM;
import com.calsatro.d20.dm.DM;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The roll command's dice: one expression is rolled as it is; text it refuses is split into
 * several dice. The dice read the GM app's preferences, so a GM app with a campaign is made.
 */
class DiceTest {

	@Test
	void rollCommandRollsOneExpressionOrSplitsSeveral(@TempDir Path campaign) throws Exception {
		new DM().assignCampaign(new CampaignBootstrap_DM(campaign.toFile()));

		Dice.RollResult result = new Dice("2d6+3").roll();
		List<Integer> rolls = result.getIndividualRolls();
		// 2d6 gives two rolls, each from 1 to 6, and the total is their sum plus 3: a 4 and a 5
		// make 12.
		assertEquals(2, rolls.size());
		for (int roll : rolls)
			assertTrue(roll >= 1 && roll <= 6, "rolled " + roll);
		assertEquals(rolls.get(0) + rolls.get(1) + 3, result.total());

		// The constructor refuses two dice groups, while ParseDice splits them, listing 1d6 as
		// "d6".
		assertThrows(DiceFormatException.class, () -> new Dice("1d6+2d8"));
		assertEquals("[d6, 2d8]", new Dice().ParseDice("1d6+2d8").toString());
	}

	@Test
	void parenthesesAndAnUppercaseResultMarkerAreRead(@TempDir Path campaign) throws Exception {
		new DM().assignCampaign(new CampaignBootstrap_DM(campaign.toFile()));

		assertEquals("[2d6+3]", new Dice().ParseDice("(2d6+3)").toString());
		// With the second argument true, the test expects exactly 4 from 1d6R4.
		assertEquals(4, new Dice("1d6R4", true).roll().total());
	}

	@Test
	void aTorgDieWithAFixedTwentyRollsMoreDiceAndEnds(@TempDir Path campaign) throws Exception {
		new DM().assignCampaign(new CampaignBootstrap_DM(campaign.toFile()));

		Dice dice = new Dice("1d20r20", true);
		dice.setTorg(true);
		// The first roll is expected to be 20, with more rolls after it. The preemptive timeout
		// stops the roll after 10 seconds, so a roll that never ends fails instead of hanging.
		List<Integer> rolls = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> dice.roll().getIndividualRolls());
		assertTrue(rolls.size() >= 2, "rolled " + rolls);
		assertEquals(20, rolls.get(0));
	}
}
