package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureTemplate;

/**
 * Shows a template's team number as a labeled merge row. The boxed Byte is unboxed when written
 * back.
 */
final class MergeableTeam extends MergeableLabeledValue<Byte> {
	@Override
	protected String peekLabelText() {
		return "Team";
	}

	@Override
	Byte peekData(CreatureTemplate template) {
		return template.getTeam();
	}

	@Override
	void pokeData(CreatureTemplate template, Byte data) {
		template.setTeam(data.byteValue());
	}
}
