/*
 * Data key for a Trait list; each default lookup returns a new, empty ArrayList.
 */
package com.calsatro.d20.common.creature.model;

import com.evrenix.magehand.data.DataKey;

import java.util.ArrayList;

public class TraitsDK extends DataKey<ArrayList<Trait>> {

	@Override
	public ArrayList<Trait> peekDefaultValue() {
		return new ArrayList<Trait>();
	}

}
