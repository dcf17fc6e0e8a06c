/*
 * Builds the Size submenu of the judge's creature menu from eleven triggers, each of which acts on
 * every creature in the targeted array and then calls the shared refresh. Reduce and Enlarge call
 * a relative step (reduce or enlarge) on each creature. The nine named-size triggers look up a
 * Byte size through Rules.getInstance().getFieldValue by its string key and pass it to assignSize.
 * Every trigger refreshes once, after its loop, so the game is notified and the map is redrawn a
 * single time per action.
 */
package com.calsatro.d20.dm.creature.menu;

import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.menu.CreatureTrigger_Abstract;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.mac.MacHandler;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeHotKeys;
import com.calsatro.d20.dm.game.CreatureInPlay;

import java.awt.Component;

public class JudgeMenu_Creature_Size extends JudgeMenu_Creature_Abstract {
	public JudgeMenu_Creature_Size(DM dm) {
		super(dm);
	}

	@Override
	protected String declareName() {
		return "Size";
	}

	@Override
	protected Component[] buildItems() {
		// Array order is menu order: the two relative steps, a null entry, then the nine absolute
		// sizes from smallest to largest, each wrapped by addTrigger.
		return new Component[]{
				addTrigger(new CreatureTrigger_Reduce()),
				addTrigger(new CreatureTrigger_Enlarge()),
				null,
				addTrigger(new CreatureTrigger_Fine()),
				addTrigger(new CreatureTrigger_Diminutive()),
				addTrigger(new CreatureTrigger_Tiny()),
				addTrigger(new CreatureTrigger_Small()),
				addTrigger(new CreatureTrigger_Medium()),
				addTrigger(new CreatureTrigger_Large()),
				addTrigger(new CreatureTrigger_Huge()),
				addTrigger(new CreatureTrigger_Gargantuan()),
				addTrigger(new CreatureTrigger_Colossal())
		};
	}

	private class CreatureTrigger_Reduce extends CreatureTrigger_Abstract {
		private CreatureTrigger_Reduce() {
			super("Reduce", JudgeHotKeys.Creature.REDUCE, accessDM());

			// Off the Mac the accelerator becomes '{' (and '}' for Enlarge); on the Mac the hot
			// key constant passed to super stays.
			if (!MacHandler.isMac())
				overrideAccelerator('{');

			// Every trigger in this menu sets its maximum target count to the ceiling.
			assignMaxTargetsToCeiling();
		}

		/**
		 * The cast assumes each target is a CreatureInPlay, and no try surrounds it here, so a
		 * failing cast or reduce stops the loop and skips refresh.
		 */
		protected void trigger(AbstractCreatureInPlay[] targetedCreatures) {
			int i;
			for (i = 0; i < targetedCreatures.length; ++i)
				((CreatureInPlay) targetedCreatures[i]).reduce();

			// One refresh after the loop: three targets give one population notice and one map
			// redraw, and an empty array still refreshes.
			refresh();
		}
	}

	private class CreatureTrigger_Enlarge extends CreatureTrigger_Abstract {
		private CreatureTrigger_Enlarge() {
			super("Enlarge", JudgeHotKeys.Creature.ENLARGE, accessDM());

			if (!MacHandler.isMac())
				overrideAccelerator('}');

			assignMaxTargetsToCeiling();
		}

		protected void trigger(AbstractCreatureInPlay[] targetedCreatures) {
			int i;
			for (i = 0; i < targetedCreatures.length; ++i)
				((CreatureInPlay) targetedCreatures[i]).enlarge();

			refresh();
		}
	}

	private class CreatureTrigger_Fine extends CreatureTrigger_Abstract {
		private CreatureTrigger_Fine() {
			// Passes -1 where Reduce and Enlarge pass a JudgeHotKeys constant, and sets no
			// accelerator override.
			super("Fine", -1, accessDM());

			assignMaxTargetsToCeiling();
		}

		protected void trigger(AbstractCreatureInPlay[] targetedCreatures) {
			int i;
			// The size is fetched again for each creature by its string key; the lookup, the Byte
			// cast and the CreatureInPlay cast all sit inside the try, so a bad key or wrong type
			// for one creature only prints a stack trace and the loop moves on.
			for (i = 0; i < targetedCreatures.length; ++i)
				try {
					((CreatureInPlay) targetedCreatures[i]).assignSize((Byte) Rules.getInstance().getFieldValue("Rules.Size.FINE"));
				} catch (Exception e) {
					e.printStackTrace();
				}

			// Runs even when every assignment failed, so the map is then redrawn with unchanged
			// sizes.
			refresh();
		}
	}

	private class CreatureTrigger_Diminutive extends CreatureTrigger_Abstract {
		private CreatureTrigger_Diminutive() {
			super("Diminutive", -1, accessDM());

			assignMaxTargetsToCeiling();
		}

		protected void trigger(AbstractCreatureInPlay[] targetedCreatures) {
			int i;
			for (i = 0; i < targetedCreatures.length; ++i)
				try {
					((CreatureInPlay) targetedCreatures[i]).assignSize((Byte) Rules.getInstance().getFieldValue("Rules.Size.DIMINUTIVE"));
				} catch (Exception e) {
					e.printStackTrace();
				}

			refresh();
		}
	}

