/*
 * Builds a new CreatureTemplate with only its name set; the private constructor means the class
 * has no instances.
 */
package com.calsatro.d20.common.creature;

public class CreatureTemplateFactory {
	private CreatureTemplateFactory() {
	}

	public static CreatureTemplate create(String pName) {
		CreatureTemplate t = new CreatureTemplate();
		t.setName(pName);
		
		return t;
	}
}
