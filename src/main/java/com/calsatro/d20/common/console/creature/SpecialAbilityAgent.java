package com.calsatro.d20.common.console.creature;

import com.calsatro.d20.common.creature.SpecialAbility;
import com.calsatro.d20.common.creature.SpecialAbilityInProgress;

/**
 * Carries out changes to and uses of creatures' special abilities, identified by creature UIN.
 */
public interface SpecialAbilityAgent {
	void addSpecialAbility(long ctrUIN, SpecialAbility ability);

	void deleteSpecialAbility(long ctrUIN, String name);

	void modifySpecialAbility(long ctrUIN, String fromName, SpecialAbility ability);

	void useSpecialAbility(SpecialAbilityInProgress inProgress);
}
