package com.calsatro.d20.common.lf;

import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;

/**
 * A button group where at most one button is selected, and the selected one may be deselected
 * again so that none is.
 */
public class RelaxedButtonGroup extends ButtonGroup {
	@Override
	public void setSelected(ButtonModel model, boolean selected) {
		if (!selected && model == getSelection())
			clearSelection();
		else
			super.setSelected(model, selected);
	}
}
