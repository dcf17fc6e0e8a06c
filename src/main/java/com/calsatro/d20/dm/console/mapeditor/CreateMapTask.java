/*
 * Hands the label and blocker view to BlockerControl, then wraps the map in a stored reference,
 * adds it to the DM and has the map library console update its table.
 */
package com.calsatro.d20.dm.console.mapeditor;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.StoredMapReference;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.evrenix.jfx.thread.MinPause;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

/**
 * Stores a new map in the library and refreshes the library table. Building the task starts it.
 */
public class CreateMapTask extends BlockerControl {
	private final DM _dm;
	private final DMMapModel _map;
	private final BlockerView _blocker;

	public CreateMapTask(DM dm, DMMapModel map, BlockerView blocker) {
		super(CreateMapTask.class, "Creating Map...", blocker);
		_dm = dm;
		_map = map;
		_blocker = blocker;
		// Called last, once all three fields are set.
		startThread();
	}

	@Override
	protected void work() {
		try {
			MinPause paws = MinPause.quick();
			_dm.addStoredMap(new StoredMapReference(_map));
			Console_MapLibrary.peek(_dm).updateTable();
			paws.conclude();
			LoggingManager.info(CreateMapTask.class, "Created map: " + _map.getName());
		} catch (UserVisibleException uve) {
			D20LF.Dlg.showError(_blocker, uve);
		}
	}
}
