/*
 * Runs a pool of worker threads that take items from a shared list and pass each one to the
 * subclass's invokeDispatchLogic. Adding an item wakes an idle worker if one is waiting. Otherwise
 * it starts a new worker, as long as the created count is below its limit. If neither is possible,
 * the item stays in the list. Workers retire when the idle limit is already full, when an idle
 * wait times out, or when the queue is stopped. The numNotifies counter tells a woken worker
 * whether it was signalled or timed out.
 */
package com.calsatro.common.threading.threadedqueue;

import com.calsatro.common.threading.SafeThread;
import com.calsatro.common.util.HasContent;
import com.calsatro.common.util.Stoppable;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javolution.util.FastComparator;
import javolution.util.FastMap;

abstract class SuperQueue extends Stoppable
{		
	//////--STATIC CONSTANTS--//////////////////////////////////////////////////////////////////
	private static final int DEFAULT_MAX_CREATE_THREADS = 5;
	private static final int DEFAULT_MAX_WAIT_THREADS = 5;
	private static final boolean DEFAULT_DAEMON = false;
		
	/**
	 * Shared by every queue so worker thread names stay distinct; for example, a queue named "Q"
	 * gives "Q(XeqThread)_1", then "Q(XeqThread)_2".
	 */
	private static final AtomicInteger XeqThreadCount = new AtomicInteger(0);
	 
	//////--VARIABLES--///////////////////////////////////////////////////////////////////////	
	private List queue = Collections.synchronizedList( new LinkedList() );
	/**
	 * Guards the list together with the waiting, notify and created counters; worker waits and
	 * producer notifies use this same monitor.
	 */
	private Object _threadedQueueLock = new Object();
	private final AtomicInteger numThreadsWaiting = new AtomicInteger(0);
	/**
	 * Signals handed out but not yet taken by a woken worker; a worker that wakes while this is
	 * zero treats the wakeup as a timeout.
	 */
	private final AtomicInteger numNotifies = new AtomicInteger(0);
	private final AtomicInteger maxThreadsWaiting = new AtomicInteger( DEFAULT_MAX_WAIT_THREADS );
	/**
	 * Holds the idle limit while the queue is stopped, so that resurrect can restore it.
	 */
	private final AtomicInteger threadWaitCache = new AtomicInteger(0);
	
	private final AtomicInteger numThreadsCreated = new AtomicInteger(0);
	private final AtomicInteger peakThreadsCreated = new AtomicInteger(0);
	private final AtomicInteger numThreadsDispatching = new AtomicInteger(0);
	private final AtomicInteger maxThreadsCreated = new AtomicInteger( DEFAULT_MAX_CREATE_THREADS );
	private final AtomicBoolean makeDaemon = new AtomicBoolean( DEFAULT_DAEMON );
	private final AtomicInteger priority = new AtomicInteger( SafeThread.getDefaultPriority() );
	
	/**
	 * Milliseconds an idle worker waits for work: 600 * 1000 = 600000, which is ten minutes.
	 */
	private final AtomicLong waitTime = new AtomicLong(600 * 1000); //10 minute timeout, then it's kill thread
	/**
	 * Seconds; waitForThreadsToComplete checks ten times per second, so 5 gives 50 checks.
	 */
	private final AtomicInteger timeOut = new AtomicInteger(5); //allow 5 secs to end before bailing
	
	private String queueName;
	/**
	 * When true, each worker calls notifyRegistered with the item after dispatching it, which
	 * wakes any caller blocked on that item.
	 */
	private boolean notifiesAfterDispatching = false;
	
	//////--INITIALIZERS--//////////////////////////////////////////
	
