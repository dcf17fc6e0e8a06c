/*
 * Decision prompt that either broadcasts the game to players or grants a player's request to focus
 * on a creature, optionally followed by a centred map broadcast. When updates are paused, commit
 * clicks the cup holder to unpause, does its work and clicks again to pause, and after an
 * exception it clicks again if it had unpaused. The granted-request path always ends in a second
 * full broadcast, which is also the retry when the first plain broadcast fails.
 */
package com.calsatro.d20.dm.decision;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.lorbenix.jadvanced.panel.PanelFactory;

import javax.swing.JComponent;

public class DecisionVC_BroadcastToPlayer extends DecisionVC {
	
	private DM _dm;
	
	private boolean _center;
	
	private AbstractCreatureInPlay _creatureToDemand;
	
	public DecisionVC_BroadcastToPlayer(DM dm, boolean center) {
		super("Broadcast Request");
		_dm = dm;
		_center = center;
		_creatureToDemand = null;
	}
	
	public DecisionVC_BroadcastToPlayer(DM dm, AbstractCreatureInPlay creatureToDemand, boolean center) {
		super("Broadcast Request");
		_dm = dm;
		_center = center;
		_creatureToDemand = creatureToDemand;
	}
	
	@Override
	protected JComponent buildContent_Body() {
		JComponent area = PanelFactory.newClearPanel();
		
		String msg = "";
		if(_dm.isPaused()) 
			msg=" (Updates are currently paused!)";
			
		if (_creatureToDemand != null) {
			area.add(D20LF.L.labelDecision("Player Request: Allow focus on " + _creatureToDemand.getName() + "?" + msg));
		} else {
			area.add(D20LF.L.labelDecision("Broadcast game to player? "+msg));
		}
		
			area.setBorder(D20LF.Brdr.padded(4));
		
		return(area);
	}
	
	@Override
	public void commit() {
		boolean success = false;
		boolean paused = false;
		boolean toggled = false;
		// If the paused state cannot be read, it is treated as not paused and the cup holder is
		// never clicked.
		try {
			paused = _dm.isPaused();
		} catch (Exception e) {
			paused = false;
		}
		try {
			if (paused) {
				// toggled records that the cup holder has been clicked once and not yet clicked
				// back, so the catch block knows whether to restore the pause.
				_dm.getCupHolder().doClick();
				toggled = true;
			}
			if (_creatureToDemand != null) {
				// Switches the players to the map the creature is on and then marks the demand on
				// the DM's own copy of that creature.
				_dm.accessMaps().demandMap(_dm.accessMaps().getMapByUIN(_creatureToDemand.getMapUIN()));
				CreatureInPlay ctr = _dm.accessCreatureNative(_creatureToDemand.getUIN());
				_dm.recognizeDemand(ctr, true);
			}
			else {
				_dm.broadcastGameAndMap();
				_dm.synchronizePlayerMapFocus();
				_dm.accessCommonDataSyncManager().send();
				success = true;
			}
			if (paused) {
				_dm.getCupHolder().doClick();
				toggled = false;
			}
		} catch(Exception e) {
			e.printStackTrace();
			if (toggled)
				_dm.getCupHolder().doClick();
		}
		
		// success is set only after a plain broadcast finishes; a granted focus request or a
		// failed broadcast falls through to the broadcast below.
		if(success)
			return;

		try {
			if (paused) {
				_dm.getCupHolder().doClick();
				toggled = true;
			}
			_dm.broadcastGameAndMap();
			_dm.synchronizePlayerMapFocus();
			_dm.accessCommonDataSyncManager().send();
			if (paused) {
				_dm.getCupHolder().doClick();
				toggled = false;
			}
		} catch(Exception e) {
			e.printStackTrace();
			if (toggled)
				_dm.getCupHolder().doClick();
		}
		
		if(_center) {
			// The 1.5 second pause comes before the centring broadcast, which then sends the map
			// again with centring on.
			try { Thread.sleep(1500L); } catch (InterruptedException ie) {}
			
			_dm.broadcastMap(false, _center);
		}
	}
	
	@Override
	public boolean wantsToReplace(DecisionVC otherDecision) {
		return getClass().equals(otherDecision.getClass());
	}
	
	@Override
	public void cleanup() {
		_dm = null;
	}

}
