/*
 * Base for the queues that put outgoing messages on the wire. Each queued item is a DispatchObject
 * whose type picks the action: requests and responses are written here by transmitObject, and
 * every other type goes to handleUnknown for a subclass to override. Write failures, thread errors
 * and shutdown errors are logged rather than thrown, and a failed write also closes its
 * connection.
 */
package com.calsatro.transport2.common;

import com.calsatro.common.threading.threadedqueue.ThreadedQueue;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Queue whose threads write requests and responses onto their connections. Subclasses send the
 * other kinds of DispatchObject.
 */
public abstract class AbstractTransmitter extends ThreadedQueue {
	private static final Log logger = LogFactory.getLog(AbstractTransmitter.class);

	private String _name;

	protected AbstractTransmitter(String name, int maxPoolSize, int persistentPoolSize) {
		super(name, maxPoolSize, persistentPoolSize);
		_name = name;
		setWaitTime(Long.MAX_VALUE);
		setTimeOut(6);
	}

	@Override
	protected void handleThreadException(Throwable t) {
		logger.warn("Uncaught Throwable in " + _name, t);
	}

	/**
	 * Termination errors are logged, not rethrown, so a caller stopping several components in turn
	 * goes on to the next.
	 */
	public final void shutdown() {
		try {
			super.terminate();
			logger.info(_name + " shutdown.");
		}
		catch (Exception ex) {
			logger.warn("Error shutting down " + _name, ex);
		}
	}

	/**
	 * A failed write closes the connection, so the monitor sees it and reconnects.
	 */
	protected void transmitObject(Connection con, Serializable msg) {
		try {
			con.writeObject(msg);
		}
		catch (Throwable t) {
			// Catching Throwable means runtime errors from serialization also close the connection
			// instead of leaving the method.
			logger.warn("Error sending message. Closing connection.", t);
			con.close();
		}
	}

	protected void handleUnknown(Object unknown) {
		logger.warn("Cannot send unknown message type: " + unknown);
	}

	@Override
	protected void dispatch(Object obj) {
		// Queued items must be DispatchObjects; anything else fails this cast with
		// ClassCastException.
		DispatchObject dObj = (DispatchObject) obj;
		Connection con = dObj.getConnection();
		Object transmitObj = dObj.getObject();
		switch (dObj.getObjectType()) {
			case DispatchObject.REQUEST:
				// The level check avoids building the message string when tracing is off.
				if (logger.isTraceEnabled())
					logger.trace("Sending request: " + transmitObj);
				transmitObject(con, (Request) transmitObj);
				break;
			case DispatchObject.RESPONSE:
				if (logger.isTraceEnabled())
					logger.trace("Sending response: " + transmitObj);
				transmitObject(con, (Response) transmitObj);
				break;
			default:
				// The default handling only logs the item and drops it; subclasses override
				// handleUnknown to send their extra kinds.
				handleUnknown(transmitObj);
				break;
		}
	}
}