	protected SuperQueue (String queueName)
	{
		this(queueName, DEFAULT_MAX_CREATE_THREADS, DEFAULT_MAX_WAIT_THREADS, SafeThread.getDefaultPriority(), DEFAULT_DAEMON);
	}
	protected SuperQueue (String queueName, int maxThreadsCreated)
	{
		this(queueName, maxThreadsCreated, DEFAULT_MAX_WAIT_THREADS, SafeThread.getDefaultPriority(), DEFAULT_DAEMON);
	}
	protected SuperQueue (String queueName, int maxThreadsCreated, int maxThreadsWaiting)
	{
		this(queueName, maxThreadsCreated, maxThreadsWaiting, SafeThread.getDefaultPriority(), DEFAULT_DAEMON);
	}
	protected SuperQueue (String queueName, int maxThreadsCreated, int maxThreadsWaiting, int priority)
	{
		this(queueName, maxThreadsCreated, maxThreadsWaiting, priority, DEFAULT_DAEMON);
	}
	protected SuperQueue (String queueName, int maxThreadsCreated, int maxThreadsWaiting, int priority, boolean makeDaemon)
	{
		this.queueName = queueName;
		this.maxThreadsCreated.set(maxThreadsCreated);
		this.maxThreadsWaiting.set(maxThreadsWaiting);
		this.priority.set(priority);
		this.makeDaemon.set(makeDaemon);
	}

	//////--PUBLIC ACCESSORS--////////////////////////////////////////////////
	public final String getQueueName()
	{
		return queueName;
	}
	public boolean isOn()
	{
		return super.stillAlive(); 
	}
	
	public int queueSize()
	{
		return queue.size();
	}
		
	//////--ABSTRACT METHODS--////////////////////////////////////////////////
	//<--We let our subclasses implement these because they are application specific logic

	protected abstract void handleThreadException (Throwable t);
	protected abstract void invokeDispatchLogic (Object obj);
		
	//////--PROTECTED FUNCTIONALITY--/////////////////////////////////////////////		
	private class Xeq extends Thread implements HasContent
	{
		private Object _content = null;

		public final void setContent(Object content)
		{
			_content = content;
		}
		public final Object getContent()
		{
			return _content;
		}
		/**
		 * Loops until the queue is stopped; dequeue throws InterruptedException to retire the
		 * thread, and the finally block gives back its created slot. An item dequeued after the
		 * queue has stopped is removed but not dispatched.
		 */
		public final void run() 
		{
			Object obj = null;
			try 
			{		
				while( stillAlive() ) 
				{
					obj = dequeue();

					if( stillAlive() ) 
					{
						try 
						{
							numThreadsDispatching.incrementAndGet();
							invokeDispatchLogic(obj);
						} 
						catch(Throwable t) 
						{
							// Exceptions thrown by the handler are dropped so that one failing
							// item cannot end the worker.
							try {
								handleThreadException(t);
							}catch(Throwable t2){}
						}
						finally
						{
							// Runs whether dispatch succeeded or failed, so the dispatching count
							// stays balanced and registered waiters are released either way.
							numThreadsDispatching.decrementAndGet();
							if(notifiesAfterDispatching)
								notifyRegistered(obj);
						}
					}
				}
			} 
			catch(InterruptedException ie)
			{			
				//putting it here will prevent rethrow
			}
			catch(Throwable t)
			{

			}
			finally
			{
				numThreadsCreated.decrementAndGet();
			}		
		}
	}

