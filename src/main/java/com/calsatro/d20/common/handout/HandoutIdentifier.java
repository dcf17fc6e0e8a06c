package com.calsatro.d20.common.handout;

import com.calsatro.d20.dm.handout.StoredHandoutReference;

import java.io.Serializable;

/**
 * Names a stored handout to the players without carrying its data. Identity is the stored ID;
 * the name can change while the handout stays the same.
 */
public final class HandoutIdentifier implements Serializable {
	private static final long serialVersionUID = 1L;

	private final short _id;
	private String _name;

	public HandoutIdentifier(StoredHandoutReference reference) {
		_id = reference.accessID();
		_name = reference.getName();
	}

	public short getID() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof HandoutIdentifier && ((HandoutIdentifier) o)._id == _id;
	}

	@Override
	public int hashCode() {
		return _id;
	}

	@Override
	public String toString() {
		return _name + " (" + _id + ')';
	}
}
