package com.calsatro.d20.common.console;

import com.calsatro.d20.common.Rules;

/**
 * A square blast of n cells on a side.
 */
public class SquareBlastValue {
	public final int _id;

	public SquareBlastValue(int id) {
		this._id = id;
	}

	@Override
	public String toString() {
		final String units = Rules.getInstance().getAbstractApp().formatUnits(this._id);
		return "Blast " + this._id + " (" + units + 'x' + units + ')';
	}
}
