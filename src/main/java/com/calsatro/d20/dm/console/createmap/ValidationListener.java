package com.calsatro.d20.dm.console.createmap;

/**
 * Tells a configure view whether the current check is a silent one (no focus changes).
 */
interface ValidationListener {
	boolean isValidating();
}
