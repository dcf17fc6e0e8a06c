package com.calsatro.d20.common.creature.capability;

import java.io.Serializable;

/**
 * What a creature class can do, shared by every creature of that class. spawn makes the
 * per-creature state.
 */
public abstract class CreatureCapabilityTemplate implements Serializable {

	public abstract CreatureCapability spawn();
}
