/*
 * Keeps an application-wide choice of whether three custom defense names are used, with a Swing
 * panel to edit them. access returns the one instance stored in the preferences model under
 * PREF_KEY, creating it on first call. The panel's checkbox and three text fields write each
 * change back into this object's fields, then call notifyChangeListeners.
 */
package com.calsatro.d20.dm.options;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;
import com.calsatro.d20.common.options.D20PreferencesModel;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class CustomDefenseMVC extends D20AbstractMVC {

	public static final String PREF_KEY = CustomDefenseMVC.class.getName();

	/**
	 * Later calls with the same app return the stored object, so edits made in its panel are seen
	 * by every caller.
	 */
	public static CustomDefenseMVC access(AbstractApp app) {
		D20PreferencesModel prefs = app.accessPreferences();
		CustomDefenseMVC mvc = (CustomDefenseMVC)prefs.accessObject(PREF_KEY);
		if(null == mvc) {
			mvc = new CustomDefenseMVC();
			prefs.assignObject(PREF_KEY, mvc);
		}
		return mvc;
	}

	private boolean _enabled = false;
	private String _custom1 = "Custom1";
	private String _custom2 = "Custom2";
	private String _custom3 = "Custom3";

	/**
	 * Transient, so Java serialization skips the widgets; they stay null until
	 * buildContent_Initial runs.
	 */
	private transient JTextField _text1;
	private transient JTextField _text2;
	private transient JTextField _text3;
	
	public CustomDefenseMVC() {
	}

	/**
	 * Returns null, not an empty array, when disabled, so callers must test for null.
	 */
	public String[] accessNames() {
		if(_enabled)
			return new String[]{_custom1, _custom2, _custom3};
		
		return null;
	}
	
	/**
	 * Needs buildContent_Initial to have created the three fields first, or it throws
	 * NullPointerException.
	 */
	private void configureTexts() {
		_text1.setEditable(_enabled);
		_text2.setEditable(_enabled);
		_text3.setEditable(_enabled);

		_text1.setEnabled(_enabled);
		_text2.setEnabled(_enabled);
		_text3.setEnabled(_enabled);
	}
	
	@Override
	protected JComponent buildContent_Initial() {
		// The checkbox starts checked only when the stored flag is already true, matching
		// _enabled.
		JCheckBox comboEnable = D20LF.Bttn.check(new ToggleEnabledAction());
		if (_enabled)
			comboEnable.setSelected(true);

		_text1 = D20LF.T.field(_custom1, 14);
		_text2 = D20LF.T.field(_custom2, 14);
		_text3 = D20LF.T.field(_custom3, 14);

		// Each writer registers itself on its field's document, so that listener keeps the
		// unreferenced instance alive.
		new CustomWriter(_text1) {
			@Override
			protected void write() {
				_custom1 = _text1.getText().trim();
			}
		};
		
		new CustomWriter(_text2) {
			@Override
			protected void write() {
				_custom2 = _text2.getText().trim();
			}
		};

		new CustomWriter(_text3) {
			@Override
			protected void write() {
				_custom3 = _text3.getText().trim();
			}
		};
		
		configureTexts();
		
		String[] boom = {"Custom 1", "Custom 2", "Custom 3"};
		JComponent[] content = {_text1, _text2, _text3};
		JComponent areaSettings = D20LF.Pnl.labeled(boom, content);
		areaSettings.setBorder(BorderFactory.createEmptyBorder(0, 16,0,0));
		
		JComponent area = PanelFactory.newClearPanel();
		area.add(comboEnable, BorderLayout.NORTH);
		area.add(areaSettings, BorderLayout.CENTER);
		
		return area;
	}

	private abstract class CustomWriter extends ContentChangedAdapter {
		private CustomWriter(JTextField text) {
			text.getDocument().addDocumentListener(this);
		}
		
		protected abstract void write();

		/**
		 * Final, so every subclass stores the new text before listeners hear of the change.
		 */
		@Override
		protected final void recognizeChange() {
			write();
			notifyChangeListeners();
		}
	}

	private class ToggleEnabledAction extends AbstractAction {
		private ToggleEnabledAction() {
			super("Custom Defense");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			// Flips the flag instead of reading the checkbox, so the two agree only because they
			// start equal.
			_enabled = !_enabled;
			configureTexts();
			notifyChangeListeners();
		}
	}

	public boolean isEnabled() {
		return _enabled;
	}

	public String getCustom3() {
		return _custom3;
	}

	public String getCustom2() {
		return _custom2;
	}

	public String getCustom1() {
		return _custom1;
	}

	/**
	 * Only assigns the flag; built text fields keep their editable state until configureTexts runs
	 * again.
	 */
	public void setEnabled(boolean enabled) {
		_enabled = enabled;
	}

	public void setCustom3(String custom3) {
		this._custom3 = custom3;
	}

	public void setCustom2(String custom2) {
		this._custom2 = custom2;
	}

	public void setCustom1(String custom1) {
		this._custom1 = custom1;
	}

	
}
