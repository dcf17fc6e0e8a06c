/*
 * Checks SpellUniverse in two ways: removing a spell by its key and narrowing a list of names to a
 * range of levels, then finding a stored spell by its capitalised name. The lookup test registers
 * a minimal DM app with Rules and clears it again afterwards.
 */
package com.calsatro.d20.common.game.spell;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.calsatro.d20.common.Rules;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.MapShowingDM;
import com.ralvavia.temp_extraction.plugin.feature.service.library.FeatureBehaviorLibraryService_DM;
import com.ralvavia.temp_extraction.plugin.feature.service.library.feature.AbstractFeatureBehaviorLibraryService;
import com.thoughtworks.xstream.converters.reflection.Sun14ReflectionProvider;

/**
 * A spell removed by its key leaves the universe, and a universe built from plain names can be
 * narrowed to a range of levels. A stored spell is found by its name in any case.
 */
class SpellUniverseTest {

	@Test
	void removedSpellLeavesAndNamesFilterByLevel() throws Exception {
		SpellUniverse universe = new SpellUniverse(new GenericSpell[] { new GenericSpell("Fireball", (byte) 3), new GenericSpell("Light", (byte) 0) });
		// The key "fireball_3" names Fireball at level 3, and removal reports true.
		assertTrue(universe.removeSpell("fireball_3"));
		assertArrayEquals(new String[] { "light" }, universe.accessFlattenedSpellNames());

		// The list mixes a plain name with a spell object. Narrowing to levels 1 through 1 keeps
		// only "light", and Fireball at level 3 is filtered out.
		SpellUniverse named = new SpellUniverse(Arrays.asList("Light", new GenericSpell("Fireball", (byte) 3)));
		assertArrayEquals(new String[] { "light" }, named.spawnForLevels(1, 1).accessFlattenedSpellNames());
	}

	@Test
	void capitalisedNameFindsStoredSpell() throws Exception {
		// Sun14ReflectionProvider creates objects without running their constructors. Their fields
		// stay unset until MapShowingDM.set fills the ones this test needs.
		Sun14ReflectionProvider objects = new Sun14ReflectionProvider();
		DM dm = (DM) objects.newInstance(DM.class);
		Object library = objects.newInstance(FeatureBehaviorLibraryService_DM.class);
		// The library gets an empty behaviors list, and the DM then holds that library.
		MapShowingDM.set(AbstractFeatureBehaviorLibraryService.class, library, "behaviors", new ArrayList<>());
		MapShowingDM.set(DM.class, dm, "featureBehaviorLibraryHolder", library);
		// The finally block resets the app to null, so later tests do not see this partly built
		// DM.
		Rules.getInstance().setAbstractApp(dm);
		try {
			SpellUniverse universe = new SpellUniverse(new GenericSpell[] { new GenericSpell("Fireball", (byte) 3) });
			assertEquals(3, universe.accessSpell("Fireball").accessLevel());
			assertEquals(3, universe.getSpellByName("Fireball").accessLevel());
		} finally {
			Rules.getInstance().setAbstractApp(null);
		}
	}
}
