package com.evrenix.common.thread;

import java.io.IOException;

/**
 * Thrown by work that gave up because its Stoppable was signalled.
 */
public class StopSignalException extends IOException
{
	public StopSignalException()
	{
		super("Stopped: stop was signalled.");
	}

	public StopSignalException(String msg)
	{
		super(msg);
	}
}
