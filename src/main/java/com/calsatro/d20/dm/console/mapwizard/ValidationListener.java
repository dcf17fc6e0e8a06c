package com.calsatro.d20.dm.console.mapwizard;

import com.lorbenix.common.control.exception.VerificationException;

/**
 * Checks the whole configuration, and tells a configure view whether the current check is a
 * silent one (no focus changes).
 */
interface ValidationListener {
	void verify() throws VerificationException;

	boolean isValidating();
}
