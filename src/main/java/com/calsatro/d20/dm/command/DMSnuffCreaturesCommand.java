/*
 * Deletes the creatures named in a command argument and logs how many were removed. The argument
 * is a comma-separated list whose tokens are single creature UINs or hyphen ranges such as 10-12.
 * execute calls resolveTargets, which sends each token to addTargetRange or to addTarget. Both
 * paths end in addTarget, which keeps only UINs that match a live creature, so the logged count is
 * the number of creatures found rather than the number requested.
 */
package com.calsatro.d20.dm.command;

import com.calsatro.d20.common.command.CommandTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.creature.menu.JudgeMenu_Creature_Main;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.lorbenix.common.logging.LoggingManager;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class DMSnuffCreaturesCommand implements CommandTemplate {

	private final DM _dm;

	public DMSnuffCreaturesCommand(DM dm) {
		_dm = dm;
	}

	private List<AbstractCreatureInPlay> resolveTargets(String parameters) {
		List<AbstractCreatureInPlay> targets = new ArrayList<AbstractCreatureInPlay>();

		StringTokenizer sToke = new StringTokenizer(parameters, ",");
		while(sToke.hasMoreTokens()) {
			String token = sToke.nextToken();
			// Any token containing a hyphen is parsed as a range, so a negative UIN such as -5
			// yields a single number, and the failed second nextToken is logged as a bad range.
			if(token.indexOf(RANGE_DELIM)>-1) {
				addTargetRange(targets, token);
			} else {
				try {
					long UIN = Long.parseLong(token);
					addTarget(targets, UIN);
				} catch (NumberFormatException nfe) {
					LoggingManager.warn(DMSnuffCreaturesCommand.class, "Ignoring bad token: "+token);
				}
			}
		}

		return targets;
	}

	private void addTarget(List<AbstractCreatureInPlay> targets, long UIN) {
		CreatureInPlay mob = (CreatureInPlay) _dm.accessGameNative().accessCreatureByUIN(UIN);
		if(mob!=null) {
			targets.add(mob);
		} else {
			LoggingManager.warn(DMSnuffCreaturesCommand.class, "Could not find creature UIN = "+UIN);
		}
	}

	private static final String RANGE_DELIM = "-";

	private void addTargetRange(List<AbstractCreatureInPlay> targets, String expression) {
		StringTokenizer sToke = new StringTokenizer(expression, RANGE_DELIM);

		try {
			long from = Long.parseLong(sToke.nextToken());
			long to = Long.parseLong(sToke.nextToken());

			// Endpoints can come in either order. For example, 12-10 gives low 10 and high 12, and
			// visits 10, 11 and 12. Tokens after the second one, as in 1-2-3, are ignored.
			long low = Math.min(from, to);
			long high = Math.max(from, to);

			for(long UIN=low; UIN<=high; UIN++) {
				addTarget(targets, UIN);
			}
		} catch(RuntimeException re) {
			LoggingManager.warn(DMSnuffCreaturesCommand.class, "Ignoring bad range expression: "+expression);
		}
	}

	@Override
	public void execute(String parameters) {
		List<AbstractCreatureInPlay> targets = resolveTargets(parameters);

		JudgeMenu_Creature_Main.deleteCreatures(targets, _dm);

		_dm.addToGameLog(targets.size()+" Creature(s) snuffed.");
	}

	@Override
	public String getName() {
		return "snuff";
	}
}
