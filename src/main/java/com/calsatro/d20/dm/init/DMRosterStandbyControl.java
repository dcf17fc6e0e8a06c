/*
 * Roster transfer handler that moves creatures, given by UIN, to standby by deactivating them.
 * Each found creature not already passive is deactivated, sent to the player channels and marks
 * the map buffer dirty; UINs with no creature are logged and skipped.
 */
package com.calsatro.d20.dm.init;

import com.calsatro.d20.common.init.RosterGump;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.GameModel;
import com.lorbenix.common.logging.LoggingManager;

import java.util.ArrayList;

public class DMRosterStandbyControl extends RosterGump.StandbyControl {

	private final DM _dm;

	public DMRosterStandbyControl(DM dm) {
		_dm = dm;
	}

	public void importMinis(ArrayList<Long> UINs) {
		GameModel game = _dm.accessGameNative();
		for(Long UIN:UINs) {
			CreatureInPlay mini = _dm.accessCreatureNative(UIN.longValue());
			if(null!=mini) {
				// An already passive or repeated UIN changes nothing and sends nothing.
				if(!game.isCreaturePassive(mini)){
					game.deactivateCreature(mini);
					_dm.accessChannels().sendCreature(mini);
					_dm.accessMapView().makeBufferDirty();
				}
			}else{
				LoggingManager.severe(DMRosterInitControl.class, "Unexpected null mini for UIN: "+UIN);
			}
		}
	}

	public boolean supportXfer() {
		return true;
	}
}
