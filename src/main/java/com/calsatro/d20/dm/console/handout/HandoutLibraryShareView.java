/*
 * Builds the sharing choices from the handout memory and writes the result back to it. The
 * constructor merges the names of connected players with the names the handout is already shared
 * with. It then sets each tick box and one radio button from the stored state. On OK, the selected
 * radio decides whether the handout is shared with everyone, nobody, or the ticked names. The
 * memory is then written out and the console's handout list is refreshed.
 */
package com.calsatro.d20.dm.console.handout;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.handout.HandoutMemory;
import com.calsatro.d20.dm.handout.StoredHandoutReference;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;

/**
 * Chooses who a handout is shared with: everyone, nobody, or the players ticked (those connected
 * and those it is already shared with). OK stores the choice and pushes the handouts again.
 */
final class HandoutLibraryShareView extends D20OKCancelReadyPanel {
	private final Console_HandoutLibrary _console;
	private final StoredHandoutReference _reference;

	private final JRadioButton _radioAll, _radioNone, _radioSome;
	private final List<JCheckBox> _checkPlayers = new ArrayList<JCheckBox>();

	HandoutLibraryShareView(Console_HandoutLibrary console, StoredHandoutReference reference) {
		_console = console;
		_reference = reference;

		DM dm = console.accessDM();
		HandoutMemory memory = dm.accessHandoutMemory();
		short id = reference.accessID();

		// The TreeSet sorts the names and drops duplicates. A player who is connected and already
		// shared with gets one box, and a shared player who is not connected still gets one.
		Set<String> players = new TreeSet<String>(dm.resolveAllPlayerUsernames());
		// The shared map is keyed by Short, so the id is boxed to match. A null here means the
		// handout has no sharing entry.
		Set<String> sharedWith = memory.getShared().get(Short.valueOf(id));
		if (null != sharedWith)
			players.addAll(sharedWith);

		_radioAll = D20LF.Bttn.radio("Everyone");
		_radioNone = D20LF.Bttn.radio("Nobody");
		_radioSome = D20LF.Bttn.radio("Only:");
		ButtonGroup group = new ButtonGroup();
		group.add(_radioAll);
		group.add(_radioNone);
		group.add(_radioSome);

		JComponent areaPlayers = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 2));
		areaPlayers.setBorder(D20LF.Brdr.padded(0, 16, 0, 0));
		for (String player : players) {
			JCheckBox check = D20LF.Bttn.check(player);
			// Boxes start ticked only for selective sharing. When the handout is shared with all,
			// Everyone is selected and every box starts clear.
			check.setSelected(memory.isSharedWith(id, player) && !memory.isSharedWithAll(id));
			// Changing any box selects "Only:", so the boxes are what gets saved.
			check.addActionListener(ae -> _radioSome.setSelected(true));
			_checkPlayers.add(check);
			areaPlayers.add(check);
		}
		if (players.isEmpty())
			areaPlayers.add(LAF.Label.left("(no players connected)"));

		// Sharing with all is checked first. After that, any map entry selects "Only:", even an
		// empty one.
		if (memory.isSharedWithAll(id))
			_radioAll.setSelected(true);
		else if (null == sharedWith)
			_radioNone.setSelected(true);
		else
			_radioSome.setSelected(true);

		JComponent areaChoices = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 2));
		areaChoices.add(_radioAll);
		areaChoices.add(_radioNone);
		areaChoices.add(_radioSome);

		JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 2));
		area.setBorder(D20LF.Brdr.padded(4));
		area.add(LAF.Label.dialog("Share \"" + reference.getName() + "\" with:"), BorderLayout.NORTH);
		area.add(areaChoices, BorderLayout.CENTER);
		area.add(LAF.Area.sPane(areaPlayers), BorderLayout.SOUTH);

		setLayout(new BorderLayout());
		add(area, BorderLayout.CENTER);
	}

	@Override
	public String getTitle() {
		return "Share Handout";
	}

	@Override
	protected void recognizePressedOK() throws Exception {
		DM dm = _console.accessDM();
		HandoutMemory memory = dm.accessHandoutMemory();
		short id = _reference.accessID();

		if (_radioAll.isSelected()) {
			memory.shareWithAll(id);
		} else if (_radioNone.isSelected()) {
			memory.shareWithNone(id);
		} else {
			// The LinkedHashSet keeps the boxes' alphabetical order.
			Set<String> chosen = new LinkedHashSet<String>();
			for (JCheckBox check : _checkPlayers)
				if (check.isSelected())
					chosen.add(check.getText());
			// An empty "Only:" choice throws before anything is stored or written.
			if (chosen.isEmpty())
				throw new UserVisibleException("Tick the players to share with, or choose Nobody.");
			memory.shareWith(id, Collections.unmodifiableSet(chosen));
		}

		// The memory is written only after its share state has been changed, and the list is
		// refreshed last.
		memory.write(dm);
		_console.updateHandoutsList();
	}
}
