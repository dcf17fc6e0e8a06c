package com.calsatro.d20.common.util;

/**
 * Something identified by a UIN; two matchables with the same UIN stand for the same thing.
 */
public interface Matchable {
	long getUIN();

	boolean matches(Matchable other);
}
