package com.calsatro.d20.dm.map;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.lf.RelaxedButtonGroup;
import com.calsatro.d20.common.map.GenericMapConsoleView;
import com.calsatro.d20.common.map.instrument.MapInstrument_Default;
import com.calsatro.d20.dm.DM;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

/**
 * A top-bar toggle that makes one map instrument the current one, and cancels it again. The
 * instrument reports back through pokeSelected, so the toggle follows it when it is assigned or
 * cancelled elsewhere.
 */
public abstract class ToggleMapInstrumentArea<I extends MapInstrument_Default> extends JComponent {

	protected final DM _dm;
	private final JToggleButton _toggle;

	protected ToggleMapInstrumentArea(DM dm, String pngName, String tooltip, KeyStroke hotKey) {
		_dm = dm;
		_toggle = LAF.ToggleButton.png(pngName, new ToggleAction(tooltip + ' ' + LAF.getAccText(hotKey)));
		// The hotkey clicks this same button, so key and click run the same action.
		dm.registerKeyTrigger(hotKey, _toggle);

		setLayout(new BorderLayout());
		add(_toggle, BorderLayout.CENTER);
	}

	/**
	 * The instrument, or null while its console has not been built yet.
	 */
	protected abstract I resolveInstrument();

	/**
	 * Puts the toggle in a group, so at most one instrument toggle is down.
	 */
	public final void add(RelaxedButtonGroup group) {
		group.add(_toggle);
	}

	/**
	 * Sets the toggle's state without running its action.
	 */
	public final void pokeSelected(boolean selected) {
		_toggle.setSelected(selected);
	}

	private class ToggleAction extends AbstractAction {
		private ToggleAction(String tooltip) {
			putValue(SHORT_DESCRIPTION, tooltip);
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			I instrument = resolveInstrument();
			if (null == instrument) {
				_toggle.setSelected(false);
				return;
			}

			GenericMapConsoleView consoleView = _dm.accessMapConsoleView();
			if (_toggle.isSelected())
				consoleView.assignInstrument(instrument);
			else if (consoleView.isInstrumentCurrent(instrument))
				consoleView.dismissCurrentInstrument(instrument);
		}
	}
}
