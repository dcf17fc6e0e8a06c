/*
 * Dialog that gives one product, named by its file specifier, to many users at once.
 * acquireUsernames splits the text on line breaks and commas, trims each name and drops blanks and
 * duplicates. OK then runs the server call on a worker behind the blocker. The dialog closes only
 * when no username failed; otherwise the failed names replace the text so they can be edited and
 * sent again.
 */
package com.calsatro.d20.common.live.content;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20server.communications.interfaces.DLCCreatorServices;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JTextArea;

/**
 * Gives one Product without charge to a list of exact usernames, one per line (or separated by
 * commas). Usernames the server could not match are reported and stay in the list.
 */
public class CreatorMassGiftWRP extends D20OKCancelReadyPanel {
	private static final long serialVersionUID = 1L;

	private final String _fileSpecifier;
	private final DLCCreatorServices _creator;
	private final JTextArea _text;
	private final BlockerView _blocker;

	public CreatorMassGiftWRP(String fileSpecifier, DLCCreatorServices creator) {
		_fileSpecifier = fileSpecifier;
		_creator = creator;

		_text = LAF.Text.area();
		// With wrapping off, each username stays on its own visual line.
		_text.setLineWrap(false);

		JComponent area = LAF.Area.clear(0, 4);
		area.setBorder(D20LF.Brdr.padded(4));
		area.add(LAF.Label.common("Usernames to receive " + fileSpecifier + ", one per line:"), BorderLayout.NORTH);
		area.add(LAF.Area.sPane(_text), BorderLayout.CENTER);

		// The blocker wraps the whole form, so the worker can cover all of it while gifting.
		_blocker = D20LF.Spcl.blocker(area);

		setLayout(new BorderLayout());
		add(_blocker, BorderLayout.CENTER);
		setPreferredSize(new Dimension(360, 300));
		setResizable(true);
		setInitialFocusComponent(_text);
	}

	@Override
	public String getTitle() {
		return "Gift Product";
	}

	private List<String> acquireUsernames() throws UserVisibleException {
		Set<String> names = new LinkedHashSet<>();
		// Example: "amy,\r\n bob\n\namy" splits into "amy", " bob" and "amy"; trimming and the
		// LinkedHashSet leave [amy, bob] in first-seen order.
		for (String name : _text.getText().split("[\\r\\n,]+")) {
			String trimmed = name.trim();
			if (!trimmed.isEmpty())
				names.add(trimmed);
		}
		if (names.isEmpty()) {
			_text.requestFocus();
			throw new UserVisibleException("Please enter at least one username.");
		}
		return new ArrayList<>(names);
	}

	@Override
	protected void recognizePressedOK() throws Exception {
		final List<String> usernames = acquireUsernames();
		// The gift runs behind the blocker; the window closes only when every username matched.
		haltOKRecognition();

		class GiftLogic extends BlockerControl {
			GiftLogic() {
				super(GiftLogic.class, "Gifting...", _blocker);
				setBlockDelay(0);
				startThread();
			}

			@Override
			protected void work() {
				try {
					// failed holds the usernames the server did not match; the reported count is
					// the total minus these, e.g. 5 sent with 2 failed reports 3.
					final List<String> failed = _creator.giftToExactUsernames(_fileSpecifier, usernames);
					if (failed.isEmpty()) {
						D20LF.Dlg.showInfo(_blocker, "Gifted to " + usernames.size() + " user(s).");
						// The dialog is marked as not cancelled before it is closed from the
						// worker.
						setCancelled(false);
						disposeWindow();
					} else {
						D20LF.Dlg.showError(_blocker, "Gifted to " + (usernames.size() - failed.size()) + " user(s). These usernames were not found:\n"
								+ String.join("\n", failed));
						// work runs off the event thread, so the text area is updated through
						// invokeLater.
						javax.swing.SwingUtilities.invokeLater(() -> _text.setText(String.join("\n", failed)));
					}
				} catch (Exception e) {
					D20LF.Dlg.showError(_blocker, "Failed to gift", e);
				}
			}
		}
		new GiftLogic();
	}
}
