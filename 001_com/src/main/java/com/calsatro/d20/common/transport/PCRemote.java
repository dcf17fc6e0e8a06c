package com.calsatro.d20.common.transport;

/**
 * The full PC interface: broadcast calls plus the calls aimed at a single PC.
 */
public interface PCRemote extends PCRemote_DMToAllPCs,
		PCRemote_DMToIndividualPC {
}
