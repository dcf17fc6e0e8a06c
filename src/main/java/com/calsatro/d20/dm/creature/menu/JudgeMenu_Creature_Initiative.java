/*
 * Supplies the creature "Initiative" menu with three triggers: enter, leave and go now, with a
 * null entry between the first two and the last. Enter and leave share a base trigger. It passes
 * each targeted creature to a subclass hook that changes the creature's state in the game model.
 * It then reports how many creatures changed, repaints the map view and notifies the model once.
 * Go Now checks that initiative is running, that the creature is active and that it is not already
 * current, and only then makes it the current creature.
 */
package com.calsatro.d20.dm.creature.menu;

import com.calsatro.d20.common.creature.menu.CreatureTrigger_Abstract;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeHotKeys;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.GameModel;

import java.awt.Component;

import javax.swing.KeyStroke;

public final class JudgeMenu_Creature_Initiative extends JudgeMenu_Creature_Abstract {

	public JudgeMenu_Creature_Initiative(DM app) {
		super(app);
	}

	@Override
	protected String declareName() {
		return "Initiative";
	}

	@Override
	protected Component[] buildItems() {
		return new Component[] {
			addTrigger(new CreatureTrigger_EnterInitiative()),
			addTrigger(new CreatureTrigger_LeaveInitiative()),
			null,
			addTrigger(new CreatureTrigger_GoNow()),
		};
	}

	/**
	 * Shared loop for enter and leave: subclasses supply only the per-creature state change and
	 * the verb phrase used in the summary message.
	 */
	private abstract class CreatureTrigger_AbstractInitiative extends CreatureTrigger_Abstract {

		private CreatureTrigger_AbstractInitiative(String verb, KeyStroke hotKey) {
			// The label is the verb joined to " Initiative", so "Enter" becomes "Enter
			// Initiative".
			super(verb+" Initiative", hotKey, JudgeMenu_Creature_Initiative.this.accessDM());
			
			assignMaxTargetsToCeiling();
		}

		/**
		 * Must return true only when it actually changed the creature, because that return value
		 * alone drives the count in the message.
		 */
		protected abstract boolean processCreature(CreatureInPlay creature, GameModel game);
		protected abstract String defineVerb();

		@Override
		protected final void trigger(AbstractCreatureInPlay[] targetedCreatures) {
			DM dm = JudgeMenu_Creature_Initiative.this.accessDM();
			GameModel game = dm.accessGameNative();
			
			int numAffected = 0;
			for(int dex=0; dex<targetedCreatures.length; dex++) {
				// Every target must be a CreatureInPlay; any other subtype makes this cast throw
				// ClassCastException before later targets are processed.
				CreatureInPlay creature = (CreatureInPlay)targetedCreatures[dex];
				
				if( processCreature(creature, game) ) {
					numAffected++;
				}
			}

			// Counts only the creatures whose state processCreature changed. For example, 1
			// changed creature gives "1 Creature added to Initiative order." and 3 give "3 Creatures ...".
			
			StringBuilder msg = new StringBuilder();
			msg.append(numAffected).append(" Creature");
			if( numAffected!=1 )
				msg.append('s');
			msg.append(' ').append(defineVerb()).append(" Initiative order.");
			dm.displaySystemMessage(msg.toString());

			// The repaint and the population notice run once after the whole batch, not once per
			// creature, and they run even when no creature changed.
			dm.accessMapView().repaint();
			
			game.notifyPopulationChanged();
		}
	}
	
	private class CreatureTrigger_EnterInitiative extends CreatureTrigger_AbstractInitiative {

		private CreatureTrigger_EnterInitiative() {
			super("Enter", JudgeHotKeys.Creature.INITIATIVE_ENTER);
		}

		@Override
		protected boolean processCreature(CreatureInPlay creature, GameModel game) {
			// Creatures that are already active are skipped, so selecting them again neither
			// re-adds them nor inflates the count.
			if( !game.isCreatureActive(creature) ) {
				game.activateCreature(creature);
				return true;
			}
			
			return false;
		}

		@Override
		protected String defineVerb() {
			return "added to";
		}
	}

	private class CreatureTrigger_LeaveInitiative extends CreatureTrigger_AbstractInitiative {

		private CreatureTrigger_LeaveInitiative() {
			super("Leave", JudgeHotKeys.Creature.INITIATIVE_LEAVE);
		}

		@Override
		protected boolean processCreature(CreatureInPlay creature, GameModel game) {
			// The guard tests passivity, not activity: any creature not already passive is
			// deactivated and counted.
			if( !game.isCreaturePassive(creature) ) {
				game.deactivateCreature(creature);
				return true;
			}
			
			return false;
		}

		@Override
		protected String defineVerb() {
			return "removed from";
		}
	}
	
	private class CreatureTrigger_GoNow extends CreatureTrigger_Abstract {

		private CreatureTrigger_GoNow() {
			super("Go Now", JudgeHotKeys.Creature.GO_NOW, JudgeMenu_Creature_Initiative.this.accessDM());
		}

		@Override
		protected void trigger(AbstractCreatureInPlay[] targetedCreatures) {
			System.out.println("Running CreatureTrigger_GoNow");
			DM dm = JudgeMenu_Creature_Initiative.this.accessDM();
			GameModel game = dm.accessGameNative();
			
			// Only the first target is used; any further selected creatures are ignored.
			CreatureInPlay creature = (CreatureInPlay)targetedCreatures[0];
			
			// The three guards run in order, and each one shows a message and returns without
			// touching the turn order, so makeCreatureCurrent is reached only for an active
			// creature during initiative that is not already current.
			if( !game.isInInit() ) {
				dm.displaySystemMessage("First enter Initiative.");
				return;
			}

			if( !game.isCreatureActive(creature) ) {
				dm.displaySystemMessage("First have Creature enter combat.");
				return;
			}

			CreatureInPlay current = (CreatureInPlay)game.accessCurrentCreature();
			if( current.matches(creature) ) {
				dm.displaySystemMessage("This Creature is already going now.");
				return;
			}

			dm.accessGameNative().makeCreatureCurrent(creature);
		}

	}
}
