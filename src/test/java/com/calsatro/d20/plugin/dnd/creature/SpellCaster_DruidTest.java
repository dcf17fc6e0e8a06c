package com.calsatro.d20.plugin.dnd.creature;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.common.game.spell.GenericSpell;

import org.junit.jupiter.api.Test;

/**
 * Casting a memorized spell at its cost takes one copy off the memorized list per slot paid.
 */
class SpellCaster_DruidTest {

	@Test
	void castAtCostRemovesThatManyMemorizedCopies() throws Exception {
		SpellCaster_Druid druid = new SpellCaster_Druid();
		druid.setSpellsMemorized(new String[] { "Entangle", "Entangle", "Light" });
		assertTrue(druid.debitSpell(new GenericSpell("Entangle", (byte) 1), 1, null));
		assertArrayEquals(new String[] { "Entangle", "Light" }, druid.getSpellsMemorized());
	}
}
