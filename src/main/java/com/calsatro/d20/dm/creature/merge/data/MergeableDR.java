/*
 * Merges the template's damage reduction as a labeled value. It is read with getDR, and pokeData
 * hands the object straight to setDR without copying it.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureDamageReduction;
import com.calsatro.d20.common.creature.CreatureTemplate;

final class MergeableDR extends MergeableLabeledValue<CreatureDamageReduction> {
	@Override
	protected String peekLabelText() {
		return "Damage Reduction";
	}

	/**
	 * No reduction shows nothing, so the row is left out.
	 */
	@Override
	protected String formatData(CreatureDamageReduction data) {
		// Any amount at or below zero counts as no reduction, so it gives the same empty text as
		// null.
		if (null == data || data.getReductionAmount() <= 0)
			return "";
		return data.formatDR();
	}

	@Override
	CreatureDamageReduction peekData(CreatureTemplate template) {
		return template.getDR();
	}

	@Override
	void pokeData(CreatureTemplate template, CreatureDamageReduction data) {
		template.setDR(data);
	}
}
