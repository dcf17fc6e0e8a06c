package com.calsatro.transport2.common.exceptions;

import com.calsatro.transport2.common.RemoteStatement;

import java.lang.reflect.InvocationTargetException;

/**
 * Base of every failure the transport, or the server through it, reports. Unchecked, so the
 * service interfaces can declare it and their callers choose where to handle it.
 */
public class TransportException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TransportException(String msg) {
		super(msg);
	}

	public TransportException(String msg, Throwable cause) {
		super(msg, cause);
	}

	/**
	 * Rethrows the failure a remote call answered with, noting the local statement on it. A
	 * TransportException (or one the remote method threw) is thrown as itself, so callers can
	 * catch its own type; any other failure of the remote method stays an
	 * InvocationTargetException. Returns only when ex is neither.
	 */
	public static void throwWrappedWithLocalInfo(RemoteStatement statement, Exception ex) throws InvocationTargetException {
		Throwable thrown = ex;
		if (ex instanceof InvocationTargetException && ex.getCause() instanceof TransportException)
			thrown = ex.getCause();

		if (thrown instanceof TransportException) {
			thrown.addSuppressed(new LocalException("Raised by remote call: " + statement));
			throw (TransportException) thrown;
		}
		if (ex instanceof InvocationTargetException)
			throw (InvocationTargetException) ex;
	}
}
