package com.calsatro.common.threading.threadedqueue;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A SuperQueue whose workers hand each queued item to dispatch. Items may be added from any
 * thread; worker threads are started on demand.
 */
public abstract class ThreadedQueue extends SuperQueue
{
	private final Set<Thread> _dispatching = Collections.synchronizedSet(new HashSet<Thread>());

	protected ThreadedQueue(String queueName)
	{
		super(queueName);
	}

	protected ThreadedQueue(String queueName, int maxThreadsCreated)
	{
		super(queueName, maxThreadsCreated);
	}

	protected ThreadedQueue(String queueName, int maxThreadsCreated, int maxThreadsWaiting)
	{
		super(queueName, maxThreadsCreated, maxThreadsWaiting);
	}

	protected ThreadedQueue(String queueName, int maxThreadsCreated, int maxThreadsWaiting, int priority)
	{
		super(queueName, maxThreadsCreated, maxThreadsWaiting, priority);
	}

	protected ThreadedQueue(String queueName, int maxThreadsCreated, int maxThreadsWaiting, int priority, boolean makeDaemon)
	{
		super(queueName, maxThreadsCreated, maxThreadsWaiting, priority, makeDaemon);
	}

	public void addForDispatching(Object obj)
	{
		protectedAddForDispatching(obj);
	}

	/** Adds the object only if no equal object is waiting in the queue. */
	public void addUniqueForDispatching(Object obj)
	{
		protectedAddUniqueForDispatching(obj);
	}

	protected final void invokeDispatchLogic(Object obj)
	{
		_dispatching.add(Thread.currentThread());
		try
		{
			dispatch(obj);
		}
		finally
		{
			_dispatching.remove(Thread.currentThread());
			Thread.interrupted();
		}
	}

	/** Cuts short the pause of the workers now inside dispatch, so that new work is seen at once. */
	protected void wakeUp()
	{
		synchronized (_dispatching)
		{
			for (Thread t : _dispatching)
				if (t != Thread.currentThread())
					t.interrupt();
		}
	}

	protected abstract void dispatch(Object obj);
}
