package com.calsatro.lf.gump;

import java.util.List;

/**
 * Visits the gumps that share a frame.
 */
public interface GroupedGumpWalker {

	void walk(List<GroupableGump> gumps);
}
