/*
 * Records collapsed groups as a set. A group is collapsed exactly while it is a member, and
 * countCollapsed gives how many are.
 */
package com.calsatro.d20.common.init;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Which roster groups are collapsed.
 */
public class RosterGumpMemory {
	/**
	 * Membership uses the group instance itself, not equals.
	 */
	private final Set<RosterGroupArea> _collapsed = Collections.newSetFromMap(new IdentityHashMap<RosterGroupArea, Boolean>());

	public boolean isCollapsed(RosterGroupArea group) {
		return _collapsed.contains(group);
	}

	public void assignCollapsed(RosterGroupArea group, boolean isCollapsed) {
		if (isCollapsed)
			_collapsed.add(group);
		else
			_collapsed.remove(group);
	}

	public int countCollapsed() {
		return _collapsed.size();
	}
}
