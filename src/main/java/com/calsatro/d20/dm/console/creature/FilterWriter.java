/*
 * Saves a filter's text to the DM preferences under a class name once edits settle. Each restart
 * call pushes back a single-shot Swing timer, so the write runs 1.5 seconds after the last call.
 * The timed write compares against the stored value and saves only on a change. buildFilter reads
 * the same key back to rebuild a filter from what was saved.
 */
package com.calsatro.d20.dm.console.creature;

import com.calsatro.d20.common.lf.D20FilterMVC;
import com.calsatro.d20.common.options.D20PreferencesModel;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public class FilterWriter {
	private final DM _dm;
	private final Timer _worker;
	private final D20FilterMVC _filter;
	private final String _name;

	public FilterWriter(DM dm, Class<?> clazz, D20FilterMVC filter, String name) {
		_dm = dm;
		_filter = filter;
		_name = name;

		// The preference key is the class name given here, so buildFilter must be passed the same
		// class to find this filter's saved text.
		_worker = new Timer(1500, new WriteAction(clazz.getName()));
		_worker.setInitialDelay(1500);
		// Without repeats, a burst of restart calls yields a single write 1.5 seconds after the
		// last one.
		_worker.setRepeats(false);
	}

	public void restart() {
		_worker.restart();
	}

	private class WriteAction implements ActionListener {
		private final String _prefKey;

		private WriteAction(String name) {
			_prefKey = name;
		}

		public void actionPerformed(ActionEvent e) {
			String filterToSave = _filter.getFilter();

			D20PreferencesModel pref = _dm.accessPreferences();
			String existing = (String) pref.accessObject(_prefKey);

			// An unchanged filter skips both the assign and savePreferences, so a restart with no
			// edits costs no save.
			if(null == existing || !existing.equals(filterToSave)) {
				pref.assignObject(_prefKey, filterToSave);
				_dm.savePreferences();
				LoggingManager.info(FilterWriter.class, _name + " filter saved: " + filterToSave);
			}
		}
	}

	public static D20FilterMVC buildFilter(DM dm, Class<?> forClass) {
		String key = forClass.getName();
		// String.valueOf turns a missing entry into the text "null", which the next test catches,
		// so an absent preference yields an empty filter.
		String savedFilter = String.valueOf(dm.accessPreferences().accessObject(key));
		if((null == savedFilter) || (savedFilter == "null"))
			return new D20FilterMVC();
		else
			return new D20FilterMVC(savedFilter);
	}
}
