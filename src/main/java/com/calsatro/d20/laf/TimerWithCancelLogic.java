/*
 * Counts down on the worker thread started in the constructor, showing the whole seconds left in
 * the banner, then runs the callback on the Swing thread unless the "Intervene" button was
 * pressed. The button sets the volatile flag and notifies this object's monitor, which cuts the
 * one-second wait short so the loop exits.
 */
package com.calsatro.d20.laf;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class TimerWithCancelLogic extends BlockerControl
{
    /**
     * Written by the button's action and read by the worker loop.
     */
    private volatile boolean _isCanceled;
	private final int _duration;
	private final SafeRunnable _callback;
	private final String _originalMessage;
    
    public TimerWithCancelLogic(BlockerView blocker, String message, SafeRunnable callback)
    {
        this(blocker, message, callback, 5000);
    }
    
    public TimerWithCancelLogic(BlockerView blocker, String message, SafeRunnable callback, final int duration)
    {
        super(TimerWithCancelLogic.class, message, blocker);
        _originalMessage = message;
        _callback = callback;
        _isCanceled = false;
        _duration = duration;
        setBlockDelay(0);
        startThread();
    }
    
    private class CancelAction 
    extends AbstractAction
    {
		private CancelAction()
		{
			super("Intervene");
		}

		@Override
		public void actionPerformed(ActionEvent ae)
		{
			doCancel();
		}
    }
    
    private void doCancel()
    {
        // Set before notifying, so the woken loop sees it at its next check.
        _isCanceled = true;
        
        synchronized (this)
        {
            this.notify();
        }
    }

    @Override
    protected void work()
    {
    	final BlockerView blocker = getBlockerView();
    	blocker.setCancelButton(LAF.Button.common(new CancelAction()));
    	
        int remaining = _duration;
        try
        {
            outter:
            while(true)
            {
            	if(remaining <= 0)
            		break outter;
        		if(_isCanceled)
        			break outter;
        		
        		// Integer division: 2500 ms left shows 2, then 1, then 0, and at -500 the loop
        		// stops.
        		int secondsRemaining = remaining / 1000;
        		setBanner(_originalMessage + " in " + secondsRemaining + "...");
            	
                synchronized (this)
                {
                    try
                    {
                        this.wait(1000L);
                    }
                    catch (InterruptedException ie)
                    {
                        LoggingManager.warn(TimerWithCancelLogic.class, "Interrupted!", ie);
                    }
                    // An interrupted or notified wait still counts as a full second.
                    remaining -= 1000;
                }
            }
    	}
        finally
        {
        	// Runs however the loop ends, so the button is removed even if the loop throws.
        	blocker.removeCancelButton();
        }
        
        if(!_isCanceled)
        	SwingSafe.runWait(_callback);
    }
}
