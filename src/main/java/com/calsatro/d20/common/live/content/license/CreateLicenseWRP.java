/*
 * Dialog that picks the kind of licence to create. Full is selected by default, and the guest-seat
 * combo is enabled only while Full is selected. declareCommand turns the choice and a user record
 * into an admin command string, and refuses a trial when the record already has one.
 */
package com.calsatro.d20.common.live.content.license;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.live.content.product.LiveProductCommandException;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;

/**
 * Chooses the kind of licence to create for a user: full (with guest seats), player or trial.
 */
final class CreateLicenseWRP extends D20OKCancelReadyPanel {
	private static final long serialVersionUID = 1L;

	private static final int MAX_GUEST_SEATS = 12;

	private final JRadioButton _radioFull, _radioPlayer, _radioTrial;
	private final JComboBox<Integer> _comboSeats;

	CreateLicenseWRP() {
		_radioFull = D20LF.Bttn.radio("Full");
		_radioPlayer = D20LF.Bttn.radio("Player");
		_radioTrial = D20LF.Bttn.radio("Trial");
		ButtonGroup group = new ButtonGroup();
		group.add(_radioFull);
		group.add(_radioPlayer);
		group.add(_radioTrial);
		// Full is selected before the listener is added, so the combo keeps its default enabled
		// state instead of being set by the listener.
		_radioFull.setSelected(true);

		_comboSeats = D20LF.Spcl.combo(guestSeatChoices());
		// ItemListener fires on both selection and deselection of Full, so picking Player or Trial
		// disables the combo and going back to Full enables it again.
		_radioFull.addItemListener(ie -> _comboSeats.setEnabled(_radioFull.isSelected()));

		JComponent areaFull = LAF.Area.clear(4, 0);
		areaFull.add(_radioFull, BorderLayout.WEST);
		areaFull.add(D20LF.Pnl.labeled("Guest Seats ", _comboSeats), BorderLayout.EAST);

		JComponent area = LAF.Area.clear(new GridLayout(0, 1, 0, 2));
		area.add(areaFull);
		area.add(_radioPlayer);
		area.add(_radioTrial);

		setBorder(D20LF.Brdr.padded(4));
		setLayout(new BorderLayout());
		add(area, BorderLayout.CENTER);
	}

	@Override
	public String getTitle() {
		return "Create License";
	}

	static Integer[] guestSeatChoices() {
		// The array has MAX_GUEST_SEATS + 1 entries, so a maximum of 12 gives the choices 0 to 12
		// inclusive.
		Integer[] choices = new Integer[MAX_GUEST_SEATS + 1];
		for (int i = 0; i < choices.length; i++)
			choices[i] = i;
		return choices;
	}

	static int extractGuestSeats(JComboBox<?> combo) {
		Object selected = combo.getSelectedItem();
		// Anything other than an Integer, including null when nothing is selected, counts as 0
		// seats.
		return selected instanceof Integer ? (Integer) selected : 0;
	}

	/**
	 * The admin command creating the chosen licence: "cl &lt;userID&gt; full &lt;seats&gt;",
	 * "cl &lt;userID&gt; player" or "cl &lt;userID&gt; trial". A user holds at most one trial.
	 */
	String declareCommand(UserRecord record) throws LiveProductCommandException {
		// Trial is checked first, then Player; Full is used when neither is selected. Example:
		// user 42 with Full and 3 seats gives "cl 42 full 3".
		if (_radioTrial.isSelected()) {
			// The exception carries the record and names the expiry of the existing trial.
			if (record.hasTrial())
				throw new LiveProductCommandException(record, "This user already has a Trial License (" + record.peekTrial().getExpires() + ").");
			return "cl " + record.getUserID() + " trial";
		}
		if (_radioPlayer.isSelected())
			return "cl " + record.getUserID() + " player";
		return "cl " + record.getUserID() + " full " + extractGuestSeats(_comboSeats);
	}
}
