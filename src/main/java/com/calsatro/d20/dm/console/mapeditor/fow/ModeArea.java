/*
 * Shows the fog-of-war instrument's modes as tabs and keeps the selected tab and the instrument's
 * active mode in step in both directions. The constructor fixes the mode order, and tab indexes
 * map straight back into that array. Picking a tab sets the instrument's mode and notifies
 * listeners. setMode moves the tab without calling back into the instrument, and the _cascade flag
 * is what breaks that loop. Map changes and refreshes are passed on to every mode.
 */
package com.calsatro.d20.dm.console.mapeditor.fow;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.dm.map.DMMapView;
import com.calsatro.d20.dm.map.instrument.fow.EasyMode;
import com.calsatro.d20.dm.map.instrument.fow.MapInstrument_FogOfWar;
import com.calsatro.d20.dm.map.instrument.fow.ModeBase;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class ModeArea extends D20AbstractMVC {

	private final Console_FogOfWar _console;

	/**
	 * True while a tab selection is being applied, so TabChanger ignores change events it did not
	 * start.
	 */
	private boolean _cascade = false;
	private JTabbedPane _tabs;
	private final ModeBase[] _modes;
	private final EasyMode.MapControlArea _mapControlArea;

	// VIEW

	ModeArea(Console_FogOfWar console) {
		_console = console;
		MapInstrument_FogOfWar i = _console._instrument;
		// This order must match the tab order built in buildContent_Initial, because TabChanger
		// and peekMode index this array with the selected tab index.
		_modes = new ModeBase[] {
			i.getVisibilityMode(),
			i.getDrawMode(),
			i.getPaintMode(),
			i.getManipulateMode(),
			i.getLightMode(),
			i.getEasyMode()
		};

		_mapControlArea = new EasyMode.MapControlArea( (DMMapView)console._instrument.accessMapView(), console._instrument );
	}

	@Override
	protected JComponent buildContent_Initial() {
		_tabs = D20LF.Spcl.tabs();
		_tabs.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				// Any press on the tab strip, even on the tab already selected, assigns the
				// instrument through the console.
				_console.assignInstrument();
			}
		});

		int i = 0;
		ModeBase activeMode = _console._instrument.peekMode();
		for (ModeBase mode : _modes) {
			String name = mode.getName();
			LoggingManager.info(ModeArea.class, "Adding tab for mode: " + name);
			_tabs.addTab(name, mode.peekConsole());
			// This preselection happens before TabChanger is added, so it does not push the mode
			// back into the instrument.
			if (mode == activeMode)
				_tabs.setSelectedIndex(i);
			i++;
		}
		_tabs.addChangeListener(new TabChanger());

		JComponent area = LAF.Area.clear();
		area.add(_tabs, BorderLayout.CENTER);
		return area;
	}

	public EasyMode.MapControlArea peekMapControlArea() {
		return _mapControlArea;
	}

	// MODEL

	private class TabChanger implements ChangeListener {

		public void stateChanged(ChangeEvent ce) {
			if (!_cascade) {
				_cascade = true;
				try {
					// The flag stays set while the instrument switches modes, so a setMode call
					// made during that switch does not move the tabs again.
					_console._instrument.setMode(_modes[_tabs.getSelectedIndex()]);
				} finally {
					_cascade = false;
				}
				// Listeners are told only after the flag is cleared, and only for user-driven tab
				// changes.
				notifyChangeListeners();
			}
		}
	}

	boolean peekShowPolygonTable() {
		return peekMode().peekShowPolygonTable();
	}

	void setMode(ModeBase mode) {
		String modeName = mode.getName();

		int numTabs = _tabs.getTabCount();
		for (int ii = 0; ii < numTabs; ii++) {
			String title = _tabs.getTitleAt(ii);
			// Tabs are found by title, so this works only while titles equal mode names; an
			// already selected tab is skipped and no change event fires.
			if (title.equals(modeName) && ii != _tabs.getSelectedIndex()) {
				_cascade = true;
				try {
					_tabs.setSelectedIndex(ii);
				} finally {
					_cascade = false;
				}
			}
		}
	}

	private ModeBase peekMode() {
		return _modes[_tabs.getSelectedIndex()];
	}

	void recognizeMapChanged(final GenericMapView mapView) {
		for (ModeBase mode : _modes) {
			mode.recognizeMapChanged(mapView);
		}

		// The control area is rebuilt only after every mode has seen the new map view.
		_mapControlArea.establishContent();
	}

	void refresh() {
		for (ModeBase mode : _modes) {
			mode.refresh();
		}
	}
}
