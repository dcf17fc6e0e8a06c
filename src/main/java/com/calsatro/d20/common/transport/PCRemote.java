package com.calsatro.d20.common.transport;

import com.calsatro.d20.pc.PC;

/**
 * The full PC interface: broadcast calls plus the calls aimed at a single PC.
 */
public interface PCRemote extends PCRemote_DMToAllPCs,
		PCRemote_DMToIndividualPC {
	/**
	 * Gives the player's bridge the PC it delivers the GM's calls to.
	 */
	public void attachPC(PC pc);
}
