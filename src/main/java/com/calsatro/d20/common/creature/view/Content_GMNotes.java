/*
 * Text tab bound to the creature's GM notes: accessText reads them from the shown creature, and
 * assignText stores edited text into whichever template it is given.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;

/**
 * Notes on the creature that only the judge sees.
 */
public class Content_GMNotes extends Content_AbstractText {
	public Content_GMNotes(AbstractApp<?> app, AbstractCreatureInPlay creature, boolean editable) {
		super(creature.getTemplate(), editable);
	}

	@Override
	protected String accessText() {
		return accessCreature().getGMNotes();
	}

	@Override
	protected void assignText(final CreatureTemplate template, final String text) {
		template.setGMNotes(text);
	}
}
