/*
 * Shows a creature template's special abilities as rows in a box and merges two ability lists.
 * Abilities are read from and written back to the template's special-ability slot. buildRows hides
 * a list holding only the default "spontaneous ability". buildRow makes each row clickable when a
 * target is set; a click asks the app for a decision to use that ability on the target. merge
 * keeps every existing ability and appends the incoming ones whose full description matches no
 * unclaimed existing entry.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.console.creature.DecisionVC_UseSpecialAbility;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.CreatureTemplate_Abilities;
import com.calsatro.d20.common.creature.SpecialAbility;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.apache.log4j.Logger;

final class MergeableSpecial extends MergeableBox<CreatureTemplate_Abilities, SpecialAbility>
		{
	private static final Logger lg = Logger.getLogger(MergeableSpecial.class);

	@Override
	protected List<SpecialAbility> buildRows(CreatureTemplate_Abilities data) {
		ArrayList<SpecialAbility> abilities = data.getAbilities();

		// Only a one-entry list is checked. Its full description, rendered through the app, is
		// compared with a freshly built "spontaneous ability", so a list holding just that
		// placeholder shows no rows.
		if( abilities.size() == 1 ) {
			final AbstractApp<?> app = peekApp();
			final SpecialAbility inert = new SpecialAbility("spontaneous ability");
			final String fullDescription = abilities.get(0).toFullDescription(app);
			if( fullDescription.equals( inert.toFullDescription(app) ) ) {
				lg.debug("Screened out inert ability: "+fullDescription);
				return Collections.emptyList();
			}
		}

		return abilities;
	}

	@Override
	protected JComponent buildRow(final SpecialAbility rowData) {
		JLabel row = buildValueRow(rowData.getName(), rowData);

		// The click handler is attached only when a target exists. The app and target are read
		// again at click time, not captured now.
		if( hasTarget() ) {
			new ButtonMimicAdapter(row, new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent ae) {
					peekApp().demandDecision( DecisionVC_UseSpecialAbility.buildSpecialAbility(peekApp(), peekTarget().getUIN(), rowData) );
				}
			});
		}

		return row;
	}

	@Override
	CreatureTemplate_Abilities peekData(CreatureTemplate template) {
		return template.getSpecialAbilities();
	}

	@Override
	void pokeData(CreatureTemplate template, CreatureTemplate_Abilities data) {
		template.setSpecialAbilities(data);
	}

	@Override
	MergeOp[] supportedOps() {
		return CAN_MERGE;
	}

	@Override
	CreatureTemplate_Abilities merge(CreatureTemplate_Abilities incoming,
			CreatureTemplate_Abilities existing) {
		// Copies the existing list so the template passed in is not changed by appending.
		ArrayList<SpecialAbility> abilities = new ArrayList<SpecialAbility>(existing.getAbilities());

		final int numExisting = abilities.size();
		final AbstractApp<?> app = peekApp();
		List<String> existingDescriptions = new ArrayList<String>(numExisting);
		{//index existing
			for( SpecialAbility existingAbility:abilities ) {
				existingDescriptions.add(existingAbility.toFullDescription(app));
			}
		}

		// Each existing entry can absorb at most one incoming match. For example, existing [A]
		// with incoming [A, A] yields [A, A], because the second A finds index 0 already marked.
		boolean[] isHit = new boolean[numExisting];
		ArrayList<SpecialAbility> abilitiesToAdd = new ArrayList<SpecialAbility>();
		for( SpecialAbility incomingAbility:incoming.getAbilities() ) {
			boolean hit = false;

			String incomingDescription = incomingAbility.toFullDescription(app);

			for( int i=0; i<numExisting; i++ ) {
				String existingDescription = existingDescriptions.get(i);
				if( isHit[i] )
					continue;

				if( incomingDescription.equals(existingDescription) ) {
					lg.debug("Absorbing: "+incomingDescription+" at index: "+i);
					isHit[i] = true;
					hit = true;
					break;
				}
			}

			if( !hit )
				abilitiesToAdd.add(incomingAbility);
		}
		// New abilities go after all existing ones, in incoming order.
		abilities.addAll(abilitiesToAdd);
		CreatureTemplate_Abilities template = new CreatureTemplate_Abilities();
		template.setAbilities(abilities);
		return template;
	}

	@Override
	public String peekTitle() {
		return "Abilities";
	}

		}
