package com.calsatro.lf.gump;

/**
 * Told when a gump comes onto or leaves the tabletop.
 */
public interface TabletopGumpActivityListener {

	void recognizeGumpAdded(TabletopGump gump);

	void recognizeGumpRemoved(TabletopGump gump);
}
