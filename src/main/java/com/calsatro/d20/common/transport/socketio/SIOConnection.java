/*
 * Wraps one Socket.IO socket for a host or a client: the constructor reads the host flag and id
 * from the config, registers event listeners and connects, and on each connect it announces itself
 * by emitting the whole properties JSON. publish serializes a Message and emits it as one or more
 * "message" events that share a multipart uuid and carry their packet number and count. The add
 * methods store handlers per channel id in lists. getHostUuid derives a cached id from a network
 * hardware address, with a random uuid as fallback.
 */
package com.calsatro.d20.common.transport.socketio;

import com.google.gson.JsonObject;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.serialization.StateSerializer;
import com.calsatro.d20.common.transport.pubnub.message.Message;
import com.calsatro.d20.dm.DM;
import com.calsatro.transport.exceptions.TransportException;
import com.calsatro.transport.server.ConnectionToClient;
import com.lorbenix.common.logging.LoggingManager;

import io.socket.client.Ack;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SIOConnection{
	private static final Logger logger = LoggerFactory.getLogger(SIOConnection.class);


	private SocketIO socketio;
	private List<ConnectionHandler> connectionHandlers;
	private Map<String, List<MessageHandler>> messageHandlers; 
	private Map<String, List<PresenceHandler>> presenceHandlers;
	private Map<String,String[]> dataByMultipartUuid;
	private String connectionUuid;    
	private String hostUuid;
	private JSONObject _serverProperties; //server properties sent upon connection
	/**
	 * Client keys by client id, filled by registerClient; the first key stored for an id is kept.
	 */
	private HashMap<String,ConnectionToClient.ClientKey> _clientKeys = new HashMap<>();
	private boolean _isHost = false;


	public  SIOConnection(ConnectionConfig conf){
		this.connectionHandlers = new ArrayList<ConnectionHandler>();
		this.messageHandlers = new HashMap<String, List<MessageHandler>>();
		this.presenceHandlers = new HashMap<String, List<PresenceHandler>>();
		this.dataByMultipartUuid = new HashMap<String, String[]>();
		_serverProperties = conf.getSocketIOConfig();
		// org.json get throws when a key is absent, so the config must contain both IS_HOST and
		// ID.
		_isHost = (Boolean)_serverProperties.get(ConnectionConfig.SOCKET.IS_HOST.getName());
		connectionUuid = (String)_serverProperties.get(ConnectionConfig.SOCKET.ID.getName());
		logger.debug("Create new connection with UUID: "+ connectionUuid);
		socketio = new SocketIO();
		socketio.getSocket().on(Socket.EVENT_CONNECT, new Emitter.Listener(){
			@Override
			public void call(Object... args) {
				LoggingManager.debug(this.getClass(), "json to string: "+_serverProperties.toString());
				// The properties are re-read on every connect, so a session name stored by
				// registerSessionName is included, while ID is missing after a disconnect has
				// removed it.
				if(_isHost){					
					socketio.getSocket().emit("hostConnect", _serverProperties.toString());
				}else{
					socketio.getSocket().emit("clientConnect", _serverProperties.toString());
				}
			}
		}).on("registerSessionName", new Emitter.Listener(){
			@Override
			public void call(Object... args) {
				for(Object obj:args){
					if(obj instanceof String){
						System.out.println("received "+(String)obj);
						// Whether or not the stored name matches, the put below stores the
						// received one, so the last string argument wins.
						if(_serverProperties.has(ConnectionConfig.SOCKET.SESSION_NAME.getName())){
							if(_serverProperties.get(ConnectionConfig.SOCKET.SESSION_NAME.getName()).equals((String)obj)){
								_serverProperties.remove(ConnectionConfig.SOCKET.SESSION_NAME.getName());
							}	
						}
						_serverProperties.put(ConnectionConfig.SOCKET.SESSION_NAME.getName(), (String)obj);
						
					}
				}
			}
		}).on("event", new Emitter.Listener(){
			@Override
			public void call(Object... args) {
			}
		}).on("registerClient", new Emitter.Listener(){
			@Override
			public void call(Object... args) {
				String clientID = "";
				ConnectionToClient.ClientKey kee = null;
				// With several string arguments, clientID and kee come from the last one; any
				// lookup failure, including the app not being a DM, leaves kee null and nothing is
				// registered.
				for(Object obj : args){
					if(obj instanceof String){
						clientID = (String)obj;
						DM app = null;
						try{							
							app = (DM)Rules.getInstance().getAbstractApp();							
							kee = app.accessClientKey((String)obj);
						}catch(Exception e){
							kee = null;
						}
					}
				}
				// An id that is already present is never re-registered, so its existing key is not
				// replaced.
				if(!_clientKeys.containsKey(clientID)&&kee!=null){
					//Register client
					_clientKeys.put(clientID, kee);
					System.out.println("registered " +clientID+":"+kee.getClientID()+ " to this session.");
				}				
			}
		}).on("receiveFromClient", new Emitter.Listener(){
			@Override
			public void call(Object... args) {
			}
		}).on("receiveFromHost", new Emitter.Listener(){
			@Override
			public void call(Object... args) {
			}
		}).on("fromHost", new Emitter.Listener(){
			@Override
			public void call(Object... args) {
			}
		}).on("fromClient", new Emitter.Listener(){
			@Override
			public void call(Object... args) {
			}
		}).on(Socket.EVENT_DISCONNECT, new Emitter.Listener(){
			@Override
			public void call(Object... args) {
				_serverProperties.remove(ConnectionConfig.SOCKET.ID.getName());		
			}
		});




		socketio.getSocket().connect();

	}

	public String getConnectionUuid() {
		return connectionUuid;
	}
	
	public Socket getSocket(){
		return socketio.getSocket();
	}
	public void subscribe(String channelId, boolean withPresence) {
		logger.debug("Subscribe to channel: "+channelId);
	}
	
	public void publish(String channelId, Message message) throws TransportException {
		logger.debug("Publish message [{}] with channel: {}", message, channelId);
		final Socket socket = socketio.getSocket();

		String data;
		try {
			data = StateSerializer.getInstance().serialize(message);
		} catch (Exception e) {
			throw new TransportException("Error to serialize message", e);
		}
		
		logger.debug("Message serialized [{}]", data);
		
		Map<String, Object> map = new HashMap<>();		
		// A message without a target connection is addressed to "ALL".
		map.put("toUuid", message.getToConnUuid() == null ? "ALL" : message.getToConnUuid());
		map.put("fromUuid", message.getFromConnUuid());
		// split the serialized message into packets of at most 24576 bytes
		final int totalSizeInBytes = data.getBytes().length;
		final int totalSizeInChars = data.length();
		int packets = totalSizeInBytes / 24576;
		if(totalSizeInBytes % 24576 > 0){
			packets++;
		}

		// Slicing is done in chars; the +1 makes packets times this size exceed the length, so the
		// loop never makes more slices than packets. For 50000 ASCII chars and 3 packets the size
		// is 16667, giving slices 0-16667, 16667-33334 and 33334-50000.
		final int packetSizeInChars = (totalSizeInChars / packets)+1;
			
		int packet = 0;
		// Every slice of one message carries this uuid, its 1-based packet number and the total,
		// which is what a receiver needs to put the parts back in order.
		final String multipartUuid = UUID.randomUUID().toString();
		logger.debug("Message metadata: [totalSizeInChars: {} - packets: {} - packetSizeInChars: {}]", totalSizeInChars, packets, packetSizeInChars);
		try {			
			int start;
			int end = 0;
			
			while(end < totalSizeInChars) {
				packet++;
				start = end; 
				end = end + packetSizeInChars;
				if(end > totalSizeInChars) {
					end = totalSizeInChars;
				}

				logger.debug("Slice message packet {} from {} to {} ", packet, start, end);
				final String finalData = data.substring(start, end);
				logger.debug("Sliced data of packet {}: {}", packet, finalData);
				JsonObject messageToSend = new JsonObject();
				messageToSend.addProperty("packet", packet);
				messageToSend.addProperty("packets", packets);
				messageToSend.addProperty("multipartUuid",multipartUuid);
				messageToSend.addProperty("data",finalData);
				messageToSend.addProperty("retries", 0);
				// Each slice goes out as its own "message" event with the addressing map, the
				// channel id and the packet object, in that order.
				socket.emit("message",map, channelId, messageToSend, new Ack(){
					@Override
					public void call(Object... args) {
						JSONObject obj = (JSONObject) args[0];
					}
				});
			}
		} catch(Exception e) {
			// A failure stops the loop, so later slices are not sent while earlier ones stay sent.
			logger.error("Error to publish message ["+message+"]: "+ e.getMessage(), e);
			throw new TransportException("Error to publish message with req " + message.getReqUuid(), e);
		}
	}

	public void addConnectionHandler(ConnectionHandler connectionHandler) {
		connectionHandlers.add(connectionHandler);
	}

	public void addMessageHandler(String channelId, MessageHandler messageHandler) {
		List<MessageHandler> messageHandlers = this.messageHandlers.computeIfAbsent(channelId, (key) -> new ArrayList<MessageHandler>());
		messageHandlers.add(messageHandler);	
	}

	public void addPresenceHandler(String channelId, PresenceHandler presenceHandler) {
		List<PresenceHandler> presenceHandlers = this.presenceHandlers.computeIfAbsent(channelId, (key) -> new ArrayList<PresenceHandler>());
		presenceHandlers.add(presenceHandler);	
	}


	/**
	 * Disconnecting also fires the disconnect listener above, which removes ID from the
	 * properties.
	 */
	public void shutdown() {
		socketio.getSocket().disconnect();
	}


	/**
	 * Computed once and cached, so a random fallback also stays the same for the life of this
	 * object.
	 */
	public String getHostUuid() {
		if(hostUuid != null) {
			return hostUuid;
		}

		hostUuid = getMacAddress();
		if(hostUuid == null) {
			hostUuid = UUID.randomUUID().toString();
		}

		return hostUuid;
	}


	/**
	 * Returns the hardware address of the first interface that is neither loopback nor
	 * point-to-point and has an IPv4 address, as uppercase hex pairs joined by dashes, so bytes
	 * 0x0A and 0x1B give "0A-1B". It returns null when no interface qualifies, and an exception,
	 * such as one from an interface with no hardware address, ends the search with null.
	 */
	private String getMacAddress() {
		String macAddress = null;
		try {
			Enumeration<NetworkInterface> network = NetworkInterface.getNetworkInterfaces();
			while (network.hasMoreElements()) {
				NetworkInterface network_interface = network.nextElement();
				if(network_interface.isLoopback() || network_interface.isPointToPoint()) {
					continue;
				}
				Enumeration<InetAddress> addresses = network_interface.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					if(address instanceof Inet4Address){		   	        	   
						byte[] mac = network_interface.getHardwareAddress();
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < mac.length; i++) {
							sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));		
						}
						macAddress = sb.toString();
						return macAddress;
					}
				}
			}


		} catch (Exception e) {
			e.printStackTrace();		  
		}
		return macAddress;


	}

}
