package com.calsatro.d20.common.live.lobby;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * A game session as the lobby service lists it: who hosts it, where to connect, and how players
 * find it (open to all, or by its private key). All values are kept as the service sends them.
 */
public class GameLobbySession implements Serializable {
	private static final long serialVersionUID = 1L;
	private long _id;
	private String _name;
	private Date _createdAt;
	private String _sessionId;
	private String _owner;
	private String _version;
	private String _ip;
	private String _port;
	private String _lfp;
	private String _priv;
	private String _privKey;
	private String _seats;
	private String _system;
	private String _campaign;
	private String _desc;

	/**
	 * The lobby service reports no connection state, so a listed session never counts as having its
	 * GM connected.
	 */
	private boolean _dmConnected;

	public GameLobbySession() {
	}

	public long getId() {
		return _id;
	}

	public void setId(long id) {
		_id = id;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public Date getCreatedAt() {
		return _createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		_createdAt = createdAt;
	}

	public String getSessionId() {
		return _sessionId;
	}

	public void setSessionId(String sessionId) {
		_sessionId = sessionId;
	}

	public String getOwner() {
		return _owner;
	}

	public void setOwner(String owner) {
		_owner = owner;
	}

	public String getVersion() {
		return _version;
	}

	public void setVersion(String version) {
		_version = version;
	}

	public String getIp() {
		return _ip;
	}

	public void setIp(String ip) {
		_ip = ip;
	}

	public String getPort() {
		return _port;
	}

	public void setPort(String port) {
		_port = port;
	}

	public String getLfp() {
		return _lfp;
	}

	public void setLfp(String lfp) {
		_lfp = lfp;
	}

	public String getPriv() {
		return _priv;
	}

	public void setPriv(String priv) {
		_priv = priv;
	}

	public String getPrivKey() {
		return _privKey;
	}

	public void setPrivKey(String privKey) {
		_privKey = privKey;
	}

	public String getSeats() {
		return _seats;
	}

	public void setSeats(String seats) {
		_seats = seats;
	}

	public String getSystem() {
		return _system;
	}

	public void setSystem(String system) {
		_system = system;
	}

	public String getCampaign() {
		return _campaign;
	}

	public void setCampaign(String campaign) {
		_campaign = campaign;
	}

	public String getDesc() {
		return _desc;
	}

	public void setDesc(String desc) {
		_desc = desc;
	}

	public boolean isDmConnected() {
		return _dmConnected;
	}

	/**
	 * Sessions are the same when the lobby gave them the same id and name.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof GameLobbySession))
			return false;
		GameLobbySession other = (GameLobbySession) o;
		return _id == other._id && Objects.equals(_name, other._name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(_id, _name);
	}

	@Override
	public String toString() {
		return _name + " (" + _id + ") by " + _owner + " at " + _ip + ':' + _port;
	}
}
