/*
 * Pairs a payload with its connection and an integer type code, and provides the path for remote
 * method invocation. invokeMethod takes a free bridge from the table and wraps the statement in a
 * Request numbered by that bridge. It queues the request on the transmitter and, for a synchronous
 * call, waits on the bridge for the matching Response, which it decodes into a return value or a
 * thrown exception. The nested Ping, Logoff and SessionClosed carry no payload and compare equal
 * to any instance of their own class.
 */
package com.calsatro.transport2.common;

import com.calsatro.transport2.common.activity.ActivityMonitor;
import com.calsatro.transport2.common.exceptions.LocalException;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.calsatro.transport2.common.handshake.ClientIdentification;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

public class DispatchObject {
	public static final int	UNKNOWN = 0,
		REQUEST = 1,
		RESPONSE = 2,
		PING = 3,
		CLIENT_ID = 4,
		LOGOFF = 5,
		SESSION_CLOSED = 6;
	private Connection _con;
	private Object _obj;
	private int _type;
	
	public DispatchObject(Connection con, Object obj) {
		this(con, obj, determineType(obj));
	}
	
	/**
	 * Only Request, Response and ClientIdentification get a code here, and anything else,
	 * including null, becomes UNKNOWN; PING, LOGOFF and SESSION_CLOSED are set only through the
	 * protected constructor.
	 */
	private static int determineType(Object obj) {
		if(obj instanceof Request) {
			return REQUEST;
		}
		if(obj instanceof Response) {
			return RESPONSE;
		}
		else if(obj instanceof ClientIdentification)
			return CLIENT_ID;
		return UNKNOWN;
	}
	
	protected DispatchObject(Connection con, Object obj, int type) {
		_con = con;
		_obj = obj;
		_type = type;
	}
	
	public static class Ping extends DispatchObject {
		private static final int _hashCode = Ping.class.getSimpleName().hashCode();
		
		public Ping(Connection con) {
			super(con, null, DispatchObject.PING);
		}
		
		// Overridden
		public int hashCode() {
			return _hashCode;
		}
		
		// Overridden
		public boolean equals(Object obj) {
			return (obj instanceof Ping);
		}
	}
	
	public static class Logoff extends DispatchObject {
		private static final int _hashCode = Logoff.class.getSimpleName().hashCode();
		
		public Logoff(Connection con) {
			super(con, null, DispatchObject.LOGOFF);
		}
		
		// Overridden
		public int hashCode() {
			return _hashCode;
		}
		
		// Overridden
		public boolean equals(Object obj) {
			return (obj instanceof Logoff);
		}
	}
	
	public static class SessionClosed extends DispatchObject {
		private static final int _hashCode = SessionClosed.class.getSimpleName().hashCode();
		
		public SessionClosed(Connection con) {
			super(con, null, DispatchObject.SESSION_CLOSED);
		}
		
		// Overridden
		public int hashCode() {
			return _hashCode;
		}
		
		// Overridden
		public boolean equals(Object obj) {
			return (obj instanceof SessionClosed);
		}
	}
	
	public Connection getConnection() {
		return _con;
	}
	
	public Object getObject() {
		return _obj;
	}
	
	public int getObjectType() {
		return _type;
	}
	
	public static Object invokeMethod(BridgeTable bridgeTable, AbstractTransmitter transmitter, Connection con, RemoteStatement statement, long timeOut, boolean secure, int[] masterSecret, boolean zipRequest, boolean zipResponse) throws TransportException, InvocationTargetException {
		
		if(secure && masterSecret == null) {
			throw new TransportException("Cannot invoke method securely without a valid masterSecret");
		}
		
		ActivityMonitor activityMonitor = con.getActivityMonitor();
		RemoteInvocationBridge bridge = bridgeTable.getAvailableBridge();
		// A timeOut of zero or less makes the call fire-and-forget: the request is queued and null
		// is returned without waiting.
		boolean synchronous = (timeOut > 0);
		
		try {
			Request request = new Request(bridge.getReqNum(), statement, synchronous, secure, masterSecret, zipRequest, zipResponse);
			transmitter.addForDispatching(new DispatchObject(con, request));
			if(!synchronous) {
				return null;
			}
			
			activityMonitor.startSynchronousMethodCall();
			
			Response response = bridge.waitForResponse(timeOut);
			// A null response means the wait ended without an answer.
			if(response == null) {
				throw new LocalException("Timed-out waiting on response for request: "+request.toString());
			}
			else if(response instanceof Response.ObjectResponse) {
				try {
					return ((Response.ObjectResponse)response).getResponseObject(masterSecret);
				} catch(Exception e) {
					throw new LocalException("Unable to decode response object: "+response.toString(), e);
				}
			}
			else if(response instanceof Response.ExceptionResponse) {
				Exception ex = null;
				try {
					ex = ((Response.ExceptionResponse)response).getExceptionObject(masterSecret);
				} catch(Exception e) {
					ex = new TransportException("Unable to decode response exception: "+response.toString(), e);
				}
				// The decoded remote exception is expected to be thrown from this call, and the
				// next line runs only if it returns.
				TransportException.throwWrappedWithLocalInfo(statement, ex);
				throw new LocalException("Unhandled Exception analysis problem", ex);
			}
			else {
				return null;
			}
		}
		finally {
			// Runs on every path, including the asynchronous return and any exception, so the
			// bridge is removed from the table each time; the monitor is stopped only when
			// synchronous is true.
			bridgeTable.remove(bridge);
			if(synchronous)
			{
				activityMonitor.stopSynchronousMethodCall();
			}
		}
	}
}
