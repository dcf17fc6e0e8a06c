package com.lorbenix.common.control;

/**
 * Something in progress that the user can cancel, e.g. with the Escape key.
 */
public interface CanBeCancelled
{
	public void signalCancel(String reason);
}
