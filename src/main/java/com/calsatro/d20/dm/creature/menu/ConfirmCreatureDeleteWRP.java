package com.calsatro.d20.dm.creature.menu;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.lf.D20SmartColorLabel;
import com.calsatro.d20.dm.DM;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JList;

/**
 * Asks the judge to confirm deleting the listed creatures. It counts as cancelled unless OK is
 * pressed.
 */
final class ConfirmCreatureDeleteWRP extends D20OKCancelReadyPanel {

	ConfirmCreatureDeleteWRP(DM dm, AbstractCreatureInPlay[] creatures) {
		int num = creatures.length;
		String[] names = new String[num];
		for (int i = 0; i < num; i++)
			names[i] = creatures[i].getName();

		// E.g. one creature reads "Delete this Creature?", three read "Delete these 3 Creatures?".
		String msg = num == 1 ? "Delete this Creature?" : "Delete these " + num + " Creatures?";
		msg += "\n\nThey will leave play and be removed from every Map.";

		JList<String> list = new JList<>(names);
		list.setEnabled(false);

		setLayout(new BorderLayout(0, 4));
		setBorder(D20LF.Brdr.padded(8));
		add(new D20SmartColorLabel(msg, new Dimension(320, 60)), BorderLayout.NORTH);
		if (num > 0)
			add(LAF.Area.sPane(list), BorderLayout.CENTER);

		setHovering(true);
		setResizable(true);
	}

	@Override
	public String getTitle() {
		return "Delete Creatures";
	}
}
