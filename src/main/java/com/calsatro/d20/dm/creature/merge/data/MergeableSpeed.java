/*
 * Shows a creature's legacy speed as a labeled value formatted through the app's unit formatting.
 * It reads and writes that speed through the template's speeds.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureTemplate;

final class MergeableSpeed extends MergeableLabeledValue<Integer> {

	@Override
	protected String formatData(Integer data) {
		return peekApp().formatUnits(data);
	}

	@Override
	protected String peekLabelText() {
		return "Speed";
	}

	@Override
	Integer peekData(CreatureTemplate template) {
		return template.accessSpeeds().accessLegacySpeed();
	}

	@Override
	void pokeData(CreatureTemplate template, Integer data) {
		template.accessSpeeds().assignLegacySpeed(data);
	}

}
