/*
 * Runnable base whose final run calls the subclass's safeRun. It logs any Throwable escaping it at
 * fatal level, with this runnable's name and the current thread's name, so that the Throwable does
 * not propagate out of run.
 */
package com.calsatro.common.threading;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class SafeRunnable implements Runnable
{
    private static final Log logger = LogFactory.getLog(SafeRunnable.class);
    
    private String _name;
    
    public SafeRunnable(String name)
    {
        _name = name;
    }

    public final void run()
    {
        try
        {
            safeRun();
        }
        catch (Throwable t)
        {
            String msg = "Uncaught Exception caught in SafeRunnable: " + _name + " (Thread Name: " + Thread.currentThread().getName() + ")";
            Exception e = new Exception(msg, t);
            logger.fatal(msg, e);
        }
    }
    
    protected abstract void safeRun();
}
