package com.calsatro.d20.common.transport;

/**
 * Told when the connection behind a player's channel box turns busy or idle.
 */
public interface ChannelBoxListener {
	void recognizeBusy();

	void recognizeIdle();
}
