/*
 * Checks that PublicGameModel.activateCreature moves a creature from the passives list to the
 * actives. After the call the passives are empty and the actives hold exactly that creature.
 */
package com.calsatro.d20.common.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.common.creature.CreatureTemplate;

import java.util.List;

import org.junit.jupiter.api.Test;

class PublicGameModelTest {

	@Test
	void activatedPassiveCreatureJoinsTheActives() {
		PublicGameModel game = new PublicGameModel();
		PublicCreatureInPlay creature = new PublicCreatureInPlay(5L, new CreatureTemplate(), null, null, true);
		game.getPassives().add(creature);
		game.activateCreature(creature);
		assertTrue(game.getPassives().isEmpty());
		assertEquals(List.of(creature), game.getActives());
	}
}
