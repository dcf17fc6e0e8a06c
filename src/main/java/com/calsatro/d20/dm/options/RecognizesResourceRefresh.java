package com.calsatro.d20.dm.options;

/**
 * A view that lists campaign resources and reloads them when the resources were rescanned.
 */
public interface RecognizesResourceRefresh {
	void recognizeResourceRefresh();
}
