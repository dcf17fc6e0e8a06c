/*
 * Data key for a RuleSystem whose default is a fresh RuleSystem on every call.
 */
package com.calsatro.d20.common.creature.model;

import com.evrenix.magehand.data.DataKey;

public class RuleSystemDK extends DataKey<RuleSystem> {

	@Override
	public RuleSystem peekDefaultValue() {
		return new RuleSystem();
	}

}
