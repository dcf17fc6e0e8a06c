/*
 * Shows the creature's inspiration flag as a single check box. refresh copies the flag from the
 * viewed creature into the box, and commit writes the box's state into the template it is given.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;

/**
 * Whether the creature has inspiration.
 */
public class Content_Inspiration extends AbstractCreatureContent {
	private final JCheckBox _check;

	public Content_Inspiration(AbstractCreatureInPlay creature, boolean editable) {
		super(creature.getTemplate(), editable);

		_check = D20LF.Bttn.check("Inspiration");
		_check.setEnabled(editable);

		setLayout(new BorderLayout());
		add(_check, BorderLayout.CENTER);
		// Runs after the box is created, because refresh writes the current flag into it.
		refresh();
	}

	@Override
	public void refresh() {
		_check.setSelected(accessCreature().getInspiration());
	}

	@Override
	public void commit(CreatureTemplate template) {
		template.setInspiration(_check.isSelected());
	}
}
