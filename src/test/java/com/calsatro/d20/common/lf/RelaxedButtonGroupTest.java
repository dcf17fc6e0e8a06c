/*
 * Checks that selecting one toggle in a RelaxedButtonGroup clears the other. A second click on the
 * selected toggle leaves the group with nothing selected.
 */
package com.calsatro.d20.common.lf;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JToggleButton;

import org.junit.jupiter.api.Test;

class RelaxedButtonGroupTest {

	@Test
	void clickingTheSelectedToggleLeavesNoneSelected() {
		RelaxedButtonGroup group = new RelaxedButtonGroup();
		JToggleButton fog = new JToggleButton("Fog");
		JToggleButton scale = new JToggleButton("Scale");
		group.add(fog);
		group.add(scale);

		fog.doClick();
		scale.doClick();
		assertFalse(fog.isSelected());
		assertTrue(scale.isSelected());

		// Clicking the selected toggle again clears it.
		scale.doClick();
		assertFalse(scale.isSelected());
		assertFalse(fog.isSelected());
	}
}
