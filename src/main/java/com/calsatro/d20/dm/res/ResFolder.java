package com.calsatro.d20.dm.res;

/**
 * A folder of an image tree. Established folders exist on disk; the others were only made in the
 * tree so far.
 */
class ResFolder extends ResTreeObject {
	final boolean _established;

	ResFolder(String name) {
		this(name, false);
	}

	ResFolder(String name, boolean established) {
		super(name);
		_established = established;
	}

	@Override
	protected String peekBaseName() {
		return getName();
	}
}
