/*
 * Edits the creature's rules notes through the Content_AbstractText base. accessText reads the
 * notes from the viewed creature, and assignText writes the given text into a template.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;

/**
 * Notes on the rules that apply to the creature.
 */
public class Content_Rules extends Content_AbstractText {
	public Content_Rules(AbstractApp<?> app, AbstractCreatureInPlay creature, boolean editable) {
		super(creature.getTemplate(), editable);
	}

	@Override
	protected String accessText() {
		return accessCreature().getRulesNotes();
	}

	@Override
	protected void assignText(final CreatureTemplate template, final String text) {
		template.setRulesNotes(text);
	}
}
