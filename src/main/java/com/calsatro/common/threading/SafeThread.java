/*
 * Thread subclass that logs any Throwable escaping its work at fatal level and gives every new
 * thread a valid priority. A constructor's priority argument is used only if it lies between
 * MIN_PRIORITY and MAX_PRIORITY. Otherwise the class-wide default is used, and if that is out of
 * range too, NORM_PRIORITY. Subclasses override safeRun instead of the final run. busyJoin waits
 * for any thread to end, bounded by a timeout and optionally ended early by a Stoppable.
 */
package com.calsatro.common.threading;

import com.calsatro.common.util.Stoppable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SafeThread extends Thread
{
    private static final Log logger = LogFactory.getLog(SafeThread.class);
    /**
     * Two steps below NORM_PRIORITY (5), giving 3.
     */
    public static final int SUB_NORMAL_PRIORITY = Thread.NORM_PRIORITY - 2;
    
    /**
     * Read by constructors, so changing it affects only threads built afterwards.
     */
    private static int _defaultPriority = Thread.NORM_PRIORITY;
    
    public static int getDefaultPriority()
    {
        return _defaultPriority;
    }
    
    public static synchronized void setDefaultPriority(int newDefaultPriority)
    {
        _defaultPriority = newDefaultPriority;
    }
    
    public SafeThread(String name)
    {
        super(name);
        setDefaultPriority();
    }
    
    public SafeThread(String name, int priority)
    {
        super(name);
        if (priority <= Thread.MAX_PRIORITY && priority >= Thread.MIN_PRIORITY)
            this.setPriority(priority);
        else
            setDefaultPriority();
    }
    
    public SafeThread(String name, Runnable target, int priority)
    {
        super(target, name);
        if (priority <= Thread.MAX_PRIORITY && priority >= Thread.MIN_PRIORITY)
            this.setPriority(priority);
        else
            setDefaultPriority();
    }

    public SafeThread(String name, Runnable target)
    {
        super(target, name);
        setDefaultPriority();
    }
    
    public SafeThread(String name, ThreadGroup group, Runnable target)
    {
        super(group, target, name);
        setDefaultPriority();
    }
    
    public SafeThread(String name, ThreadGroup group, Runnable target, int priority)
    {
        super(group, target, name);
        if (priority <= Thread.MAX_PRIORITY && priority >= Thread.MIN_PRIORITY)
            this.setPriority(priority);
        else
            setDefaultPriority();
    }
    
    public SafeThread(String name, ThreadGroup group)
    {
        super(group, name);
        setDefaultPriority();
    }
    
    public SafeThread(String name, ThreadGroup group, int priority)
    {
        super(group, name);
        if (priority <= Thread.MAX_PRIORITY && priority >= Thread.MIN_PRIORITY)
            this.setPriority(priority);
        else
            setDefaultPriority();
    }
    
    private void setDefaultPriority()
    {
        // Checked here because setDefaultPriority(int) accepts any value.
        if (_defaultPriority <= MAX_PRIORITY && _defaultPriority >= MIN_PRIORITY)
            this.setPriority(_defaultPriority);
        else
            this.setPriority(Thread.NORM_PRIORITY);
    }
    
    protected void safeRun()
    {
        // By default runs the Runnable target passed to the constructor, if there is one.
        super.run();
    }
    
    /**
     * Final so every subclass keeps the catch-all; a caught Throwable ends the thread after
     * logging instead of reaching the uncaught-exception handler.
     */
    public final void run()
    {
        try
        {
            safeRun();
        }
        catch (Throwable t)
        {
            String msg = "Uncaught Exception caught in SafeThread. Thread Name: " + this.getName();
            Exception e = new Exception(msg, t);
            logger.fatal(msg, e);
        }
    }
    
    /**
     * Returns:
     *      -1 if the Stoppable signalled death
     *      0 if the thread is no longer alive
     *      1 if the thread is still running on exit (timed out)
     */
    public int busyJoin(long timeoutMillis)
    { return busyJoin(this, timeoutMillis, null); }
    
    /**
     * Returns:
     *      -1 if the Stoppable signalled death
     *      0 if the thread is no longer alive
     *      1 if the thread is still running on exit (timed out)
     */
    public int busyJoin(long timeoutMillis, Stoppable stopper)
    { return busyJoin(this, timeoutMillis, stopper); }
    
    /**
     * Returns:
     *      -1 if the Stoppable signalled death
     *      0 if the thread is no longer alive
     *      1 if the thread is still running on exit (timed out)
     */
    public static int busyJoin(Thread thread, long timeoutMillis)
    { return busyJoin(thread, timeoutMillis, null); }
    
    /**
     * Returns:
     *      -1 if the Stoppable signalled death
     *      0 if the thread is no longer alive
     *      1 if the thread is still running on exit (timed out)
     */
    public static int busyJoin(Thread thread, long timeoutMillis, Stoppable stopper)
    {
        // Rejected before the stopper is touched, so nothing needs undoing.
        if (timeoutMillis < 0)
            throw new IllegalArgumentException("timeout value is negative");
        
        final boolean haveStopper = stopper != null;
        
        // The thread stays registered with the stopper for the whole call and is removed in
        // finally on every exit path.
        if (haveStopper)
            stopper.addCascadedSingnaler(thread);
        
        try
        {
            if (haveStopper && !stopper.stillAlive()) { return -1; }
            
            // Waiting on the thread's own monitor works because a terminating Thread notifies all
            // waiters on itself, the same mechanism Thread.join uses.
            synchronized (thread)
            {
                long base = System.currentTimeMillis();
                long now = 0;
                
                // Zero means no time limit, as with Thread.join.
                if (timeoutMillis != 0)
                {
                    while (thread.isAlive() && (!haveStopper || stopper.stillAlive()))
                    {
                        // Remaining time is the timeout minus the elapsed time: with a 1000 ms
                        // timeout and a wake-up after 400 ms, the next wait is 600 ms.
                        long delay = (timeoutMillis - now);
                        if (delay <= 0) break;
                        
                        try
                        {
                            // Interrupts and other exceptions from wait are swallowed, and the
                            // loop re-checks its conditions.
                            thread.wait(delay);
                        }
                        catch (Exception e) {}
                        
                        now = System.currentTimeMillis() - base;
                    }
                }
                else
                {
                    while (thread.isAlive() && (!haveStopper || stopper.stillAlive()))
                    {
                        try
                        {
                            thread.wait(0);
                        }
                        catch (Exception e) {}
                    }
                }
            }
            
            // A dead stopper takes precedence, returning -1 even if the thread has also finished.
            if (haveStopper && !stopper.stillAlive()) { return -1; }
            
            return thread.isAlive() ? 1 : 0;
        }
        finally
        {
            if (haveStopper)
                stopper.removeCascadedSignaler(thread);
        }
    }

}
