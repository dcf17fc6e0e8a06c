package com.calsatro.d20.common.creature.capability;

import com.calsatro.d20.common.game.spell.SpellTemplate;

/**
 * Told when a spell is picked from the list of all installed spells.
 */
public interface SpellTemplateChosen {
	void recognizeSpellTemplateChosen(SpellTemplate spell);
}
