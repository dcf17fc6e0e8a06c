/*
 * Builds the creature's abilities tab. requestContent makes a new SpecialAbilitiesView each time
 * it is called, and refresh fills that view from the assigned creature's template abilities.
 * Unless specials are neutered, the view gets a UseOnly controller that forwards every use, delete
 * and edit to the app together with the creature's UIN. refresh does nothing until requestContent
 * and assignCreature have both run.
 */
package com.calsatro.d20.common.console.creature;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.SpecialAbility;
import com.calsatro.d20.common.creature.menu.Menu_Creature_Abilities;

import javax.swing.JComponent;

/**
 * The creature's special abilities, each usable, editable and deletable from here through the app.
 * Neutered specials are listed without a way to use them.
 */
public class CreatureTab_Abilities extends CreatureTab_Abstract {
	private final boolean _neuterSpecials;
	private SpecialAbilitiesView _view;

	public CreatureTab_Abilities(AbstractApp app, boolean neuterSpecials) {
		assignApp(app);
		_neuterSpecials = neuterSpecials;
	}

	@Override
	public String declareName() {
		return "Abilities";
	}

	@Override
	public JComponent requestContent() {
		_view = new SpecialAbilitiesView(accessApp());
		// With neuterSpecials set, no controller is assigned at all, so none of the UseOnly
		// actions are wired to the view.
		if (!_neuterSpecials)
			_view.assignControl(new UseOnly());
		return _view;
	}

	@Override
	public void refresh() {
		if (null == _view || null == accessCreature())
			return;
		_view.mimicCreature(accessCreature().getTemplate().getSpecialAbilities());
	}

	private class UseOnly implements SpecialAbilitiesView.SpecialAbilitiesController {
		@Override
		public void useSpecialAbility(AbstractApp app, SpecialAbility ability) {
			Menu_Creature_Abilities.useAbility(app, accessCreature().getUIN(), accessCreature().getTemplate(), ability);
		}

		@Override
		public void deleteSpecialAbility(AbstractApp app, SpecialAbility ability) {
			// Only the creature's UIN and the ability's name reach the app, not the ability object
			// itself.
			app.deleteSpecialAbility(accessCreature().getUIN(), ability.getName());
		}

		@Override
		public void editSpecialAbility(AbstractApp app, SpecialAbility ability) {
			// A copy is edited, so a cancelled edit leaves the creature's ability untouched.
			SpecialAbility copy = (SpecialAbility) ObjectLibrary.deepCloneUsingSerialization(ability);
			app.demandDecision(DecisionVC_EditSpecialAbility.edit(app, accessCreature().getUIN(), copy, null));
		}

		@Override
		public boolean isSpecialAbilityEditable() {
			return true;
		}
	}
}
