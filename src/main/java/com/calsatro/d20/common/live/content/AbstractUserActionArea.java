/*
 * Shows a username text field beside a Lookup button and a second button whose action each
 * subclass supplies; pressing Enter in the field clicks that second button. A lookup built on
 * UsernameAction first rejects input shorter than three characters. It then runs on a
 * BlockerControl worker, asks the admin services to match the text, drops duplicate usernames and
 * narrows the result to a case-insensitive exact match when one exists. Zero, one or many matches
 * each yield a message, which is shown on the shared BlockerView. A single match also rewrites the
 * field with the server's spelling of the username.
 */
package com.calsatro.d20.common.live.content;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20.laf.SwingLibrary;
import com.calsatro.d20server.communications.interfaces.DLCAdminServices;
import com.calsatro.d20server.communications.messages.UserDetails;
import com.evrenix.jfx.thread.MinPause;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The admin services are only reached through _wrp.svcAdmin(), so a lookup throws (and shows an
 * error) for a non-admin wrapper.
 */
abstract class AbstractUserActionArea extends JComponent {
	protected final AdminManagerWRP _wrp;
	protected final BlockerView _blocker;
	private final JTextField _textUsername;

	AbstractUserActionArea(AdminManagerWRP wrp, BlockerView blocker) {
		_wrp = wrp;
		_blocker = blocker;

		_textUsername = LAF.Text.field(10);
		_textUsername.setEditable(true);
		
		// Built before the field listener because that listener forwards Enter to this button.
		final JButton buttonAction = LAF.Button.common(buildAction());
		
		_textUsername.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				buttonAction.doClick();
			}
		});

		JComponent areaEast = LAF.Area.clear(new BorderLayout(1, 0));
		areaEast.add(LAF.Button.common(new LookupAction()), BorderLayout.WEST);
		areaEast.add(buttonAction, BorderLayout.EAST);
		
		setLayout(new BorderLayout(2, 0));
		add(_textUsername, BorderLayout.CENTER);
		add(areaEast, BorderLayout.EAST);
	}
	
	protected abstract Action buildAction();

	protected abstract class UsernameAction extends AbstractAction {
		protected abstract String msg();

		public final void actionPerformed(ActionEvent ae) {
			// Trimmed before the length check, so "  ab  " becomes "ab" and is rejected as too
			// short.
			final String lookup = _textUsername.getText().trim();

			if (lookup.length() < 3) {
				D20LF.Dlg.showError(AbstractUserActionArea.this, "Please enter at least 3 letters of the partial username");
				_textUsername.requestFocus();
				return;
			}

			LoggingManager.debug(AbstractUserActionArea.class, "Lookup: " + lookup);

			// Local class so work() can capture lookup; constructing it starts the worker thread
			// at once.
			class Logic extends BlockerControl {
				Logic() {
					// The concrete action's msg() is the text the blocker shows while the query
					// runs.
					super(Logic.class.getName(), msg(), _blocker);
					startThread();
				}

				@Override
				protected void work() {
					try {
						MinPause paws = MinPause.blink();
						
						DLCAdminServices services = _wrp.svcAdmin();
						List<UserDetails> matches = dupelessMatches(services.matchUser(lookup));
						logMatches(matches);
						
						// Example: lookup "bob" with matches [Bob, bobby] leaves only [Bob]; with
						// [bobby, bobcat] both stay and the many() branch is taken.
						matches = isolateExactMatch(matches, lookup);
						
						paws.conclude();

						paws = MinPause.quick();
						
						String msg;
						final int numMatches = matches.size();
						if (numMatches == 0) {
							msg = none();
						} else if (numMatches == 1) {
							final UserDetails match = matches.get(0);
							// work() runs on the thread started by startThread, so the field
							// update is posted to the Swing event thread.
							SwingUtilities.invokeLater(new Runnable(){
								public void run() {
									_textUsername.setText(match.getUsername());
								}});
							msg = one(match);
						} else {
							_blocker.setComponentRequestingFocus(_textUsername);
							msg = many(matches);
						}
						
						_blocker.updateMessage(msg);

						_blocker.setComponentRequestingFocus(_textUsername);
						paws.conclude();
					} catch (Exception e) {
						// Any failure in the query or in building a message is reported as a
						// dialog over this area instead of escaping the worker.
						D20LF.Dlg.showError(AbstractUserActionArea.this, "Unexpected exception", e);
					}
				}
			}

			new Logic();
		}
		
		protected String none() {
			return "No matches.";
		}
		
		protected abstract String one(UserDetails match);

		protected abstract String many(List<UserDetails> matches);

		/**
		 * Shared text for subclasses, e.g. 5 matches gives "Failed because 5 partial matches; use
		 * Lookup.".
		 */
		protected final String tooManyMatchesMsg(List<UserDetails> matches) {
			return "Failed because " + Integer.toString(matches.size()) + " partial matches; use Lookup.";
		}
		
	}
	
	/**
	 * Returns the first entry whose username equals lookup ignoring case, as a one-element list;
	 * if none does, the input list comes back unchanged.
	 */
	private static List<UserDetails> isolateExactMatch(List<UserDetails> matches, String lookup) {
		for (UserDetails match : matches) {
			String username = match.getUsername();
			if(lookup.equalsIgnoreCase(username)) {
				LoggingManager.debug(GiftProductArea.class, "Matched: "+username);
				return Collections.singletonList(match);
			}
		}
		
		return matches;
	}
	
	/**
	 * Keeps the first entry for each username and keeps input order; the comparison is
	 * case-sensitive, so [ann, Ann, ann] becomes [ann, Ann].
	 */
	private static List<UserDetails> dupelessMatches(List<UserDetails> matches){
		List<UserDetails> dupeless = new ArrayList<UserDetails>(matches.size());
		
		Set<String> present = new HashSet<String>();
		for (UserDetails match : matches) {
			String username = match.getUsername();
			if(!present.contains(username)) {
				dupeless.add(match);
				present.add(username);
			}
		}
		
		return dupeless;
	}
	
	/**
	 * Writes username, email and ID of every match to the debug log.
	 */
	private static void logMatches(List<UserDetails> matches) {
		StringBuffer msg = new StringBuffer("Found ");
		msg.append(matches.size());
		msg.append(" matches:\n");
		
		for (UserDetails match : matches) {
			msg.append("Username: ").append(match.getUsername()).append('\n');
			msg.append("Email:    ").append(match.getEmail()).append('\n');
			msg.append("ID:       ").append(match.getID()).append('\n');
		}

		LoggingManager.debug(GiftProductArea.class, msg.toString());
	}
	
	private class LookupAction extends UsernameAction {
		private LookupAction() {
			putValue(NAME, "Lookup");
		}

		protected String msg() {
			return "Looking...";
		}
		
		/**
		 * Names at most four matches, e.g. six matches a..f give "Multiple matches: a, b, c, d,
		 * ...".
		 */
		protected String many(List<UserDetails> matches) {
			StringBuffer msg = new StringBuffer("Multiple matches: ");
			final int numMatches = matches.size();
			for (int i = 0; i < numMatches && i < 4; i++) {
				if (i != 0)
					msg.append(", ");
				msg.append(matches.get(i).getUsername());
			}
			if (numMatches > 4)
				msg.append(", ...");
			SwingLibrary.providePause(1000);
			return msg.toString();
		}

		@Override
		protected String one(UserDetails match) {
			return "Exact match";
		}

	}
	
	/**
	 * Example: username "kim" with email "k@x" gives "kim <k@x>".
	 */
	static String formatUser(UserDetails user) {
		return user.getUsername()+" <"+user.getEmail()+">";
	}
}
