package com.calsatro.d20.common.map;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Cycles the auto-scroll arrow frames. After start the arrow only animates (state 1) until the
 * delay has passed, then the map may scroll (state 2). Stopping returns to state 3, from which
 * start may be called again. Without frames the animation stays hidden (state 0).
 */
public class ScrollAnimation
{
	public static final int HIDDEN = 0, STARTING = 1, SCROLLING = 2, STOPPED = 3;
	
	private final Image[] _frames;
	private final int _delay;
	private final Timer _timer;
	private int _frame;
	private long _startedAt;
	
	/** Read directly by the scrollers: one of the constants above. */
	public volatile int state;
	
	public ScrollAnimation( Image[] frames, int update, int delay )
	{
		_frames = frames;
		_delay = delay;
		_timer = new Timer( update, new FrameAction() );
		state = ( null == frames || frames.length == 0 ) ? HIDDEN : STOPPED;
	}
	
	public void start()
	{
		if( HIDDEN == state )
			return;
		
		_frame = 0;
		_startedAt = System.currentTimeMillis();
		state = _delay <= 0 ? SCROLLING : STARTING;
		_timer.restart();
	}
	
	public void stop()
	{
		_timer.stop();
		if( HIDDEN != state )
			state = STOPPED;
	}
	
	public Image getCurrentImage()
	{
		if( HIDDEN == state )
			return null;
		return _frames[ _frame % _frames.length ];
	}
	
	private class FrameAction implements ActionListener
	{
		@Override
		public void actionPerformed( ActionEvent ae )
		{
			_frame = ( _frame + 1 ) % _frames.length;
			if( STARTING == state && System.currentTimeMillis() - _startedAt >= _delay )
				state = SCROLLING;
		}
	}
}
