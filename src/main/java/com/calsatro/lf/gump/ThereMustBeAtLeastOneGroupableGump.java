package com.calsatro.lf.gump;

/**
 * Adds no methods; it only marks a GroupableGump type.
 */
public interface ThereMustBeAtLeastOneGroupableGump extends GroupableGump {

	// NEEDED ONLY AS A MARKER
	
}
