/*
 * Merges the template's alignment as a labeled text value. A null alignment is shown as an empty
 * string, and data is written back with setAlignment.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureTemplate;

final class MergeableAlignment extends MergeableLabeledValue<String> {
	@Override
	protected String peekLabelText() {
		return "Alignment";
	}

	@Override
	protected String formatData(String data) {
		return null == data ? "" : data;
	}

	@Override
	String peekData(CreatureTemplate template) {
		return template.getAlignment();
	}

	@Override
	void pokeData(CreatureTemplate template, String data) {
		template.setAlignment(data);
	}
}
