package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureTemplate;

/**
 * Holds a template's quick notes as a text-area merge section. A null note reads as the empty
 * string, and pokeData writes the text back as given.
 */
final class MergeableQuickNotes extends MergeableTextArea {
	@Override
	public String peekTitle() {
		return "Quick Notes";
	}

	@Override
	String peekData(CreatureTemplate template) {
		String notes = template.getQuickNotes();
		return null == notes ? "" : notes;
	}

	@Override
	void pokeData(CreatureTemplate template, String data) {
		template.setQuickNotes(data);
	}
}
