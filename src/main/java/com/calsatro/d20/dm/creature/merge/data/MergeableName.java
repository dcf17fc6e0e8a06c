package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureTemplate;

/**
 * Shows a template's name as a labeled merge row, read from and written back to the template.
 * formatData is not overridden here.
 */
final class MergeableName extends MergeableLabeledValue<String> {
	@Override
	protected String peekLabelText() {
		return "Name";
	}

	@Override
	String peekData(CreatureTemplate template) {
		return template.getName();
	}

	@Override
	void pokeData(CreatureTemplate template, String data) {
		template.setName(data);
	}
}
