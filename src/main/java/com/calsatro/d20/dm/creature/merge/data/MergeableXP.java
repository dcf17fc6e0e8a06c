package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureTemplate;

/**
 * Shows a template's experience points, held as text, as a labeled merge row read from and written
 * back to the template. Null shows as the empty string.
 */
final class MergeableXP extends MergeableLabeledValue<String> {
	@Override
	protected String peekLabelText() {
		return "Experience";
	}

	@Override
	protected String formatData(String data) {
		return null == data ? "" : data;
	}

	@Override
	String peekData(CreatureTemplate template) {
		return template.getExperiencePoints();
	}

	@Override
	void pokeData(CreatureTemplate template, String data) {
		template.setExperiencePoints(data);
	}
}