	private class CreatureTrigger_Tiny extends CreatureTrigger_Abstract {
		private CreatureTrigger_Tiny() {
			super("Tiny", -1, accessDM());

			assignMaxTargetsToCeiling();
		}

		protected void trigger(AbstractCreatureInPlay[] targetedCreatures) {
			int i;
			for (i = 0; i < targetedCreatures.length; ++i)
				try {
					((CreatureInPlay) targetedCreatures[i]).assignSize((Byte) Rules.getInstance().getFieldValue("Rules.Size.TINY"));
				} catch (Exception e) {
					e.printStackTrace();
				}

			refresh();
		}
	}

	private class CreatureTrigger_Small extends CreatureTrigger_Abstract {
		private CreatureTrigger_Small() {
			super("Small", -1, accessDM());

			assignMaxTargetsToCeiling();
		}

		protected void trigger(AbstractCreatureInPlay[] targetedCreatures) {
			int i;
			for (i = 0; i < targetedCreatures.length; ++i)
				try {
					((CreatureInPlay) targetedCreatures[i]).assignSize((Byte) Rules.getInstance().getFieldValue("Rules.Size.SMALL"));
				} catch (Exception e) {
					e.printStackTrace();
				}

			refresh();
		}
	}

	private class CreatureTrigger_Medium extends CreatureTrigger_Abstract {
		private CreatureTrigger_Medium() {
			super("Medium", -1, accessDM());

			assignMaxTargetsToCeiling();
		}

		protected void trigger(AbstractCreatureInPlay[] targetedCreatures) {
			int i;
			for (i = 0; i < targetedCreatures.length; ++i)
				try {
					((CreatureInPlay) targetedCreatures[i]).assignSize((Byte) Rules.getInstance().getFieldValue("Rules.Size.MEDIUM"));
				} catch (Exception e) {
					e.printStackTrace();
				}

			refresh();
		}
	}

	private class CreatureTrigger_Large extends CreatureTrigger_Abstract {
		private CreatureTrigger_Large() {
			super("Large", -1, accessDM());

			assignMaxTargetsToCeiling();
		}

		protected void trigger(AbstractCreatureInPlay[] targetedCreatures) {
			int i;
			for (i = 0; i < targetedCreatures.length; ++i)
				try {
					((CreatureInPlay) targetedCreatures[i]).assignSize((Byte) Rules.getInstance().getFieldValue("Rules.Size.LARGE"));
				} catch (Exception e) {
					e.printStackTrace();
				}

			refresh();
		}
	}

	private class CreatureTrigger_Huge extends CreatureTrigger_Abstract {
		private CreatureTrigger_Huge() {
			super("Huge", -1, accessDM());

			assignMaxTargetsToCeiling();
		}

		protected void trigger(AbstractCreatureInPlay[] targetedCreatures) {
			int i;
			for (i = 0; i < targetedCreatures.length; ++i)
				try {
					((CreatureInPlay) targetedCreatures[i]).assignSize((Byte) Rules.getInstance().getFieldValue("Rules.Size.HUGE"));
				} catch (Exception e) {
					e.printStackTrace();
				}

			refresh();
		}
	}

	private class CreatureTrigger_Gargantuan extends CreatureTrigger_Abstract {
		private CreatureTrigger_Gargantuan() {
			super("Gargantuan", -1, accessDM());

			assignMaxTargetsToCeiling();
		}

		protected void trigger(AbstractCreatureInPlay[] targetedCreatures) {
			int i;
			for (i = 0; i < targetedCreatures.length; ++i)
				try {
					((CreatureInPlay) targetedCreatures[i]).assignSize((Byte) Rules.getInstance().getFieldValue("Rules.Size.GARGANTUAN"));
				} catch (Exception e) {
					e.printStackTrace();
				}

			refresh();
		}
	}

	private class CreatureTrigger_Colossal extends CreatureTrigger_Abstract {
		private CreatureTrigger_Colossal() {
			super("Colossal", -1, accessDM());

			assignMaxTargetsToCeiling();
		}

		/**
		 * Same pattern as Fine with the key Rules.Size.COLOSSAL; a mistyped key surfaces only at
		 * run time as a printed exception.
		 */
		protected void trigger(AbstractCreatureInPlay[] targetedCreatures) {
			int i;
			for (i = 0; i < targetedCreatures.length; ++i)
				try {
					((CreatureInPlay) targetedCreatures[i]).assignSize((Byte) Rules.getInstance().getFieldValue("Rules.Size.COLOSSAL"));
				} catch (Exception e) {
					e.printStackTrace();
				}

			refresh();
		}
	}

	/**
	 * Shared by all eleven triggers: game population listeners are notified first, then the map
	 * view is refreshed.
	 */
	private void refresh() {
		DM dm = accessDM();

		dm.accessGameNative().notifyPopulationChanged();
		dm.accessMapView().refresh();
	}

}
