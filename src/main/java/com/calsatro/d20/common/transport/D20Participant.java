package com.calsatro.d20.common.transport;

import java.io.Serializable;

/**
 * The judge or a player of the game, as listed to everyone. Two participants are the same when
 * their type and name (ignoring case) match; the judge sorts first, then players by name.
 */
public final class D20Participant implements Serializable, Comparable<D20Participant> {
	private static final long serialVersionUID = 1L;

	public enum Type {
		Judge, Player
	}

	private String _name;
	private final Type _type;
	private boolean _active;

	public D20Participant(String name, Type type) {
		_name = name;
		_type = type;
		_active = true;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public boolean isPlayer() {
		return _type == Type.Player;
	}

	public boolean isActive() {
		return _active;
	}

	public void setActive(boolean active) {
		_active = active;
	}

	public String declareTooltip() {
		if (!isPlayer())
			return "Judge: " + _name;
		return "Player: " + _name + (_active ? "" : " (not connected)");
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof D20Participant))
			return false;
		D20Participant other = (D20Participant) obj;
		return _type == other._type && _name.equalsIgnoreCase(other._name);
	}

	@Override
	public int hashCode() {
		return _type.hashCode() * 31 + _name.toLowerCase().hashCode();
	}

	@Override
	public int compareTo(D20Participant other) {
		if (_type != other._type)
			return _type.compareTo(other._type);
		return _name.compareToIgnoreCase(other._name);
	}

	@Override
	public String toString() {
		return _name;
	}
}
