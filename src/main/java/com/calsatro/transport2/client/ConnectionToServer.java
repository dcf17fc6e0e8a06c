/*
 * Client end of a framed object stream to the server. doReadObject turns each incoming code byte
 * into an object, a null for a ping, or an exception. Objects go out through the inherited
 * writeObject, which calls doWriteObject, while ping and logoff send a bare code byte. Every
 * successful write stamps _lastOutgoingTimestamp, read through getlastOutgoingTimestamp, so the
 * time since the last send can be measured against the heartbeat interval.
 */
package com.calsatro.transport2.client;

import com.calsatro.transport2.common.CommonProperties;
import com.calsatro.transport2.common.Connection;
import com.calsatro.transport2.common.activity.ActivityNotifier;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;

/**
 * The client's connection to the server. Each frame starts with a code byte: an object follows
 * the object code; ping, logoff and session-closed stand alone.
 */
public final class ConnectionToServer extends Connection {
	private static final String SOURCE = "Server";

	/**
	 * Volatile, so a time stamped by the writing thread is seen by threads that read it without
	 * taking a lock.
	 */
	private volatile long _lastOutgoingTimestamp;

	ConnectionToServer(Socket sock, ActivityNotifier activityNotifier) throws IOException {
		super(sock, activityNotifier);
		// Counting from construction means no ping is due until a full heartbeat interval after
		// connecting.
		_lastOutgoingTimestamp = System.currentTimeMillis();
	}

	@Override
	public Object getSource() {
		return SOURCE;
	}

	long getlastOutgoingTimestamp() {
		return _lastOutgoingTimestamp;
	}

	/**
	 * Returns null for a ping from the server; a closed session ends the reading with
	 * ClientMonitor.SessionClosedException.
	 */
	@Override
	protected Object doReadObject() throws IOException, ClassNotFoundException {
		try {
			_activityMonitor.startIncomingActivity();
			byte code = _in.readByte();
			if (code == CommonProperties.PING_CODE)
				return null;
			if (code == CommonProperties.SESSION_CLOSED_CODE || code == CommonProperties.LOGOFF_CODE)
				throw new ClientMonitor.SessionClosedException();
			if (code != CommonProperties.OBJECT_CODE)
				throw new IOException("Unknown frame code from server: " + code);
			Object obj = _in.readObject();
			// Counts object frames only, so pings and closing codes leave the read count
			// unchanged.
			_numberOfReads++;
			return obj;
		}
		finally {
			// Runs on every path, the thrown exceptions included, so the incoming-activity flag is
			// always cleared.
			_activityMonitor.stopIncomingActivity();
		}
	}

	@Override
	protected void doWriteObject(Serializable obj) throws IOException {
		_out.writeByte(CommonProperties.OBJECT_CODE);
		_out.writeObject(obj);
		_out.flush();
		_numberOfWrites++;
		_lastOutgoingTimestamp = System.currentTimeMillis();
	}

	/**
	 * Synchronized on this, the same lock as the inherited writeObject, so a code byte cannot land
	 * inside an object frame.
	 */
	synchronized void ping() throws IOException {
		writeCode(CommonProperties.PING_CODE);
	}

	synchronized void logoff() throws IOException {
		writeCode(CommonProperties.LOGOFF_CODE);
	}

	private void writeCode(byte code) throws IOException {
		try {
			// This path bypasses writeObject, so it marks outgoing activity itself.
			_activityMonitor.startOutgoingActivity();
			_out.writeByte(code);
			_out.flush();
			_numberOfWrites++;
			_lastOutgoingTimestamp = System.currentTimeMillis();
		}
		finally {
			_activityMonitor.stopOutgoingActivity();
		}
	}
}
