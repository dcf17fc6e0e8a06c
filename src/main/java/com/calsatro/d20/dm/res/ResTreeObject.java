package com.calsatro.d20.dm.res;

/**
 * What a node of an image tree shows: a name, and whether the user marked it deleted.
 */
abstract class ResTreeObject {
	private final String _name;
	private boolean _deleted;

	protected ResTreeObject(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}

	public void setDeleted(boolean deleted) {
		_deleted = deleted;
	}

	public boolean isMarkedDeleted() {
		return _deleted;
	}

	/**
	 * The name the tree shows before any deleted mark.
	 */
	protected abstract String peekBaseName();

	@Override
	public String toString() {
		return _deleted ? peekBaseName() + " (deleted)" : peekBaseName();
	}
}
