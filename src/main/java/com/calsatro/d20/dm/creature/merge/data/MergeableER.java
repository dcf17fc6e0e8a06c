/*
 * Shows a creature template's energy resistance as one labeled row of the merge view: peekData
 * reads it from a template, pokeData writes it back, and formatData turns it into the row's text.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureElementalResistance;
import com.calsatro.d20.common.creature.CreatureTemplate;

final class MergeableER extends MergeableLabeledValue<CreatureElementalResistance> {
	@Override
	protected String peekLabelText() {
		return "Energy Resistance";
	}

	/**
	 * No resistance shows nothing, so the row is left out.
	 */
	@Override
	protected String formatData(CreatureElementalResistance data) {
		if (null == data)
			return "";
		String er = data.formatER();
		// A null result from formatER is treated the same as the NO_ER marker.
		return null == er || CreatureElementalResistance.NO_ER.equals(er) ? "" : er;
	}

	@Override
	CreatureElementalResistance peekData(CreatureTemplate template) {
		return template.getER();
	}

	@Override
	void pokeData(CreatureTemplate template, CreatureElementalResistance data) {
		template.setER(data);
	}
}
