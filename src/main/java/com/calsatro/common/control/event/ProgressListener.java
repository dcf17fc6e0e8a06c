package com.calsatro.common.control.event;

/**
 * Receives status text and completion, given as a percentage from 0 to 100.
 */
public interface ProgressListener
{
	public void updateMessage(String msg);

	public void updateProgress(float percentCompletion);

	public void updateProgress(float percentCompletion, String msg);
}
