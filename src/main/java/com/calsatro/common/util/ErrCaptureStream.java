/*
 * Mirrors all standard-error output and also forwards it, in bursts, to the commons-logging logger
 * as warnings. Registration swaps System.err for a PrintStream over one shared instance. Each
 * write goes both to an in-memory buffer and to the previous stream, and records the time, all
 * under the buffer's lock. A daemon thread polls every 200 ms and, after 200 ms with no writes,
 * empties the buffer into a single warning. Shutdown stops that thread, restores the previous
 * stream, and logs any leftover bytes.
 */
package com.calsatro.common.util;

import com.calsatro.common.exception.InvalidStateException;
import com.calsatro.common.threading.SafeThread;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ErrCaptureStream extends OutputStream implements Runnable
{
	private static final Log logger = LogFactory.getLog(ErrCaptureStream.class);

	private PrintStream _origErr;
	private ByteArrayOutputStream _baos;
	private SafeThread _thread;
	private Stoppable _stopper;
	private long _lastWrite;

	/**
	 * The active capture. While it is non-null, a second registration throws instead of wrapping
	 * System.err twice.
	 */
	private static ErrCaptureStream _instance;

	/*
	 * Static
	 */

	public static synchronized void registerErrorCaptureLogging()
			throws InvalidStateException
	{
		if (_instance != null)
			throw new InvalidStateException("Error Capture Logging is already running");

		ErrCaptureStream ecs = new ErrCaptureStream(System.err);
		System.setErr(new PrintStream(ecs));
		_instance = ecs;
	}

	public static synchronized void shutdownErrorCaptureLogging()
	{
		if (_instance != null)
		{
			_instance.shutdown();
			System.setErr(_instance.getOrigErr());
			_instance = null;
		}
	}

	/*
	 * Construction
	 */
	
	private ErrCaptureStream(PrintStream origErr)
	{
		_origErr = origErr;
		_baos = new ByteArrayOutputStream(2048);
		_stopper = new Stoppable();
		_lastWrite = -1;

		_thread = new SafeThread("ErrCaptureStream", this);
		_thread.setDaemon(true);
		_thread.start();
	}

	private PrintStream getOrigErr()
	{
		return _origErr;
	}
	
	/*
	 * OutputStream overrides
	 */

	@Override
	public final void write(int b) throws IOException
	{
		synchronized (_baos)
		{
			_baos.write(b);
			// The drain thread compares this against the clock to detect a quiet period. It is set
			// under the same lock as the buffer.
			_lastWrite = System.currentTimeMillis();
			_origErr.write(b);
		}
	}

	@Override
	public final void write(byte[] b, int off, int len) throws IOException
	{
		synchronized (_baos)
		{
			_baos.write(b, off, len);
			_lastWrite = System.currentTimeMillis();
			_origErr.write(b, off, len);
		}
	}

	/*
	 * Shutdown
	 */

	private final void shutdown()
	{
		_stopper.signalDeath();

		// attempt to join the thread for a little while
		try
		{
			_thread.join(2000);
		}
		catch (Exception outer)
		{
			// can be ignored
		}

		// Leftovers are logged only after the thread has ended, so two threads never log the same
		// bytes.
		if (!_thread.isAlive())
		{
			if (_baos.size() > 0)
			{
				byte[] bytes = _baos.toByteArray();
				outputBytes(bytes);
			}
		}
		else
		{
			// Can't write since doing so may lock up this shutdown call
		}
	}
	
	private void outputBytes(byte[] bytes)
	{
		String errStr = new String(bytes);
		logger.warn(errStr);
	}

	/*
	 * Runnable Thread
	 */

	public final void run()
	{
		while (_stopper.stillAlive())
		{
			// Polling stops as soon as the sleep reports false, without a final drain.
			if (!Stoppable.fluidSleep(_stopper, 200L))
				break;

			byte[] bytes = null;
			if (_baos.size() > 0)
			{
				synchronized (_baos)
				{
					// Example: with the last write at t=1000, a check at t=1150 keeps waiting,
					// while one at t=1200 drains. The copy and the reset share the lock, so no
					// write falls between them.
					if (System.currentTimeMillis() - _lastWrite >= 200)
					{
						// we haven't seen output in last 200ms
						// assume we're done with the consecutive output
						bytes = _baos.toByteArray();
						_baos.reset();
					}
				}
			}

			if (bytes != null && bytes.length > 0)
			{
				outputBytes(bytes);
			}
		}

	}
}
