/*
 * Sends the current game and map to players on a background thread that starts as soon as the task
 * is constructed, after a label and the DM's app blocker view are passed to the BlockerControl
 * base. The shorter constructors only fill in defaults: no source component, no target boxes and
 * no centering. work() sends, re-enables the source component on the Swing event thread, then
 * optionally resyncs player map focus.
 */
package com.calsatro.d20.dm.game.event;

import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.transport.channel.ChannelBox;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.common.threading.SafeRunnable;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class SendGameAndMapTask extends BlockerControl {

	private DM _dm;

	private final JComponent _source;
	private final boolean _center;
	private ChannelBox[] _boxen;
	
	public SendGameAndMapTask(DM dm){
		this(dm, null, null, false);
	}

	public SendGameAndMapTask( DM dm, boolean center){
		this(dm, null, null, center);
	}

	public SendGameAndMapTask( DM dm, ChannelBox[] boxen, boolean center){
		this(dm, null, boxen, center);
	}

	public SendGameAndMapTask( DM dm, JComponent source, ChannelBox[] boxen, boolean center){
		super(SendGameAndMapTask.class.getSimpleName(), "Sending Game and Map to PCs...", dm.accessAppBlockerView(), false);
		
		_dm = dm;
		_source = source;
		_center = center;
		_boxen = boxen;
		
		
		// Started last so every field is assigned before work() reads them.
		Thread work = new Thread(this::work, "work");
		work.start();
	}
	
	@Override
	protected void work() {
		_dm.isPaused();
		
		// Null or empty boxes fall back to sending to all channels.
		if (_boxen != null && _boxen.length > 0) {
			_dm.accessChannels().sendGameAndMapToBoxen(_boxen, 
					_dm.accessGameNative(),
					_dm.accessMaps().accessCurrentMap(),
					null);
		} else {
			_dm.accessChannels().sendGameAndMap(
					_dm.accessGameNative(),
					_dm.accessMaps().accessCurrentMap(),
					null);
		}		
		
		if(_source!=null){
			SwingUtilities.invokeLater(new SafeRunnable("SendGameAndMapTask.work") {
				public void safeRun() {
					_source.setEnabled(true);
				}
			});
		}
		if (_center) {
			_dm.synchronizePlayerMapFocus();
		}

		// Clearing _dm means work() can run only once per task.
		_dm = null;
	}

}
