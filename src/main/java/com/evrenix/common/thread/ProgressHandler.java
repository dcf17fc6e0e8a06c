package com.evrenix.common.thread;

/**
 * Receives status text and progress as work done out of a maximum.
 */
public interface ProgressHandler
{
	public void updateMessage(String message);

	public void updateProgress(double workDone, double max);
}