	/**
	 * Scans with equals while holding the queue lock; every change to the list is made under this
	 * same lock, so the scan cannot see a change part-way through.
	 */
	protected boolean isInDispatcherQueue(Object obj)
	{
		synchronized(_threadedQueueLock)
		{	
			for(Iterator iter = queue.iterator(); iter.hasNext();)
				if(iter.next().equals(obj))							
					return true;			
		}		
		return false;
	}
	protected void protectedAddUniqueForDispatching(Object obj)
	{
		synchronized(_threadedQueueLock)
		{	
			// The check and the add happen in one hold of the lock, which is reentrant, so two
			// callers cannot both add an equal item.
			if(!isInDispatcherQueue(obj))
				protectedAddForDispatching(obj);
		}		
	}
	protected void protectedAddForDispatchingToHead(final Object obj)
	{
		privateAddForDispatching(obj, false);
	}
	protected void protectedAddForDispatching(final Object obj)
	{
		privateAddForDispatching(obj, true);
	}
	private void privateAddForDispatching(final Object obj, final boolean addToTail)
	{	
		// Items offered after the queue has stopped are dropped without any error.
		if ( !stillAlive() ) 
			return; 
		
		boolean dispatch = false;
		
		synchronized(_threadedQueueLock)
		{	
			if(addToTail)
				queue.add(obj);
			else
				queue.add(0,obj);
				
			// An idle worker is preferred over a new thread; the producer takes it off the waiting
			// count itself and leaves one notify credit for it.
			if( numThreadsWaiting.get() > 0) 
			{
				//dispatch
				numThreadsWaiting.decrementAndGet();		//decrement the  current number of threads waiting
				numNotifies.incrementAndGet();				//increment the number of notifies that have to be picked up
				_threadedQueueLock.notify(); 					//notify the consumers
			}
			else
			{
				// With no idle worker and the thread limit reached, the item stays queued until a
				// busy worker loops back to dequeue.
				if( numThreadsCreated.get() < maxThreadsCreated.get() ) 
				{
					//maybe dispatch
					int newNumThreadsCreated = numThreadsCreated.incrementAndGet();
					if(newNumThreadsCreated > peakThreadsCreated.get())
						peakThreadsCreated.set(newNumThreadsCreated);

					dispatch = true;
				}
			}
		}
		
		if(dispatch)
		{
			try
			{
				Thread t = new Xeq();
				t.setName(queueName + "(XeqThread)_" + XeqThreadCount.incrementAndGet());
				t.setDaemon(makeDaemon.get());
				t.setPriority(priority.get());
				t.start();
			}
			catch(RuntimeException e)
			{
				// The thread never started, so its slot is given back here.
				numThreadsCreated.decrementAndGet();
				throw e;
			}
		}
	}

	/**
	 * Blocks until an item is available, then removes the head; throws InterruptedException when
	 * the calling worker should retire.
	 */
	private Object dequeue() throws InterruptedException 
	{
		Object o = null;
		
		synchronized(_threadedQueueLock) 
		{		
			//keep waiting in a while loop, wait until notified, that we have a notification!
			while(queue.isEmpty())
			{				
				// Enough workers are already idle, so this one retires instead of waiting.
				if( numThreadsWaiting.get() >= maxThreadsWaiting.get() )
					throw new InterruptedException();

				numThreadsWaiting.incrementAndGet();				

				_threadedQueueLock.wait(waitTime.get());
				// No credit means the wait ended by timeout, so the worker takes itself off the
				// waiting count and retires. With a credit, it uses one and checks the list again,
				// which another worker may already have emptied.
				if( numNotifies.get() == 0) 
				{
					numThreadsWaiting.decrementAndGet();
					throw new InterruptedException();
				}
				else
					numNotifies.decrementAndGet();
			}	
			o = queue.remove(0);		
		}
		return o;
	}
	
	/**
	 * Wakes every waiter and gives each one a credit, so each checks again against the new limit.
	 * For example, with 3 waiting and max set to 0, numNotifies rises by 3; each waiter uses one,
	 * finds the list empty, sees 0 >= 0 and retires.
	 */
	protected void setMaxThreadsWaiting(int max)
	{
		synchronized(_threadedQueueLock)
		{
			maxThreadsWaiting.set(max);			
			numNotifies.addAndGet( numThreadsWaiting.getAndSet(0) );
			_threadedQueueLock.notifyAll();				
		}
	}	
	public void clearPeakThreadsCreated()
	{
		peakThreadsCreated.set(0);
	}

	protected void setMaxThreadsCreated(int max)
	{
		maxThreadsCreated.set(max); 
	}

	public int getMaxThreadsWaiting()
	{
		return maxThreadsWaiting.get();
	}

	public int getMaxThreadsCreated()
	{
		return maxThreadsCreated.get();
	}

	public int getNumThreadsWaiting()
	{
		return numThreadsWaiting.get();
	}
	public int getNumThreadsDispatching()
	{
		return numThreadsDispatching.get();
	}
	
