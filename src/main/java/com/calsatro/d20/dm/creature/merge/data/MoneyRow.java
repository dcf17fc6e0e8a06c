/*
 * Pairs a money type's full name, looked up through Rules, with the amount held in a purse array
 * at that id.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.Rules;

final class MoneyRow {

	final String _name;
	Integer _amount;

	MoneyRow(byte id, Integer[] purse) {
		String name = "";
		try {
			name = (String) Rules.getInstance().invokeMethod("Rules.Money.getFullName", new Object[]{id});
		} catch (Exception e) {
			e.printStackTrace();
		}
		_name = name;
		// An out-of-range id leaves _amount null, and a failed name lookup leaves the name empty.
		if(id >= 0 && id < purse.length)
			_amount = purse[id];
	}

	@Override
	public String toString() {
		return _amount.toString();
	}
}
