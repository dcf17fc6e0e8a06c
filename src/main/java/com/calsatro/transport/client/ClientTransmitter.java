/*
 * Sends queued DispatchObjects to the server. Logoff, ping and client ID are handled here, and
 * every other type goes to AbstractTransmitter.dispatch. Ping and logoff failures are logged and
 * close the connection instead of propagating, so the monitor's next check sees the connection
 * closed.
 */
package com.calsatro.transport.client;

import com.calsatro.transport.AbstractTransmitter;
import com.calsatro.transport.ClientIdentification;
import com.calsatro.transport.CommonProperties;
import com.calsatro.transport.DispatchObject;
import com.lorbenix.common.logging.LoggingManager;

import org.apache.log4j.Level;

public class ClientTransmitter extends AbstractTransmitter {
	public ClientTransmitter() {
		super("Client.Transmitter",
				1,
				1
				);
	}

	private void sendPing(ConnectionToServer sCon) {		
		// Rechecks idle time at send time, so a ping queued by ClientMonitor.keepAlive is skipped
		// if the last outgoing timestamp has moved within the interval.
		long diff = System.currentTimeMillis() - sCon.getlastOutgoingTimestamp();
		
		if(diff > CommonProperties.getHeartbeatInterval()){		
				try{
					sCon.ping();
				}catch(Throwable t){
					LoggingManager.warn(ClientTransmitter.class, "Error Sending Ping. Closing SIOConnection.", t);
					sCon.close();
				}
		}
	}
	
	private void sendLogoff(ConnectionToServer sCon){
			try {
				sCon.logoff();
			}catch(Throwable t){
				LoggingManager.warn(ClientTransmitter.class, "Error Sending Logoff. Closing SIOConnection.", t);
				sCon.close();
			}
	}
	
	private void sendClientID(ConnectionToServer sCon, ClientIdentification clientID){
		// Checking the level first avoids building the message when debug logging is off.
		if(LoggingManager.isLoggingEnabled(ClientTransmitter.class, Level.DEBUG_INT)) 
			LoggingManager.debug(ClientTransmitter.class, "Sending ClientID: "+clientID.toString());
		transmitObject(sCon, clientID);
	}
	
	@Override
	protected void dispatch(Object obj) {
		// The casts assume every queued item is a DispatchObject on a ConnectionToServer.
		DispatchObject dObj = (DispatchObject)obj;
		ConnectionToServer sCon = (ConnectionToServer)dObj.getConnection();

		Object transmitObj = dObj.getObject();
		int type = dObj.getObjectType();

		switch (type) {
		
			case DispatchObject.LOGOFF:
				sendLogoff( sCon );
				break;			
			case DispatchObject.PING:
				sendPing( sCon );
				break;
			case DispatchObject.CLIENT_ID:
				sendClientID(sCon, (ClientIdentification)transmitObj);
				break;
			default:
				super.dispatch(obj);
				break;
		}
	}
}
