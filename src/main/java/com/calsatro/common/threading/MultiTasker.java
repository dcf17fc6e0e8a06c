/*
 * Runs a batch of task objects on a fixed-size worker pool and lets the caller block until the
 * batch finishes, times out or is aborted. A subclass queues tasks with runMultiTaskJob and
 * receives each one on a pool thread through dispatch, with worker failures going to
 * handleThreadException. It may call abort from any thread and then calls waitFor. Each add moves
 * the state to DISPATCHING, a clean wait moves it to COMPLETED, and an abort or failed wait moves
 * it to ERROR. In ERROR new work is refused until reset or a later waitFor succeeds. _lock
 * serializes adds, waits and reset, while the separate _abortLock lets workers record an abort
 * while a waiter holds _lock.
 */
package com.calsatro.common.threading;

import com.calsatro.common.threading.threadedqueue.ThreadedQueue;
import com.calsatro.util.IdentityHashSet;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class MultiTasker
{
    private static final short UNINITIALIZED = 0;
    private static final short DISPATCHING = 1;
    private static final short COMPLETED = 2;
    private static final short ERROR = 3;
    
    /**
     * Pool in use, replaced by constructQueue in the constructor and again on reset.
     */
    private MultiTaskerPool _queue;
    private short _state;
    protected int _poolSize;
    protected int _priority;
    /**
     * When false, adding work while a job is DISPATCHING is rejected; when true, tasks may join a
     * running job.
     */
    protected boolean _allowMultipleAdds;
    
    private Object _lock;
    private Object _abortLock;
    /**
     * First abort since construction or the last reset; later aborts never overwrite it. Guarded
     * by _abortLock.
     */
    private AbortedException _abortedException;
    private String _name;
    
    protected MultiTasker(String name, int poolSize, int priority, boolean allowMultipleAdds)
    {
        _name = name;
        
        _poolSize = poolSize;
        _priority = priority;
        _allowMultipleAdds = allowMultipleAdds;
        
        _lock = new Object();
        _abortLock = new Object();
        _state = UNINITIALIZED;
        _abortedException = null;
        
        constructQueue();
    }
    
    private void constructQueue()
    {
        // The pool's worker threads call back into this tasker's dispatch and
        // handleThreadException.
        _queue = new MultiTaskerPool(_name, this, _poolSize, _priority);
    }
    
    private void verifyCanAddJob() throws Exception
    {
        // Runs under _lock, which both callers hold, so the check and the state change below are
        // atomic with respect to waitFor and reset.
        if (!_allowMultipleAdds && _state == DISPATCHING)
            throw new Exception("A multi-task job is currently dispatching!");
        
        if (_state == ERROR)
            throw new Exception("Previous Job did not complete successfully! To run another job, you must either reset the Multi-Tasker or allow the previous job to finish (if it timed-out) by calling waitFor again.");
        
        // A finished pool is resurrected before reuse; from UNINITIALIZED the freshly built pool
        // is used as is.
        if (_state == COMPLETED)
            _queue.resurrect();
        
        _state = DISPATCHING;
    }
    
    protected void runMultiTaskJob(Collection tasks) throws Exception
    {
        synchronized (_lock)
        {
            verifyCanAddJob();
            
            // Tasks are queued while _lock is held, so waitFor cannot begin partway through a
            // batch; if an add throws, the state stays DISPATCHING.
            for(Iterator iter = tasks.iterator(); iter.hasNext(); )
                _queue.addForDispatching(iter.next());
        }
    }
    
    protected void runMultiTaskJob(Object task) throws Exception
    {
        synchronized (_lock)
        {
            verifyCanAddJob();
            
            _queue.addForDispatching(task);
        }
    }
    
    /**
     * Only allowed in ERROR. The old pool is killed and replaced, and the state and any recorded
     * abort are cleared, even if the kill throws.
     */
    protected void reset() throws Exception
    {
        synchronized (_lock)
        {
            if (_state != ERROR)
                throw new Exception("Cannot call reset on a MultiTasker unless it is in an ERROR state!");
            
            try
            {
                _queue.forceKill(ERROR);
            }
            finally
            {
                constructQueue();
                _state = UNINITIALIZED;
                synchronized(_abortLock)
                {
                    _abortedException = null;
                }
            }
        }
    }
    
    /**
     * Makes one wait and then up to timeoutRetries more, each with timeoutSecs, retrying only on
     * TimeoutException. For example, with retries 2 and every wait timing out there are three
     * waits, then a TimeoutException wrapping the last. Other exceptions pass straight through.
     */
    protected void waitFor(int timeoutSecs, int timeoutRetries) throws TimeoutException, Exception
    {
        try
        {
            waitFor(timeoutSecs);
        }
        catch (TimeoutException te)
        {
            if (timeoutRetries == 0) throw te;
            
            TimeoutException cachedTE = null;
            
            // After the first timeout the state is ERROR, so each retry takes the
            // waitForThreadsToComplete path instead of terminate.
            for(int i = 0; i < timeoutRetries; i++)
            {
                try
                {
                    waitFor(timeoutSecs);
                    cachedTE = null;
                    break;
                }
                catch (TimeoutException te2)
                {
                    cachedTE = te2;
                }
            }
            
            if (cachedTE != null) 
                throw new TimeoutException("Timed-out even after " + timeoutRetries + " tries", cachedTE);
        }
    }
    
    /**
     * Holds _lock for the whole wait, so adds and reset from other threads block until it returns.
     */
    protected void waitFor(int timeoutSecs) throws TimeoutException, Exception
    {
        synchronized (_lock)
        {
            if (_state == UNINITIALIZED) 
                throw new Exception("No multi-task job was started!");
            
            if (_state == COMPLETED) 
                return;
            
            try
            {
                // Polls in 100 ms slices until the queue is empty or an abort is recorded; abort's
                // notifyAll cuts a slice short. This loop has no time limit of its own.
                while (_queue.queueSize() > 0)
                {
                    synchronized (_abortLock)
                    {
                        if (_abortedException != null) break;
                        
                        try
                        {
                            _abortLock.wait(100);
                        }
                        catch (Exception ex) {}
                    }
                }
                
                synchronized (_abortLock)
                {
                    if (_abortedException != null) throw _abortedException;
                }
                
                // The timeout applies only to the pool shutdown step below.
                _queue.setTimeOut(timeoutSecs);
                
                // A wait repeated after an earlier failure uses waitForThreadsToComplete; a first
                // wait uses terminate.
                if (_state == ERROR)
                    _queue.waitForThreadsToComplete();
                else
                    _queue.terminate();
                
                // Checked again because a worker may abort while the pool is shutting down.
                synchronized (_abortLock)
                {
                    if (_abortedException != null) throw _abortedException;
                }
                
                _state = COMPLETED;
            }
            catch (AbortedException ae)
            {
                // An abort marks ERROR, force-kills the pool (kill failures are ignored) and
                // rethrows the exception the worker passed to abort.
                _state = ERROR;
                
                try
                {
                    _queue.forceKill(timeoutSecs);
                }
                catch (Exception ex) {}
                
                throw (Exception) ae.getCause();
            }
            catch (Throwable t)
            {
                // Any other failure, including one from terminate, also marks ERROR but leaves the
                // pool alive. That lets a later waitFor retry. It surfaces as a TimeoutException
                // unless an abort was recorded meanwhile.
                _state = ERROR;
                
                synchronized (_abortLock)
                {
                    //someone else already aborted, just throw their exception instead.
                    if (_abortedException != null) throw (Exception) _abortedException.getCause();
                }
                
                throw new TimeoutException("Time-out on waiting for job to finish. Reason: " + t.getMessage(), t);
            }
        }
    }
    
    /**
     * Takes only _abortLock, so workers can call it while a waiter holds _lock. Only the first
     * cause is kept, but every call wakes the waiter.
     */
    protected void abort(Exception ex)
    {
        synchronized (_abortLock)
        {
            if (_abortedException == null) 
                _abortedException = new AbortedException(ex);
            
            _abortLock.notifyAll();
        }
    }
    
    protected void runJobAndWaitFor(List tasks, int timeoutSecs, int timeoutRetries) throws MultiTasker.TimeoutException, Exception
    {
        runMultiTaskJob(tasks);
        waitFor(timeoutSecs, timeoutRetries);
    }
    
    /**
     * Wraps the abort cause so waitFor can tell an abort from other failures and unwrap the
     * original exception.
     */
    private class AbortedException extends Exception { public AbortedException(Exception cause) { super(cause); } }
    
    /**
     * Pool that forwards work to the enclosing tasker and tracks which worker threads are inside a
     * callback, so forceKill can interrupt them.
     */
    private class MultiTaskerPool extends ThreadedQueue
    {
        private MultiTasker _tasker;
        /**
         * Identity-based and synchronized, since worker threads add and remove themselves
         * concurrently.
         */
        private Set _threadSet;
        /**
         * Volatile so worker threads see a kill set by the waiting thread.
         */
        private volatile boolean _killed;
        
        private MultiTaskerPool(String name, MultiTasker tasker, int poolSize, int priority)
        {
            super(name, poolSize, poolSize, priority, true);
            _tasker = tasker;
            _killed = false;
            _threadSet = Collections.synchronizedSet(new IdentityHashSet(poolSize));
        }
        
        /**
         * These are re-declared so the enclosing MultiTasker can call protected ThreadedQueue
         * methods from another package.
         */
        protected void setTimeOut(int secs) { super.setTimeOut(secs); }
        protected void resurrect() { super.resurrect(); }
        protected void terminate() throws Exception { super.terminate(); }
        protected void waitForThreadsToComplete() throws Exception { super.waitForThreadsToComplete(); }
        /**
         * Sets _killed to stop new callbacks and gives running callbacks 250 ms. It then
         * interrupts those still running and waits another 250 ms if any remain, before
         * terminating the pool with the given timeout.
         */
        private void forceKill(int timeoutSecs) throws Exception
        {
            _killed = true;
            
            if (_threadSet.size() > 0)
            {
                try
                {
                    Thread.currentThread().sleep(250);
                }
                catch (Exception ex) {}
                
                // Iterating a synchronizedSet needs a manual lock on it, or a concurrent add or
                // remove could break the iteration.
                synchronized (_threadSet)
                {
                    for (Iterator iter = _threadSet.iterator(); iter.hasNext(); )
                    {
                        Thread thread = (Thread) iter.next();
                        thread.interrupt();
                    }
                }
            }
            
            if (_threadSet.size() > 0)
            {
                try
                {
                    Thread.currentThread().sleep(250);
                }
                catch (Exception ex) {}
            }
            
            super.setTimeOut(timeoutSecs);
            super.terminate();
        }
        
        /**
         * Once killed, any item still reaching dispatch is dropped without calling the tasker.
         */
        protected void dispatch(Object obj)
        {
            if (!_killed)
            {
                Thread thread = Thread.currentThread();
                // The thread is registered only while the callback runs, and finally removes it
                // even if the callback throws.
                _threadSet.add(thread);
                try
                {
                    _tasker.dispatch(obj);
                }
                finally
                {
                    _threadSet.remove(thread);
                }
            }
        }
        
        protected void handleThreadException(Throwable t)
        {
            if (!_killed)
            {
                Thread thread = Thread.currentThread();
                _threadSet.add(thread);
                try
                {
                    _tasker.handleThreadException(t);
                }
                finally
                {
                    _threadSet.remove(thread);
                }
            }
        }
    }
    
    /**
     * Called on a pool thread for each task; an implementation may call abort to fail the whole
     * job.
     */
    protected abstract void dispatch(Object obj);
    protected abstract void handleThreadException(Throwable t);
    
    public static class TimeoutException extends Exception { public TimeoutException(String message, Throwable cause) { super(message, cause); } }
}
