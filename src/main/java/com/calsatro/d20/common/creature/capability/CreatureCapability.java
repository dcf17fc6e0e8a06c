/*
 * Abstract serializable base class that holds one creature class reference, stored by the setter
 * and returned unchanged by the getter.
 */
package com.calsatro.d20.common.creature.capability;

import com.calsatro.d20.common.game.creatureclass.GenericCreatureClass;

import java.io.Serializable;

public abstract class CreatureCapability implements Serializable {

	/**
	 * Stays null until setCreatureClass runs, so getCreatureClass returns null before then.
	 */
	private GenericCreatureClass _creatureClass;

	public void setCreatureClass(GenericCreatureClass creatureClass) {
		_creatureClass = creatureClass;
	}

	public GenericCreatureClass getCreatureClass() {
		return _creatureClass;
	}

}
