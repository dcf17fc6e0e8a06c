/*
 * Checks that a player's map can look up a creature by point before it has any creatures, even
 * though its creature order still names a UIN that no longer exists, and that later setting
 * creatures keeps the added one.
 */
package com.calsatro.d20.common.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.PublicCreatureInPlay;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PublicMapModelTest {

	@Test
	void pointLookupBeforeCreaturesAndStaleOrderLoseNothing() {
		// a player's map whose creature order still names creature 99, which has since left
		PublicMapModel map = new PublicMapModel("Map", 1L, null, null, null, null, null, null, false, false, false,
				null, false, null, null, null, null, null, 1, null, null, null, null, null, null, null, null, null,
				null, List.of(99L));
		// With no creatures set yet, a lookup at the origin returns null instead of failing on
		// creature 99.
		assertNull(map.getCreature(new Point(0, 0)));

		PublicCreatureInPlay added = new PublicCreatureInPlay(5L, new CreatureTemplate(), null, null, true);
		added.setMapUIN(1L);
		// Creature 99 has no match in the list, so the map's creatures must be exactly the added
		// creature and nothing else.
		map.setCreatures(new ArrayList<AbstractCreatureInPlay>(List.of(added)));
		assertEquals(List.of(added), map.getCreatures());
	}
}
