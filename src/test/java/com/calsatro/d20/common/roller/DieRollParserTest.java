package com.calsatro.d20.common.roller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The GM's roll command falls back on this parser for text the dice parser rejects. In testing
 * mode every die shows 1, so the totals are fixed.
 */
class DieRollParserTest {

	@BeforeEach
	void fixDice() {
		DieRollParser.setTesting(true);
	}

	@AfterEach
	void releaseDice() {
		DieRollParser.setTesting(false);
	}

	@Test
	void rollCommandAddsTheModifierToTheDice() {
		assertEquals(5, new DieRollParser("2d6 + 3").getTree().eval().intValue());
	}

	@Test
	void operatorsApplyLeftToRight() {
		assertEquals(20, new DieRollParser("2+3*4").getTree().eval().intValue());
	}

	@Test
	void aLoneNumberALeadingMinusAndABracketEvaluate() {
		assertEquals(5, new DieRollParser("5").getTree().eval().intValue());
		assertEquals(2, new DieRollParser("-3+5").getTree().eval().intValue());
		assertEquals(14, new DieRollParser("2+(3*4)").getTree().eval().intValue());
	}
}
