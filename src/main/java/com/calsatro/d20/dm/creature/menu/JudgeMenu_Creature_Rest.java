/*
 * Builds the DM's "Rest" menu, whose triggers restore the selected creatures' spells, one kind of
 * special ability use, or both. Every trigger shares one loop: for each selected creature it runs
 * its own restore step and logs a rest entry. After the loop it shows one message, reports a
 * population change and broadcasts the game.
 */
package com.calsatro.d20.dm.creature.menu;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.SpecialAbility;
import com.calsatro.d20.common.creature.menu.CreatureTrigger_Abstract;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;

import java.awt.Component;

public class JudgeMenu_Creature_Rest
extends JudgeMenu_Creature_Abstract
{
	public JudgeMenu_Creature_Rest(DM app){
		super(app);

	}

	@Override
	protected String declareName() {
		return "Rest";
	}

	@Override
	protected Component[] buildItems() {
		// Menu items appear in array order, so the special-use triggers are listed as types 2, 1,
		// 3 rather than numerically.
		return new Component[]{
			addTrigger(new CreatureTrigger_RestSpells()),
			addTrigger(new CreatureTrigger_RestSpecial((byte) 2)),
			addTrigger(new CreatureTrigger_RestSpecial((byte) 1)),
			addTrigger(new CreatureTrigger_RestSpecial((byte) 3)),
			addTrigger(new CreatureTrigger_RestAll()),
		};
	}

	private abstract class CreatureTrigger_Rest
	extends CreatureTrigger_Abstract
	{
		protected CreatureTrigger_Rest(String name) {
			super(name,-1,accessDM());
			assignMaxTargetsToCeiling();
		}

		protected abstract void restCreature(CreatureInPlay creature);

		@Override
		protected void trigger(AbstractCreatureInPlay[] sourceCreatures) {
			DM app = accessDM();
			for(int i = 0; i<sourceCreatures.length; i++) {
				// The cast throws ClassCastException if a selected creature is not a
				// CreatureInPlay.
				CreatureInPlay creature = (CreatureInPlay)sourceCreatures[i];

				restCreature(creature);

				app.addToGameLog(GameLogTokenFactory.Creature.rests(creature));
			}

			// These three steps run once per trigger, after all creatures, and still run when no
			// creature was selected.
			app.displaySystemMessage("Selected Creature(s) have rested.");

			app.accessGameNative().notifyPopulationChanged();

			app.broadcastGame();
		}
	}

	private class CreatureTrigger_RestSpells
	extends CreatureTrigger_Rest
	{
		private CreatureTrigger_RestSpells() {
			super("Spells");
		}

		@Override
		protected void restCreature(CreatureInPlay creature) {
			creature.getTemplate().restSpells();
		}
	}

	private class CreatureTrigger_RestSpecial
	extends CreatureTrigger_Rest
	{
		private final byte _type;

		private CreatureTrigger_RestSpecial(byte type) {
			// The type indexes the label array, so a type outside its bounds fails here, at menu
			// build time.
			super(SpecialAbility.Uses.NAMES[type]);
			_type = type;
		}

		@Override
		protected void restCreature(CreatureInPlay creature) {
			creature.getTemplate().getSpecialAbilities().reset(_type);
		}
	}

	private class CreatureTrigger_RestAll
	extends CreatureTrigger_Rest
	{
		private CreatureTrigger_RestAll() {
			super("All");
		}

		@Override
		protected void restCreature(CreatureInPlay creature) {
			// Resets every special-ability category, not only one type, and also restores spells
			// on the same template.
			CreatureTemplate template = creature.getTemplate();
			template.getSpecialAbilities().resetAll();
			template.restSpells();
		}
	}
}
