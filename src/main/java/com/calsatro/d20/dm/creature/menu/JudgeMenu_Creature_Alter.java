/*
 * Builds the Alter submenu of the judge's creature popup, with a size submenu, the owner,
 * visibility and team triggers, and an initiative submenu. Both submenus are registered as
 * listeners before their menus are taken, so they act on the same targets as this menu. Owner
 * hands every target to one assignment card. Visibility and team change each target directly and
 * then announce a population change and refresh the map once.
 */
package com.calsatro.d20.dm.creature.menu;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.menu.CreatureTrigger_Abstract;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeHotKeys;
import com.calsatro.d20.dm.actioncard.AssignCreatureOwnerCard;
import com.calsatro.d20.dm.game.CreatureInPlay;

import java.awt.Component;

/**
 * "Alter" submenu: size, owner, visibility and team of the targeted creatures, and their place in
 * initiative.
 */
public final class JudgeMenu_Creature_Alter extends JudgeMenu_Creature_Abstract {

	public JudgeMenu_Creature_Alter(DM app) {
		super(app);
	}

	@Override
	protected String declareName() {
		return "Alter";
	}

	@Override
	protected Component[] buildItems() {
		JudgeMenu_Creature_Size menuSize = new JudgeMenu_Creature_Size(accessDM());
		addListener(menuSize);

		JudgeMenu_Creature_Initiative menuInit = new JudgeMenu_Creature_Initiative(accessDM());
		addListener(menuInit);

		// Each null becomes a separator, which splits the menu into three groups: size, the three
		// triggers, and initiative.
		return new Component[] {
				menuSize.accessMenu(),
				null,
				addTrigger(new CreatureTrigger_Owner()),
				addTrigger(new CreatureTrigger_Visibility()),
				addTrigger(new CreatureTrigger_Team()),
				null,
				menuInit.accessMenu()
		};
	}

	private class CreatureTrigger_Owner extends CreatureTrigger_Abstract {
		private CreatureTrigger_Owner() {
			super("Owner", JudgeHotKeys.Creature.OWNER, accessDM());
			assignMaxTargetsToCeiling();
		}

		@Override
		protected void trigger(AbstractCreatureInPlay[] targetedCreatures) {
			// With no targets no card is demanded. Visibility and team have no such guard; they
			// loop zero times and still notify and refresh.
			if (targetedCreatures.length == 0)
				return;

			DM dm = accessDM();
			dm.demandCard(new AssignCreatureOwnerCard(dm, toList(targetedCreatures)));
		}
	}

	/**
	 * Flips each target's visibility to the players on its own, so a mixed selection stays mixed.
	 */
	private class CreatureTrigger_Visibility extends CreatureTrigger_Abstract {
		private CreatureTrigger_Visibility() {
			super("Visibility", JudgeHotKeys.Creature.VISIBILITY, accessDM());
			assignMaxTargetsToCeiling();
		}

		@Override
		protected void trigger(AbstractCreatureInPlay[] targetedCreatures) {
			DM dm = accessDM();
			for (AbstractCreatureInPlay creature : targetedCreatures)
				creature.setVisible(!creature.isVisible());

			dm.accessGameNative().notifyPopulationChanged();
			dm.accessMapView().refresh();
		}
	}

	/**
	 * Moves each target to the next team in D20LF.Team.TEAMS, wrapping after the last one.
	 */
	private class CreatureTrigger_Team extends CreatureTrigger_Abstract {
		private CreatureTrigger_Team() {
			super("Team", JudgeHotKeys.Creature.TEAMS, accessDM());
			assignMaxTargetsToCeiling();
		}

		@Override
		protected void trigger(AbstractCreatureInPlay[] targetedCreatures) {
			DM dm = accessDM();
			int numTeams = D20LF.Team.TEAMS.length;
			for (AbstractCreatureInPlay creature : targetedCreatures) {
				CreatureTemplate template = creature.getTemplate();
				// The team index steps up by one, modulo the team count. For example, with 4
				// teams, team 3 becomes (3+1)%4 = 0. A negative stored team gives a negative
				// remainder, e.g. -2 gives -1, and that is clamped to team 0.
				int next = (template.getTeam() + 1) % numTeams;
				template.setTeam((byte) (next < 0 ? 0 : next));
				// Each creature is sent inside the loop, and the log line then reads the new team
				// back from the template.
				dm.accessChannels().sendCreature((CreatureInPlay) creature);
				dm.addToGameLog(creature.getName() + " joins team " + D20LF.Team.TEAMS[template.getTeam()].getName());
			}

			// These run once for the whole batch, after every target has changed.
			dm.accessGameNative().notifyPopulationChanged();
			dm.accessMapView().refresh();
		}
	}
}
