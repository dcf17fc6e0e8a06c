/*
 * Writes one serializable object to an object stream on its own thread, then closes the stream
 * whether or not the write succeeded. The first IOException from writing or closing is kept for
 * getErr, which returns null until one is stored.
 */
package com.calsatro.common.util;

import com.calsatro.common.threading.SafeThread;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class ObjectWriterThread extends SafeThread {
	private ObjectOutputStream _oos;
	private Serializable _objectToWrite;
	/**
	 * Volatile so a caller polling getErr from another thread sees the value set in safeRun.
	 */
	private volatile IOException _ioe = null;

	public ObjectWriterThread(String threadName, ObjectOutputStream oos, Serializable objectToWrite) {
		super(threadName);
		_oos = oos;
		_objectToWrite = objectToWrite;
	}
	
	public final IOException getErr() {
		return _ioe;
	}
	
	@Override
	protected final void safeRun() {
		try {
			_oos.writeObject(_objectToWrite);
		} catch (IOException ioe) {
			_ioe = ioe;
		} finally {
			try {
				_oos.close();
			} catch (Exception e2) {
				//A failed close may leave the write incomplete; keep the first error.
				if (_ioe == null && e2 instanceof IOException) {
					_ioe = (IOException) e2;
				}
			}
		}
	}
}
