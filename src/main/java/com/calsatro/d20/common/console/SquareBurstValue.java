package com.calsatro.d20.common.console;

import com.calsatro.d20.common.Rules;

/**
 * A square burst of radius n: a square of 2n + 1 cells on a side around the centre cell.
 */
public class SquareBurstValue {
	public final int _id;

	public SquareBurstValue(int id) {
		this._id = id;
	}

	/**
	 * Always odd, so the burst has a centre square: id 1 gives 3, id 10 gives 21.
	 */
	public int idToSquares() {
		return (2 * this._id) + 1;
	}

	@Override
	public String toString() {
		final String units = Rules.getInstance().getAbstractApp().formatUnits(idToSquares());
		return "Burst " + this._id + " (" + units + 'x' + units + ')';
	}
}
