/*
 * Shows a template's base attack bonus override as labeled text: unset reads as an empty string,
 * and writing empty or unparseable text clears the override to null.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureTemplate;

import org.apache.log4j.Logger;

public class MergeableBABOverride extends MergeableLabeledValue<String> {

	private static final Logger lg = Logger.getLogger(MergeableBABOverride.class);

	@Override
	protected String peekLabelText() {
		return "BAB Override";
	}

	@Override
	String peekData(CreatureTemplate template) {
		Integer overrideBAB = template.getOverrideBAB();
		return null != overrideBAB ? overrideBAB.toString() : "";
	}

	@Override
	void pokeData(CreatureTemplate template, String data) {
		if (data.isEmpty()) {
			template.setOverrideBAB(null);
		} else {
			try {
				// Text like "12" stores 12, while "abc" or text beyond int range throws, gets
				// logged and clears the override.
				template.setOverrideBAB(Integer.valueOf(data));
			} catch (Exception e) {
				lg.warn("Failed to parse: " + data);
				template.setOverrideBAB(null);
			}
		}
	}
}
