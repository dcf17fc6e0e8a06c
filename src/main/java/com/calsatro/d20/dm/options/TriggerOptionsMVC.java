/*
 * Builds a panel of preference check boxes: one per key in TRIGGER_KEYS in a three-column grid,
 * with a single pause option beneath. Each box is a ToggleTrigger, which stores its preference key
 * and tells this MVC's change listeners when toggled.
 */
package com.calsatro.d20.dm.options;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;
import com.calsatro.d20.common.options.BasicPreferenceToggleAction;
import com.calsatro.d20.dm.DM;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.GridLayout;

import javax.swing.JComponent;

/**
 * Game options for triggered feature effects: which triggers fire, and whether the game pauses
 * for the judge when one does. Each check is saved to the preferences at once.
 */
public class TriggerOptionsMVC extends D20AbstractMVC {
	private static final String[] TRIGGER_KEYS = {
			D20PreferencesModel_DM.KEY_ON_TARGET,
			D20PreferencesModel_DM.KEY_ON_CASTER,
			D20PreferencesModel_DM.KEY_ON_ENTER,
			D20PreferencesModel_DM.KEY_ON_STAY,
			D20PreferencesModel_DM.KEY_ON_EXIT,
			D20PreferencesModel_DM.KEY_ON_CANCEL };

	private final DM _dm;

	public TriggerOptionsMVC(DM dm) {
		_dm = dm;
	}

	@Override
	protected JComponent buildContent_Initial() {
		JComponent areaTriggers = PanelFactory.newClearPanel(new GridLayout(0, 3, 4, 0));
		// Each key serves both as the box's label and as its preference key, and its lowercase
		// form ends the tooltip; the six keys fill two rows.
		for (String key : TRIGGER_KEYS)
			areaTriggers.add(new ToggleTrigger(key, key, "Run effects triggered " + key.toLowerCase()).wrapInCheck());

		// One column: the trigger grid first, the pause box below it.
		JComponent area = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 2));
		area.setBorder(D20LF.Brdr.titled("Triggered Effects"));
		area.add(areaTriggers);
		area.add(new ToggleTrigger("Pause the game when an effect is triggered", D20PreferencesModel_DM.KEY_PAUSE_ON_TRIGGER_EVENT,
				"Ask the Judge before a triggered effect is applied").wrapInCheck());
		return area;
	}

	private class ToggleTrigger extends BasicPreferenceToggleAction {
		private ToggleTrigger(String name, String key, String tooltip) {
			super(_dm, name, key);
			putValue(SHORT_DESCRIPTION, tooltip);
		}

		@Override
		protected void performAdditional(boolean isOn) {
			// isOn is ignored, so listeners are told of the change whichever way the box was set.
			notifyChangeListeners();
		}
	}
}
