/*
 * Base for serializable handshake messages that record their creation time from the creating
 * machine's clock. validateTimestamp lets the receiver reject a message older than EXPIRY.
 */
package com.calsatro.transport2.common.handshake;

import com.calsatro.transport2.common.exceptions.AuthenticationException;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class Handshake implements Serializable {
	/** 15 minutes */
	protected static final long EXPIRY = 15L * 60L * 1000L;
	/**
	 * Set once in the constructor and serialized with the message, so the receiver compares its
	 * own clock with the sender's.
	 */
	protected long _timestamp;

	Handshake() {
		_timestamp = System.currentTimeMillis();
	}
	
	/**
	 * Example: a diff of 900001 ms throws, while exactly 900000 ms passes. A timestamp ahead of
	 * the receiver's clock gives a negative diff and also passes.
	 */
	public void validateTimestamp() throws AuthenticationException {		
		long now = System.currentTimeMillis();
		long diff = now - _timestamp;
		
		if (diff > EXPIRY) {
			DateFormat df = SimpleDateFormat.getDateTimeInstance();
			StringBuilder msg = new StringBuilder();
			msg.append("Handshake Request msg has expired. Handshake created at ");
			msg.append(df.format(new Date(_timestamp))).append(" client time. ");
			msg.append("The server's current time is: ");
			msg.append(df.format(new Date(now))).append(".  ");
			msg.append("Too much time has elapsed since the request was created.  ");
			msg.append("Please make sure your clock is set to the proper time.");
			AuthenticationException ae = new AuthenticationException(msg.toString());
			throw ae;
		}

	}
}
