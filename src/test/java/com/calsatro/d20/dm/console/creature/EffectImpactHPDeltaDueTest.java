package com.calsatro.d20.dm.console.creature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The HP change due to one creature from an applied effect, and the GM's override of it.
 */
class EffectImpactHPDeltaDueTest {

	@Test
	void anOverrideOfMinusOneIsTheDeltaApplied() {
		EffectImpactHPDeltaDue due = new EffectImpactHPDeltaDue(6);
		due.assignOverride(-1);
		assertTrue(due.hasOverride());
		assertEquals(-1, due.resolveDelta());
	}
}
