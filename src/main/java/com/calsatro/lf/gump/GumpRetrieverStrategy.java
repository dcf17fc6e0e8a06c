package com.calsatro.lf.gump;

/**
 * Picks a gump out of those open: only instances of the allowed classes are offered to
 * wantsGump().
 */
public interface GumpRetrieverStrategy {

	boolean wantsGump(TabletopGump gump);

	Class<?>[] allowedGumps();
}
