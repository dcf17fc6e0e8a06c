package com.calsatro.d20.common.lf;

/**
 * Told by a D20Tumbler how far it was stepped: its magnitude up, or down as a negative delta.
 */
public interface D20TumblerListener {
	void recognizeTumblerDelta(int delta);
}
