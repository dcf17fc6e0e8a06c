/*
 * Shows the matching user records in a single-selection list inside an OK/Cancel dialog panel.
 * Double-clicking a selected row presses OK. OK goes through peekSelected, which throws a
 * user-visible error when nothing is selected, and the same method also returns the chosen record.
 */
package com.calsatro.d20.common.live.content.license;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JList;
import javax.swing.ListSelectionModel;

/**
 * Lets the admin pick one of several users matching a lookup.
 */
final class MultipleMatchingRecordsWRP extends D20OKCancelReadyPanel {
	private static final long serialVersionUID = 1L;

	private final JList<UserRecord> _list;

	MultipleMatchingRecordsWRP(List<UserRecord> records) {
		// The list is built from an array copy of the records, so later changes to the given list
		// do not show in it.
		_list = D20LF.Spcl.list(records.toArray(new UserRecord[0]));
		_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent me) {
				// The selection check means a double-click that leaves nothing selected does not
				// press OK.
				if (me.getClickCount() == 2 && !_list.isSelectionEmpty())
					doClick_OK();
			}
		});

		setLayout(new BorderLayout(0, 4));
		setBorder(D20LF.Brdr.padded(4));
		// The count comes from the records given, so three records read "3 users match; choose
		// one:".
		add(LAF.Label.common(records.size() + " users match; choose one:"), BorderLayout.NORTH);
		add(LAF.Area.sPane(_list), BorderLayout.CENTER);
		setPreferredSize(new Dimension(480, 300));
		setResizable(true);
	}

	@Override
	public String getTitle() {
		return "Multiple Matching Users";
	}

	@Override
	protected void recognizePressedOK() throws Exception {
		// The returned record is ignored here. The call is made for its exception, so OK with no
		// selection raises "Please select a user.".
		peekSelected();
	}

	UserRecord peekSelected() throws UserVisibleException {
		UserRecord selected = _list.getSelectedValue();
		if (null == selected)
			throw new UserVisibleException("Please select a user.");
		return selected;
	}
}