	public int getNumThreadsCreated()
	{
		return numThreadsCreated.get();
	}

	/**
	 * Items not yet finished: those still queued plus those being dispatched.
	 */
	public int getNumUncompleted()
	{
		return queueSize()+getNumThreadsDispatching();
	}
		
	public int getPeakNumThreadsCreated()
	{
		return peakThreadsCreated.get();
	}

	/**
	 * Stopping the queue and setting the idle limit to 0 happen in one hold of the lock. Idle
	 * workers then retire, and busy workers exit after their current item.
	 */
	protected void terminate() throws Exception
	{		
		synchronized(_threadedQueueLock)
		{
			super.signalDeath();
			threadWaitCache.set(maxThreadsWaiting.get());
			setMaxThreadsWaiting(0);			
		}
		waitForThreadsToComplete();
	}
	/**
	 * Precondition: the queue must already be stopped. Checks every 100 ms until all workers are
	 * gone, and throws after timeOut * 10 checks.
	 */
	protected void waitForThreadsToComplete() throws Exception {

		if(stillAlive())
			throw new Exception("Error! Queue is in an inconsistent state! It cannot be alive when calling waitForThreadsToComplete");

		//we need to time this sucker out eventually.

		int timeOutLoop = (timeOut.get() * 10);
		int timeOutCounter = 0;

		while( numThreadsCreated.get() > 0) {

			if(timeOutCounter >= timeOutLoop)
				throw new Exception("SuperQueue Timed out on termination: " + this.getClass().getName());

			try { Thread.currentThread().sleep(100); }catch(Exception ex){}
			timeOutCounter++;
		}
	}
	
	/**
	 * Restores the idle limit saved by terminate and clears the cache; no worker starts until the
	 * next item is added.
	 */
	protected void resurrect()
	{
		synchronized(_threadedQueueLock)
		{
			super.resuscitate();
			setMaxThreadsWaiting( threadWaitCache.getAndSet(0) );					
		}
	}
	
	/**
	 * Wakes all waiters in the same way as setMaxThreadsWaiting, so each one restarts its wait
	 * with the new timeout.
	 */
	protected void setWaitTime(long dTime) {
		synchronized(_threadedQueueLock)
		{
			waitTime.set(dTime);
			numNotifies.addAndGet( numThreadsWaiting.getAndSet(0) );
			_threadedQueueLock.notifyAll();
		}
	}
	protected void setTimeOut(int secs) {
		timeOut.set(secs);
	}	
	
	protected long getWaitTime() {
		return waitTime.get();
	}
	protected void setPriority(int p)
	{
		priority.set(p);
	}
	protected int getPriority()
	{
		return priority.get();
	}
	protected void setDaemon(boolean dmn)
	{
		makeDaemon.set(dmn);
	}

	protected boolean getDaemon()
	{
		return makeDaemon.get();
	}

	public void setNotifiesAfterDispatching(boolean notifyAfterDispatch)
	{
		this.notifiesAfterDispatching = notifyAfterDispatch;
	}

	/**
	 * Shared by all queues and keyed by identity, so an item is matched only by reference, not by
	 * equals.
	 */
	@SuppressWarnings("unchecked")
	private static FastMap _notifierMap = new FastMap (512).setShared(true).setKeyComparator(FastComparator.IDENTITY);

	/**
	 * Returns a new monitor for the item; the caller waits on it until a worker calls
	 * notifyRegistered with the same reference. Registering the same reference again replaces its
	 * earlier monitor.
	 */
	public static Object registerNotifier(Object taskReference)
	{
		Object blockReference = new Object();
		_notifierMap.put(taskReference, blockReference);

		return blockReference;
	}
	/**
	 * Removes the entry so that each registration is released at most once; an unregistered
	 * reference is ignored.
	 */
	public static void notifyRegistered(Object taskReference)
	{
		Object blockReference = _notifierMap.remove(taskReference);
		if(blockReference != null) {
			synchronized(blockReference) {
				blockReference.notifyAll();
			}		}
	}
}
