package com.calsatro.d20.common.init;

/**
 * Stands in the initiative order where the order wraps around from the last to the first
 * creature, that is where a new round begins.
 */
public final class TopOfTheOrderMarker implements RosterMember {
	private static final long serialVersionUID = -1617316357853497314L;

	@Override
	public String toString() {
		return "Top of the Order";
	}
}
