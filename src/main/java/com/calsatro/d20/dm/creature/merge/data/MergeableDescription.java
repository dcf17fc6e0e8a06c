/*
 * Merges the template's description as a titled text area. peekData turns a null description into
 * an empty string, so it never returns null.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureTemplate;

final class MergeableDescription extends MergeableTextArea {
	@Override
	public String peekTitle() {
		return "Description";
	}

	@Override
	String peekData(CreatureTemplate template) {
		String description = template.getDescription();
		return null == description ? "" : description;
	}

	@Override
	void pokeData(CreatureTemplate template, String data) {
		template.setDescription(data);
	}
}
