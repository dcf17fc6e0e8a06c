/*
 * Shows a template's module name as a labeled merge row, read from and written back to the
 * template. Null shows as the empty string.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureTemplate;

final class MergeableModuleName extends MergeableLabeledValue<String> {
	@Override
	protected String peekLabelText() {
		return "Module";
	}

	@Override
	protected String formatData(String data) {
		return null == data ? "" : data;
	}

	@Override
	String peekData(CreatureTemplate template) {
		return template.getModuleName();
	}

	@Override
	void pokeData(CreatureTemplate template, String data) {
		template.setModuleName(data);
	}
}
