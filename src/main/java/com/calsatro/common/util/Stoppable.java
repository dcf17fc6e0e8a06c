package com.calsatro.common.util;

import java.util.ArrayList;

/**
 * A death flag that long running work polls. signalDeath also wakes any fluidSleep on this
 * object and passes the signal on to the cascaded signalers: a Stoppable is itself signalled,
 * any other object has its monitor notified (so a thread waiting on it wakes up).
 */
public class Stoppable
{
	private final Object _sleepLock = new Object();
	private final ArrayList<Object> _cascaded = new ArrayList<Object>();
	private volatile boolean _alive = true;

	public Stoppable()
	{
	}

	public boolean stillAlive()
	{
		return _alive;
	}

	public void signalDeath()
	{
		_alive = false;
		synchronized (_sleepLock)
		{
			_sleepLock.notifyAll();
		}

		Object[] cascaded;
		synchronized (_cascaded)
		{
			cascaded = _cascaded.toArray();
		}
		for (int i = 0; i < cascaded.length; i++)
			deliverSignal(cascaded[i]);
	}

	private static void deliverSignal(Object target)
	{
		if (target instanceof Stoppable)
		{
			((Stoppable) target).signalDeath();
		}
		else
		{
			synchronized (target)
			{
				target.notifyAll();
			}
		}
	}

	public void throwIfDead() throws DeathSignaledException
	{
		if (!_alive)
			throw new DeathSignaledException();
	}

	/** Makes the object alive again after signalDeath. */
	protected void resuscitate()
	{
		_alive = true;
	}

	/** Forgets the cascaded signalers, so a reused object does not signal stale ones. */
	protected void resetSignal()
	{
		synchronized (_cascaded)
		{
			_cascaded.clear();
		}
	}

	/**
	 * The target is signalled along with this object from now on, at once if this object is
	 * already dead.
	 */
	public void addCascadedSingnaler(Object target)
	{
		synchronized (_cascaded)
		{
			_cascaded.add(target);
		}
		if (!_alive)
			deliverSignal(target);
	}

	public void removeCascadedSignaler(Object target)
	{
		synchronized (_cascaded)
		{
			for (int i = _cascaded.size() - 1; i >= 0; i--)
				if (_cascaded.get(i) == target)
					_cascaded.remove(i);
		}
	}

	/**
	 * Sleeps up to millis, returning early when death is signalled or the thread is interrupted.
	 * Returns true if still alive afterwards (the full time passed without a death signal).
	 */
	public boolean fluidSleep(long millis)
	{
		long end = System.currentTimeMillis() + millis;
		if (end < 0)
			end = Long.MAX_VALUE;
		synchronized (_sleepLock)
		{
			long left = millis;
			while (_alive && left > 0)
			{
				try
				{
					_sleepLock.wait(left);
				}
				catch (InterruptedException ie)
				{
					Thread.currentThread().interrupt();
					break;
				}
				left = end - System.currentTimeMillis();
			}
		}
		return _alive;
	}

	/**
	 * fluidSleep on the stopper, or a plain sleep when it is null.
	 * Returns false if the stopper was signalled.
	 */
	public static boolean fluidSleep(Stoppable stopper, long millis)
	{
		if (stopper != null)
			return stopper.fluidSleep(millis);

		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException ie)
		{
			Thread.currentThread().interrupt();
		}
		return true;
	}

	/**
	 * Thrown by work that gave up because its stopper was signalled.
	 */
	public static class DeathSignaledException extends RuntimeException
	{
		public DeathSignaledException()
		{
			super("Stopped: death was signaled.");
		}
	}
}
