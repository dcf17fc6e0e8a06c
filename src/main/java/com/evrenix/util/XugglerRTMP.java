package com.evrenix.util;

import java.awt.AWTException;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Screen capture for video streaming. ScreenRecorder grabs frames of the screen into a small
 * queue; the stream would encode them and push them to an RTMP server. The video encoder (the
 * Xuggler library) is not part of this build, so the stream only drains the frames.
 */
public class XugglerRTMP
{
	private static final Logger lg = Logger.getLogger(XugglerRTMP.class);

	private Thread _streamThread;

	public XugglerRTMP()
	{
	}

	public void startStreamWithAudio()
	{
		if (_streamThread != null)
			return;
		lg.warn("No RTMP video encoder available; captured frames are dropped.");
		_streamThread = new Thread("XugglerRTMP.Stream")
		{
			@Override
			public void run()
			{
				while (!ScreenRecorder.isShutdown)
				{
					try
					{
						ScreenRecorder.FRAMES.poll(100L, TimeUnit.MILLISECONDS);
					}
					catch (InterruptedException ie)
					{
						return;
					}
				}
			}
		};
		_streamThread.setDaemon(true);
		_streamThread.start();
	}

	/**
	 * Grabs the screen about 30 times a second while started. isShutdown is true whenever no
	 * capture is running.
	 */
	public static final class ScreenRecorder
	{
		private static final long FRAME_MILLIS = 1000L / 30L;
		static final BlockingQueue<BufferedImage> FRAMES = new ArrayBlockingQueue<BufferedImage>(30);

		public static volatile boolean isShutdown = true;
		private static Thread _thread;

		private ScreenRecorder()
		{
		}

		public static synchronized void start()
		{
			if (_thread != null)
				return;
			if (GraphicsEnvironment.isHeadless())
			{
				lg.warn("No screen to record.");
				return;
			}
			final Robot robot;
			try
			{
				robot = new Robot();
			}
			catch (AWTException e)
			{
				lg.warn("Unable to capture the screen.", e);
				return;
			}
			isShutdown = false;
			_thread = new Thread("XugglerRTMP.ScreenRecorder")
			{
				@Override
				public void run()
				{
					final Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
					try
					{
						while (!isInterrupted())
						{
							final BufferedImage frame = robot.createScreenCapture(screen);
							if (!FRAMES.offer(frame))
							{
								FRAMES.poll();
								FRAMES.offer(frame);
							}
							Thread.sleep(FRAME_MILLIS);
						}
					}
					catch (InterruptedException ie)
					{
						// asked to stop
					}
					finally
					{
						synchronized (ScreenRecorder.class)
						{
							if (_thread == null || _thread == this)
							{
								FRAMES.clear();
								isShutdown = true;
							}
						}
					}
				}
			};
			_thread.setDaemon(true);
			_thread.start();
		}

		public static synchronized void shutdownNow()
		{
			final Thread thread = _thread;
			_thread = null;
			if (thread == null)
			{
				isShutdown = true;
				return;
			}
			thread.interrupt();
		}
	}
}
