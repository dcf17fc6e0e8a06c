/*
 * Merges two creatures' class lists, reading and writing the template's classes object. merge
 * walks the existing classes in order and pairs each with the first incoming class of the same
 * name. The incoming entry wins only when its level is higher. Unpaired incoming classes are
 * appended, and the result goes into a new classes object.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.CreatureTemplate_Classes;
import com.calsatro.d20.common.game.creatureclass.GenericCreatureClass;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

final class MergeableClasses extends MergeableBox<CreatureTemplate_Classes, GenericCreatureClass> {
	private static final Logger lg = Logger.getLogger(MergeableClasses.class);

	@Override
	protected List<GenericCreatureClass> buildRows(CreatureTemplate_Classes data) {
		return data.accessClasses();
	}

	@Override
	protected JComponent buildRow(GenericCreatureClass gcc) {
		return buildLabeledValueRow(gcc.getName(), Byte.toString(gcc.getLevel()), gcc);
	}

	@Override
	CreatureTemplate_Classes peekData(CreatureTemplate template) {
		return template.getClasses();
	}

	@Override
	void pokeData(CreatureTemplate template, CreatureTemplate_Classes data) {
		template.setClasses(data);
	}

	@Override
	public String peekTitle() {
		return "Classes";
	}

	@Override
	MergeOp[] supportedOps() {
		return CAN_MERGE;
	}

	/**
	 * Will add Existing Class Entries for unmentioned classes Will also
	 * overwrite Matching Class Levels, but ONLY IF INCREASED
	 * 
	 * Accepts Incoming as Definitive
	 */
	@Override
	CreatureTemplate_Classes merge(CreatureTemplate_Classes incoming, CreatureTemplate_Classes existing) {
		// Copied so matched entries can be removed without altering the incoming template's list.
		ArrayList<GenericCreatureClass> incomingClasses = new ArrayList<>(incoming.accessClasses());

		ArrayList<GenericCreatureClass> mergedClasses = new ArrayList<>();

		for (GenericCreatureClass existingClass : existing.accessClasses()) {
			Iterator<GenericCreatureClass> i = incomingClasses.iterator();

			boolean debugFoundMatch = false;

			// Set only when the incoming entry replaces this existing one; otherwise the existing
			// entry is kept.
			boolean useIncoming = false;

			String existingName = existingClass.getName();

			while (i.hasNext()) {
				GenericCreatureClass incomingClass = i.next();

				if (existingName.equals(incomingClass.getName())) {
					debugFoundMatch = true;
					lg.debug("Found match for existing Class: " + existingName);

					// Example: existing Wizard 3 against incoming Wizard 5 keeps level 5, and
					// against incoming Wizard 2 keeps level 3.
					if (incomingClass.getLevel() > existingClass.getLevel()) {
						lg.debug("Incoming Class has > level");
						mergedClasses.add(incomingClass);
						useIncoming = true;
					} else
						lg.debug("Incoming Class has <= level");

					// matched incoming entry is consumed either way
					i.remove();
					// Only the first same-named incoming entry is paired, so a second incoming
					// "Fighter" stays unmatched and is appended later as a duplicate.
					break;
				}
			}

			if (!useIncoming)
				mergedClasses.add(existingClass);
			if (!debugFoundMatch)
				lg.debug("No match for existing Class: " + existingName);
		}

		lg.debug("Adding " + incomingClasses.size() + " unmatched incoming Classes");
		// Incoming-only classes come after all existing ones: existing [Fighter] plus incoming
		// [Rogue, Fighter] yields [Fighter, Rogue].
		mergedClasses.addAll(incomingClasses);

		CreatureTemplate_Classes classes = new CreatureTemplate_Classes();
		classes.assignClasses(mergedClasses);
		return classes;
	}
}
