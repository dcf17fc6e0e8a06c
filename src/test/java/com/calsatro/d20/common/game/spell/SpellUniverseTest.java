package com.calsatro.d20.common.game.spell;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * A spell removed by its key leaves the universe, and a universe built from plain names can be
 * narrowed to a range of levels.
 */
class SpellUniverseTest {

	@Test
	void removedSpellLeavesAndNamesFilterByLevel() throws Exception {
		SpellUniverse universe = new SpellUniverse(new GenericSpell[] { new GenericSpell("Fireball", (byte) 3), new GenericSpell("Light", (byte) 0) });
		assertTrue(universe.removeSpell("fireball_3"));
		assertArrayEquals(new String[] { "light" }, universe.accessFlattenedSpellNames());

		SpellUniverse named = new SpellUniverse(Arrays.asList("Light", new GenericSpell("Fireball", (byte) 3)));
		assertArrayEquals(new String[] { "light" }, named.spawnForLevels(1, 1).accessFlattenedSpellNames());
	}
}
