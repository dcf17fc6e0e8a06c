package com.evrenix.common.thread;

/**
 * A stop flag that long running work polls through isAlive.
 */
public class Stoppable
{
	private volatile boolean _alive = true;

	public Stoppable()
	{
	}

	public boolean isAlive()
	{
		return _alive;
	}

	public void signalDeath()
	{
		_alive = false;
	}
}
