/*
 * Runs timed animations over a map view and composites them into one offscreen layer. A Swing
 * Timer ticks every delay milliseconds, counts each scheduled animation down by that delay, drops
 * the expired ones and asks the view to repaint. paintImmediate then draws every remaining
 * animation onto a reused ARGB image and copies it onto the view's graphics. The timer starts on
 * the first schedule call and stops once the list empties, so later scheduling restarts it.
 */
package com.calsatro.animation;

import com.calsatro.d20.common.map.GenericMapView;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Timer;

public class MGAnimationSchedule
{
	private GenericMapView _view;
	private Timer _timer;
	private ArrayList _animations;

	public MGAnimationSchedule(final GenericMapView view, final int delay)
	{
		_view = view;
		// The same delay is both the tick period and the amount each tick subtracts. An initial
		// delay of 0 makes the first tick fire as soon as the timer starts.
		_timer = new Timer(delay,	new TimerAction());
		_timer.setInitialDelay(0);
		_animations = new ArrayList();

		// With no image and a pixels-per-cell of -1, the first paint almost certainly takes the
		// reallocation branch.
		_bImg = NO_IMAGE_ALLOCATED;
		_pixelsPerCell = -1;
	}

	public void schedule(final MGAnimation animation,
		final int durationInMillis)
	{
		_animations.add(
			new ScheduledAnimation(animation, durationInMillis));

		// Starting only when idle keeps one timer shared by all animations.
		if (!_timer.isRunning())
			_timer.start();
	}

	private class ScheduledAnimation
	{
		private MGAnimation _animation;
		private int _millisRemaining;

		private ScheduledAnimation(final MGAnimation animation,
			final int durationInMillis)
		{
			_animation = animation;
			_millisRemaining = durationInMillis;
		}

		/**
		 * Tells the animation how much time passed, then returns true once its remaining time
		 * reaches zero or less. For example, with 100 ms scheduled and a 30 ms delay, the time
		 * left goes 70, 40, 10, -20, so the animation is removed on the fourth tick.
		 */
		private boolean decay(int millis)
		{
			_animation.recognizeDecay(millis);

			return ((_millisRemaining -= millis) <= 0);
		}
	}

	private class TimerAction implements ActionListener
	{
		public void actionPerformed(final ActionEvent ae)
		{

			// Elapsed time is taken as the configured delay, not measured, so a late tick still
			// counts only one delay.
			final int decay = _timer.getDelay();
			final Iterator i = _animations.iterator();

			ScheduledAnimation animation;
			while (i.hasNext())
			{
				animation = (ScheduledAnimation) i.next();
				if (animation.decay(decay))
				{
					// Removing through the iterator avoids a ConcurrentModificationException
					// during the loop.
					i.remove();
				}
			}

			if (_animations.isEmpty())
			{
				_timer.stop();
				// Dropping the image lets the next paint with unchanged pixels-per-cell see null
				// and allocate a fresh one.
				_bImg = NO_IMAGE_ALLOCATED;
				
				LoggingManager.debug(TimerAction.class, "Animation schedule is empty");
			}

			// The repaint also runs after the final removal, when paintImmediate draws nothing.
			_view.repaint();
		}
	}
	
	public final void paintImmediate(final Graphics g, final Dimension size)
	{
		if (!_animations.isEmpty())
		{
			int pixelsPerCell = _view.accessState().getPixelsPerCell();
			// A change in pixels per cell reallocates the image at the current size. Otherwise the
			// existing image is cleared and reused while its size still matches the view.
			if (pixelsPerCell != _pixelsPerCell)
			{
				_bImg = JAdvImageFactory.newImageARGB(size.width, size.height);
				_pixelsPerCell = pixelsPerCell;
			}
			else
			{
				if (_bImg == null || _bImg.getWidth() != size.width
					|| _bImg.getHeight() != size.height)
				{
					_bImg = JAdvImageFactory.newImageARGB(size.width, size.height);
				}
				JAdvImageFactory.washImage(_bImg);
			}
			Graphics g2 = _bImg.getGraphics();

			ScheduledAnimation animation = null;
			for (Iterator i = _animations.iterator(); i.hasNext();)
			{
				animation = (ScheduledAnimation) i.next();
				animation._animation.paintImmediate(g2, size);
			}
			g2.dispose();

			g.drawImage(_bImg, 0, 0, _view);
		}
		
	}
	
	private static final BufferedImage NO_IMAGE_ALLOCATED = null;

	private transient BufferedImage _bImg;
	private transient int _pixelsPerCell;
	
}
