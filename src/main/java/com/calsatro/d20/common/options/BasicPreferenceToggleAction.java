/*
 * Binds a Swing toggle button to one boolean application preference and saves it on each change.
 * actionPerformed reads the clicked button's state and asks allow() for approval. If approved, it
 * runs performAdditional and then stores and saves the preference; if refused, it flips the button
 * back. wrapInCheck creates the single checkbox that drives this action and starts it from the
 * stored value.
 */
package com.calsatro.d20.common.options;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JToggleButton;

public class BasicPreferenceToggleAction extends AbstractAction {

	private final AbstractApp _app;
	private final String _key;
	private JCheckBox _check;

	protected BasicPreferenceToggleAction(AbstractApp app, String name, String key) {
		super(name);
		this._app = app;
		this._key = key;
		this._check = null;
	}

	public String getKey() {
		return _key;
	}

	protected void performAdditional(boolean isOn) {
		//	Nothing
	}

	
	/*Override to verify passed acceptance test
	 * @return success status
	 */
	protected boolean allow(boolean isOn, JComponent anchor) {
		return true;
	}

	/**
	 * Final, so subclasses can change behaviour only through allow and performAdditional.
	 */
	public final void actionPerformed(ActionEvent ae) {
		// The event source must be a JToggleButton; any other source throws ClassCastException.
		JToggleButton button = (JToggleButton) ae.getSource();
		boolean isOn = button.isSelected();

		if (allow(isOn, button)) {
			performAdditional(isOn);

			try {
				// Any failure while storing or saving is only logged with the key, and the button
				// keeps its new state.
				_app.accessPreferences().assignBoolean(_key, isOn);
				_app.savePreferences();
			} catch (Exception e) {
				LoggingManager.warn(BasicPreferenceToggleAction.class, "Something went wrong here setting pref: " + _key);
			}
		} else {
			//	Haulted
			//	Revert the button to the inverse of isOn
			button.setSelected(!isOn);
		}
	}

	/**
	 * @return Raw checkbox configured according to the preference
	 */
	public JCheckBox wrapInCheck() {
		// Each action owns at most one checkbox, so a second call throws.
		if (null != _check)
			throw new UnsupportedOperationException("already wrapped");

		D20PreferencesModel prefs = _app.accessPreferences();
		_check = buildCheckBox(this);

		// If the stored value is missing or is not a Boolean, the checkbox keeps whatever state
		// buildCheckBox gave it.
		if (prefs.accessObject(_key) instanceof Boolean)
			if (prefs.accessBoolean(_key))
				_check.setSelected(true);
			else
				_check.setSelected(false);

		return _check;
	}
	 
	public static JCheckBox buildCheckBox(AbstractAction action) {
		return D20LF.Bttn.check(action);
	}

	public JCheckBox peekCheck() {
		return _check;
	}
}
