package com.calsatro.d20.common.decision.game.target;

import com.calsatro.d20.common.init.GenericInitModel;
import com.calsatro.d20.common.target.Target_Abstract;

import java.util.List;

/**
 * Picks targets from the game by some rule, for example every creature of a team.
 */
public abstract class SelectTarget_Abstract {
	public abstract List<Target_Abstract> selectTargets(GenericInitModel game);
}
