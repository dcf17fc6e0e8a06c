/*
 * Decision prompt that asks the DM whether to send the game to a newly joined player, noting in
 * the prompt when updates are paused. On commit it sends common data, and if a map is current it
 * broadcasts that map with the UINs of its creatures and then syncs player map focus. Errors in
 * commit are printed and swallowed.
 */
package com.calsatro.d20.dm.decision;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.dm.DM;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.JComponent;

public class DecisionVC_BroadcastToNewPlayer extends DecisionVC {
	
	private DM _dm;
	
	public DecisionVC_BroadcastToNewPlayer(DM dm) {
		super("Broadcast Request");
		// With no DM given, the running application from Rules is cast to DM.
		if(dm == null) {
			_dm = (DM) Rules.getInstance().getAbstractApp();
		} else {
			_dm = dm;
		}
	}
	
	@Override
	protected JComponent buildContent_Body() {
		JComponent area = PanelFactory.newClearPanel();
		
		String msg = "";
		// Looked up again because cleanup sets _dm to null.
		if(_dm == null) {
			_dm = (DM) Rules.getInstance().getAbstractApp();
		}
		
		if(_dm.isPaused()) 
			msg=" (Updates are currently paused!)";

		area.add(D20LF.L.labelDecision("Broadcast game to new Player? "+msg));
			area.setBorder(D20LF.Brdr.padded(4));
		
		return(area);
	}
	
	@Override
	public void commit() {
		try {
			_dm.accessCommonDataSyncManager().send();
			
			// Map broadcast and focus sync happen only when there is a current map; the common
			// data is sent either way.
			if (_dm.accessMaps().accessCurrentMap() != null) {
				ArrayList<Long> onMap = new ArrayList<Long>();
				_dm.accessMaps().accessCurrentMap().getCreatures().forEach(c -> {
					// A creature whose UIN lookup throws is left out rather than stopping the
					// broadcast.
					try {
						onMap.add(c.getUIN());
					} catch (Exception e) {
					}
				});

				// The HashSet drops duplicate UINs before the broadcast.
				_dm.accessMaps().broadcast(new HashSet<Long>(onMap));
				_dm.synchronizePlayerMapFocus();
			}
		} catch(Exception e) {
			e.printStackTrace();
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
