package com.calsatro.d20.common.print;

import com.calsatro.d20.common.creature.CreatureTemplate;

/**
 * Fills one placeholder of the creature print template, such as ${NAME}, from a creature.
 */
public interface CreaturePrintStrategy {
	/**
	 * The placeholder as it appears in the template, for example "${NAME}".
	 */
	String defineKey();

	/**
	 * The HTML text that replaces the placeholder for the creature.
	 */
	String parseValue(CreatureTemplate template);
}
