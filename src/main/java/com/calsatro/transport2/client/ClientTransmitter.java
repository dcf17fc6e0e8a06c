/*
 * Sends each queued DispatchObject by its type on the single sending thread. Pings, logoffs and
 * handshake identifications are written here, and all other types go to the base transmitter.
 */
package com.calsatro.transport2.client;

import com.calsatro.transport2.common.AbstractTransmitter;
import com.calsatro.transport2.common.CommonProperties;
import com.calsatro.transport2.common.DispatchObject;
import com.calsatro.transport2.common.handshake.ClientIdentification;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sends the client's messages on one thread, so they reach the server in the order given. Whoever
 * registered a notifier for a message is woken once it was sent.
 */
public class ClientTransmitter extends AbstractTransmitter {
	private static final Log logger = LogFactory.getLog(ClientTransmitter.class);

	public ClientTransmitter() {
		super("Client.Transmitter", 1, 1);
		setNotifiesAfterDispatching(true);
	}

	private void sendPing(ConnectionToServer sCon) {
		// The interval is checked again at send time, so a queued ping is dropped if other traffic
		// went out since it was queued.
		if (System.currentTimeMillis() - sCon.getlastOutgoingTimestamp() <= CommonProperties.getHeartbeatInterval())
			return;
		try {
			sCon.ping();
		}
		catch (Throwable t) {
			// A failed send closes the connection, so the monitor finds it closed and stops
			// monitoring it.
			logger.warn("Error sending ping. Closing connection.", t);
			sCon.close();
		}
	}

	private void sendLogoff(ConnectionToServer sCon) {
		try {
			sCon.logoff();
		}
		catch (Throwable t) {
			logger.warn("Error sending logoff. Closing connection.", t);
			sCon.close();
		}
	}

	@Override
	protected void dispatch(Object obj) {
		DispatchObject dObj = (DispatchObject) obj;
		ConnectionToServer sCon = (ConnectionToServer) dObj.getConnection();
		switch (dObj.getObjectType()) {
			case DispatchObject.PING:
				sendPing(sCon);
				break;
			case DispatchObject.LOGOFF:
				sendLogoff(sCon);
				break;
			case DispatchObject.CLIENT_ID:
				if (logger.isDebugEnabled())
					logger.debug("Sending " + dObj.getObject());
				transmitObject(sCon, (ClientIdentification) dObj.getObject());
				break;
			default:
				// Types not handled above, such as requests and responses, are left to
				// AbstractTransmitter.
				super.dispatch(obj);
				break;
		}
	}
}
