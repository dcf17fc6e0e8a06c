/*
 * Consumes the objects that the client monitor reads from the server, on the queue's own threads.
 * Each DispatchObject is routed by its type. A response goes to the bridge registered under its
 * request number, where a caller is waiting. A request is decoded with the client's master secret,
 * matched by reflection to a bridge method and invoked, and a reply goes back through the
 * transmitter when the server asked for one synchronously.
 */
package com.calsatro.transport2.client;

import com.calsatro.common.threading.threadedqueue.ThreadedQueue;
import com.calsatro.transport2.common.BridgeConfig;
import com.calsatro.transport2.common.BridgeTable;
import com.calsatro.transport2.common.DispatchObject;
import com.calsatro.transport2.common.RemoteInvocationBridge;
import com.calsatro.transport2.common.RemoteStatement;
import com.calsatro.transport2.common.Request;
import com.calsatro.transport2.common.Response;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Hands each response to the call waiting on it, and runs the server's callbacks on the local
 * bridges: a callback may only call methods of a bridge's interface.
 */
public class ClientDispatcher extends ThreadedQueue {
	private static final Log logger = LogFactory.getLog(ClientDispatcher.class);

	private final TransportClient _client;
	private final Set<BridgeConfig> _bridges;
	private final ClientTransmitter _transmitter;
	private final BridgeTable _bridgeTable;
	private final ClientConfig _config;

	/**
	 * The bridges set is searched in its iteration order on every request, so when two bridge
	 * interfaces both match a call, the one listed first wins.
	 */
	public ClientDispatcher(TransportClient client, Set<BridgeConfig> bridges, ClientTransmitter transmitter, BridgeTable bridgeTable, ClientConfig config) {
		super("Client.Dispatcher", 5, 1);
		_client = client;
		_bridges = bridges;
		_transmitter = transmitter;
		_bridgeTable = bridgeTable;
		_config = config;
		setWaitTime(Long.MAX_VALUE);
		setTimeOut(6);
	}

	@Override
	protected void handleThreadException(Throwable t) {
		logger.error("Uncaught Throwable in Client.Dispatcher", t);
	}

	/**
	 * Failures from terminate are logged, not thrown, so a caller shutting down several stages in
	 * a row carries on.
	 */
	public final void shutdown() {
		try {
			super.terminate();
			logger.info("Client.Dispatcher shutdown.");
		}
		catch (Exception ex) {
			logger.warn("Error shutting down Client.Dispatcher", ex);
		}
	}

	@Override
	protected void dispatch(Object obj) {
		DispatchObject dObj = (DispatchObject) obj;
		Object received = dObj.getObject();
		switch (dObj.getObjectType()) {
			case DispatchObject.RESPONSE:
				handleResponse((Response) received);
				break;
			case DispatchObject.REQUEST:
				handleRequest(dObj, (Request) received);
				break;
			default:
				// A ping from the server reads as null; anything else is unexpected.
				if (received != null)
					logger.warn("Received unknown message type: " + received);
				break;
		}
	}

	/**
	 * The request number is the key shared with the waiting call's bridge. If no bridge holds it,
	 * for example after a handshake bridge was removed from the table, the response is only
	 * logged.
	 */
	private void handleResponse(Response response) {
		RemoteInvocationBridge bridge = _bridgeTable.getBridge(response.getRequestNumber());
		if (bridge != null)
			bridge.responseReceived(response);
		else
			logger.warn("No caller waiting for response: " + response);
	}

	/**
	 * Every outcome becomes a Response. An exception thrown by the callback itself goes back with
	 * the request's secure setting. Failures in decoding, lookup or the result cast are wrapped in
	 * an InvocationTargetException, and that response is built without the master secret.
	 */
	private void handleRequest(DispatchObject dObj, Request request) {
		int[] masterSecret = _client.getClientID().getMasterSecret();
		short reqNum = request.getRequestNumber();
		Response response;
		try {
			RemoteStatement statement = request.getStatement(masterSecret);
			// Null params count as no arguments, so findMethod's length check then matches only
			// no-argument methods.
			Object[] params = statement.getParams() == null ? new Object[0] : statement.getParams();
			BridgeConfig config = null;
			Method method = null;
			for (BridgeConfig candidate : _bridges) {
				method = findMethod(candidate.getBridgeInterface(), statement.getMethodName(), params);
				// A bridge whose object is null is skipped even when its interface matches, and
				// the search moves on to the next candidate.
				if (method != null && candidate.getBridge() != null) {
					config = candidate;
					break;
				}
			}
			if (config == null)
				throw new NoSuchMethodException("Method not remotely bridged: " + statement);

			try {
				Object result = method.invoke(config.getBridge(), params);
				// A void method gets an empty Response. A non-Serializable result fails the cast
				// below, and the outer catch then sends an exception instead.
				if (method.getReturnType() == void.class)
					response = new Response(reqNum);
				else
					response = new Response.ObjectResponse(reqNum, (Serializable) result, request.isSecure(), masterSecret, request.isResponseZipped());
			}
			catch (InvocationTargetException ite) {
				// Exceptions of a filtered class are still sent back to the server; they are just
				// not logged.
				if (!isFiltered(ite.getCause()))
					logger.warn("Callback " + statement + " threw", ite.getCause());
				response = new Response.ExceptionResponse(reqNum, ite, request.isSecure(), masterSecret);
			}
		}
		catch (Exception e) {
			logger.warn("Unable to run callback from server: " + request, e);
			response = new Response.ExceptionResponse(reqNum, new InvocationTargetException(e));
		}

		// Asynchronous requests get no reply at all, not even an error. A reply goes out on the
		// same connection the request arrived on.
		if (request.isSynchronous())
			_transmitter.addForDispatching(new DispatchObject(dObj.getConnection(), response));
	}

	/**
	 * isInstance also matches subclasses. A null list or a null cause counts as not filtered.
	 */
	private boolean isFiltered(Throwable t) {
		List<Class> filtered = _config.getFilteredExceptionClasses();
		if (filtered == null || t == null)
			return false;
		for (Class c : filtered)
			if (c.isInstance(t))
				return true;
		return false;
	}

	/**
	 * Returns the first method, in getMethods order, with the same name and argument count whose
	 * parameter types all accept the given values. A null fits any non-primitive parameter.
	 * Widening is not applied: for foo(long) with params {Integer 5}, wrap gives Long, the Integer
	 * is not a Long, and no method is found.
	 */
	private static Method findMethod(Class bridgeInterface, String name, Object[] params) {
		if (bridgeInterface == null)
			return null;
		for (Method m : bridgeInterface.getMethods()) {
			if (!m.getName().equals(name) || m.getParameterCount() != params.length)
				continue;
			Class<?>[] types = m.getParameterTypes();
			boolean fits = true;
			for (int i = 0; i < types.length && fits; i++)
				fits = params[i] == null ? !types[i].isPrimitive() : wrap(types[i]).isInstance(params[i]);
			if (fits)
				return m;
		}
		return null;
	}

	/**
	 * Maps a primitive to its wrapper so isInstance can test boxed arguments; when the chain
	 * reaches its end, char is the only parameter type left.
	 */
	private static Class<?> wrap(Class<?> type) {
		if (!type.isPrimitive())
			return type;
		if (type == int.class)
			return Integer.class;
		if (type == long.class)
			return Long.class;
		if (type == boolean.class)
			return Boolean.class;
		if (type == double.class)
			return Double.class;
		if (type == float.class)
			return Float.class;
		if (type == short.class)
			return Short.class;
		if (type == byte.class)
			return Byte.class;
		return Character.class;
	}
}
