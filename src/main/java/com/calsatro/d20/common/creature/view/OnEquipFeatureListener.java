package com.calsatro.d20.common.creature.view;

import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;

/**
 * Told when an item or trait with features is equipped or unequipped, so views showing derived
 * values can refresh.
 */
public interface OnEquipFeatureListener {
	void recognizeEquipAction(FeatureTrigger trigger);
}
