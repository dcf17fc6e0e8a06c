package com.calsatro.transport2.common;

/**
 * Frame codes and timings shared by both ends of the transport.
 */
public final class CommonProperties {
	/** Code byte written before each serialized object. */
	public static final byte OBJECT_CODE = 1;
	/** Code byte of a keep-alive ping, with nothing after it. */
	public static final byte PING_CODE = 90;
	/** Code byte telling the other end the sender logs off. */
	public static final byte LOGOFF_CODE = 101;
	/** Code byte with which the server tells a client its session was closed. */
	public static final byte SESSION_CLOSED_CODE = 102;

	private static final long HEARTBEAT_INTERVAL = 5000L;

	private CommonProperties() {
	}

	/**
	 * A ping goes out when nothing was sent for this many milliseconds.
	 */
	public static long getHeartbeatInterval() {
		return HEARTBEAT_INTERVAL;
	}
}
