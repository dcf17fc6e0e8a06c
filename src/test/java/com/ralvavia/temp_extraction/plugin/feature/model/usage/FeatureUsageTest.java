package com.ralvavia.temp_extraction.plugin.feature.model.usage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The verb a feature's decision and game log show: its own word when the feature uses one, else
 * "apply" (what a feature built with the default options gets).
 */
class FeatureUsageTest {

	@Test
	void aFeatureWithoutAWordOfItsOwnApplies() {
		FeatureUsage usage = new FeatureUsage();
		assertEquals("apply", usage.getActionWord());

		usage.setActionWord("casts");
		assertEquals("casts", usage.getActionWord());

		// the workflow editor's "default action word" box
		usage.setUseActionWord(false);
		assertEquals("apply", usage.getActionWord());
	}
}
