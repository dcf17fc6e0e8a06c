package com.calsatro.common.threading.threadedqueue;

/**
 * A SuperQueue whose workers hand each queued item to dispatch. Items may be added from any
 * thread; worker threads are started on demand.
 */
public abstract class ThreadedQueue extends SuperQueue
{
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
		dispatch(obj);
	}

	protected abstract void dispatch(Object obj);
}
