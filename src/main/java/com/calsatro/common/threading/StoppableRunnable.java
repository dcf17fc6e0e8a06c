/*
 * Base for a Runnable that owns the one SafeThread that runs it, adding start-once, restart and
 * shutdown control to Stoppable. The thread's target is this object, so the subclass's run
 * executes on it inside SafeThread's catch-all logging. _srLock guards the thread reference and
 * the started flag. startThread starts the thread at most once, reset swaps in a fresh thread
 * after the old one ends, and shutDownAndJoin signals death before joining.
 */
package com.calsatro.common.threading;

import com.calsatro.common.exception.InvalidStateException;
import com.calsatro.common.util.Stoppable;

public abstract class StoppableRunnable extends Stoppable implements Runnable
{
    private final Object _srLock = new Object();
    
    private SafeThread _thread;
    private String _threadName;
    private int _threadPriority;
    private volatile boolean _threadStarted;
    
    /**
     * Thread has not yet been started, you will have to call
     * startThread() manually.
     */
    public StoppableRunnable(String threadName)
    {
        this(threadName, SafeThread.getDefaultPriority(), false);
    }
    
    /**
     * Thread has not yet been started, you will have to call
     * startThread() manually.
     */
    public StoppableRunnable(String threadName, int priority)
    {
        this(threadName, priority, false);
    }
    
    /**
     * Thread is started only if startThreadNow is true.
     */
    public StoppableRunnable(String threadName, boolean startThreadNow)
    {
        this(threadName, SafeThread.getDefaultPriority(), startThreadNow);
    }
    
    /**
     * Thread is started only if startThreadNow is true.
     */
    public StoppableRunnable(String threadName, int priority, boolean startThreadNow)
    {
        _threadName = threadName;
        _threadPriority = priority;
        _thread = new SafeThread(threadName, this);
        // Replaces the priority SafeThread chose; unlike SafeThread's priority constructors,
        // Thread.setPriority throws IllegalArgumentException outside MIN_PRIORITY..MAX_PRIORITY.
        _thread.setPriority(priority);
        _threadStarted = false;
        
        if (startThreadNow) { startThread(); }
    }
    
    protected boolean hasThreadStarted() { synchronized (_srLock) { return _threadStarted; } }
    
    protected void startThread()
    {
        synchronized (_srLock)
        {
            // Further calls do nothing until reset clears the flag.
            if (!_threadStarted)
            {
                _thread.start();
                _threadStarted = true;
            }
        }
    }
    
    protected void reset()
    {
        synchronized (_srLock)
        {
            // A Java Thread cannot be started twice, so the finished thread is replaced by a new
            // one with the same name and priority.
            if (_threadStarted)
            {
                // A started thread must have ended before reset; an unstarted one is simply kept.
                if (_thread.isAlive()) throw new InvalidStateException("Cannot reset a StoppableRunnable if it is still running.");
                
                _thread = new SafeThread(_threadName, this);
                _thread.setPriority(_threadPriority);
                
                _threadStarted = false;
            }
            
            // The Stoppable state is reset even when no thread was ever started.
            super.resuscitate();
            super.resetSignal();
        }
    }
    
    protected SafeThread getThread() { return _thread; }
    
    protected void shutDownAndJoin(long joinMillis) throws Exception
    {
        // Death is signalled before _srLock is taken and whether or not the thread was started.
        super.signalDeath();
        
        synchronized (_srLock)
        {
            if (_threadStarted)
            {
                try
                {
                    // _srLock stays held during the join, so startThread and reset from other
                    // threads wait for it; a joinMillis of 0 waits without limit.
                    _thread.join(joinMillis);
                }
                catch (Exception ex)
                {
                }
                
                // An interrupted join and a timed-out join both reach this check; a live thread
                // becomes an exception, and an unstarted thread returns normally.
                if (_thread.isAlive())
                    throw new Exception("Error! StoppableRunnable Timed out on shutting down thread after: " + joinMillis + " ms!");
            }
        }
    }
}
