package com.calsatro.res;

import com.calsatro.d20.common.Rules;
import com.calsatro.util.CryptPacket;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Contains the username to encrypted key map.
 */
public final class EncryptedEntityKeyCredentials implements Serializable {
	
	private static final long serialVersionUID = 614454254483023168L;

	private static final Logger lg = Logger.getLogger(EncryptedEntityKeyCredentials.class);
	
	private final Map<String, CryptPacket> _usernameToOwners = new HashMap<>();
	
	/**
	 * Not serialized, so after deserialization this is null and getServerOwner returns null.
	 */
	private final transient String _serverOwner;
	
	/**
	 * Fully specified constructor
	 * @param serverUsername
	 * @param serverPacket
	 * not null
	 */
	public EncryptedEntityKeyCredentials(final String serverUsername, final CryptPacket serverPacket) {
		// serverPacket must be non-null: its owner is read before putClientKey runs.
		_serverOwner = serverPacket.getOwner();
		
		putClientKey(serverUsername, serverPacket);
	}
	
	/**
	 * Get the owner of the server
	 */
	public String getServerOwner() {
		return _serverOwner;
	}
	
	/**
	 * Assign a client packet; the GM's packet is never reassigned.
	 */
	public synchronized void putClientKey(final String username, final CryptPacket packet) {
		// A null packet is silently ignored, so it can never overwrite an existing entry.
		if (packet == null)// Entity has no credentials. No error
			return;

		final CryptPacket serverPacket = _usernameToOwners.get(_serverOwner);
		// Once a packet is stored under the server owner's key, any later packet with the same
		// owner is refused, whatever the username. In the constructor the map is still empty, so
		// the first put always goes through.
		if(null != serverPacket && null != packet && null != serverPacket.getOwner() && serverPacket.getOwner().equals(packet.getOwner())) {
			lg.debug("Preventing reassignment of GM's packet");
			return;
		}
		
		_usernameToOwners.put(username, packet);
	}
	
	public synchronized String findClientKey(final String username) {
		final CryptPacket packet = findCryptPacket(username);
		if (null != packet) {
			return packet.getKey();
		}
		return null;}
	
	/**
	 * Retrieve the packet associated with the username
	 * @param username
	 * Username associated with packet, may be null
	 */
	public synchronized CryptPacket findCryptPacket(final String username) {
		
		CryptPacket packet = _usernameToOwners.get(username);
		if (null != packet) {
			
			if(Rules.getInstance().getAbstractApp().accessPreferences().accessBoolean("enableVerboseDispatchLogging"))
				lg.warn("packet found: " + packet.toString());
			
			return packet;
		}
		
		if(Rules.getInstance().getAbstractApp().accessPreferences().accessBoolean("enableVerboseDispatchLogging"))
			lg.warn("No packet found for Username: " + username);
		
		return null;
	}
	
	/**
	 * Linear scan; if several packets match, which key is returned depends on HashMap order.
	 * Returns null when none match.
	 */
	public synchronized String findOwnerKey(final String owner) {
		final Collection<CryptPacket> packets = _usernameToOwners.values();
		for (final CryptPacket packet : packets) {

			if (packet != null && packet.matchesOwner(owner)) {
				return packet.getKey();
			}
			
		}
		return null;
	}
	
	
}
