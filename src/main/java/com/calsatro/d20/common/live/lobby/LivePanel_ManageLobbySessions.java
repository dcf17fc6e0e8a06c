/*
 * Shows the sessions held by a GameLobbySessionManager in a searchable table and lets the user
 * choose one for the launch panel that opened it; when that panel is a judge launch panel, it also
 * lets the user create, edit and delete sessions. The manager is the shared source of rows:
 * initialize, refresh and the create, edit and delete flows change it, and each then rebuilds the
 * table through updateTableInSwing. That rebuild applies the search filter and hides private
 * sessions unless the search is their key. Choosing a session runs on a BlockerControl, hands the
 * session to the parent through setGameSession and swaps the parent panel back in. buildContent
 * must run before any action, because the actions and listeners use the table, buttons and
 * OK/Cancel construct it creates.
 */
package com.calsatro.d20.common.live.lobby;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.live.LivePanelOKCancelConstruct;
import com.calsatro.d20.common.live.LivePanel_Abstract;
import com.calsatro.d20.common.live.LivePanel_LaunchAbstract;
import com.calsatro.d20.common.live.LivePanel_LaunchJudge;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.table.AbstractTableModelBackedByList;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.document.DocumentAdapter;
import com.lorbenix.jadvanced.event.KeyPressedAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;

import org.apache.log4j.Logger;

public final class LivePanel_ManageLobbySessions extends LivePanel_Abstract {
	private static final Logger lg = Logger.getLogger(LivePanel_ManageLobbySessions.class);

	/**
	 * Launch panel that opened this one; it supplies the session manager, receives the chosen
	 * session and is assigned back on OK or Cancel.
	 */
	private final LivePanel_LaunchAbstract parent;

	private final GameLobbySessionManager _sessionManager;

	/**
	 * Used only by formatDate for the Created column, with a month/day/four-digit-year pattern.
	 */
	private final SimpleDateFormat dateFormat;

	/**
	 * Alias field of the launch panel; its text seeds the alias property and is the default user
	 * passed to the create and edit dialogs.
	 */
	private JTextField user;

	/**
	 * Passed on, with ip and port, to each create or edit dialog; this panel never reads them
	 * itself.
	 */
	private String campaignName;

	private JComboBox ip;

	private JComboBox port;

	/**
	 * Created at the end of buildContent, so the selection listener and mouse listener rely on it
	 * existing by the time a table event fires.
	 */
	private LivePanelOKCancelConstruct construct;

	private MultiSortTable table;

	private SessionTableModel tableModel;

	private JButton deleteBtn;

	private JButton refreshBtn;

	private JTextField searchBox;

	/**
	 * Lowercased, trimmed search text, or null when the box is blank; null turns off both the
	 * private-key match and the substring filter in updateTableInSwing.
	 */
	private String filter;

	/**
	 * True only when the parent is a judge launch panel; it enables Create, Edit and Delete and
	 * forbids choosing a session whose DM is already connected.
	 */
	private boolean isDm;

	/**
	 * Column indices; they must stay in step with the header order in declareColumns and the
	 * switch in resolveValue.
	 */
	private static class Col {
		private static final int NAME = 0, RULES = 1, HOST = 2, VERSION = 3, CREATED = 4;
	}

	public <A extends AbstractApp<?>> LivePanel_ManageLobbySessions(LivePanel_LaunchAbstract<A> parent, JTextField user,
			String campaignName, JComboBox ip, JComboBox port) {
		this.parent = parent;
		this.user = user;
		this.campaignName = campaignName;
		this.ip = ip;
		this.port = port;
		isDm = parent instanceof LivePanel_LaunchJudge;

		_sessionManager = parent.accessGameLobbySessionManager();
		dateFormat = new SimpleDateFormat("MM/dd/yyyy");
		// Publishes the current alias at once, before any session is created or edited.
		updateUserField(user.getText());
	}

	@Override
	protected JComponent buildContent() {

		table = LAF.Table.common();
		table.setModel(tableModel = new SessionTableModel());
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// Events still adjusting are skipped, so the buttons update once per finished selection
		// gesture rather than on every drag step.
		table.getSelectionModel().addListSelectionListener(event -> {
			if (!event.getValueIsAdjusting()) {
				// OK needs exactly one row because activation acts on a single session; for
				// example, two selected rows give length 2 and disable OK, while Delete stays on
				// for a judge.
				boolean hasSelection = table.getSelectedModelRow() != -1 && table.getSelectedModelRows().length == 1;
				construct.setEnabledOK(hasSelection);
				if (isDm) {
					deleteBtn.setEnabled(table.getSelectedModelRows().length > 0);
				}
			}
		});

		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent me) {
				// A double click behaves like OK, so it goes through the same single-selection
				// activation.
				if (me.getClickCount() == 2)
					construct.pressOK();
			}
		});

		table.addKeyListener(new KeyPressedAdapter() {
			public void pressedDelete() {
				// The Delete key reuses the Delete button so the same judge and online checks
				// apply.
				deleteBtn.doClick();
			}
		});

		table.getColumnModel().getColumn(Col.NAME).setMinWidth(140);
		table.getColumnModel().getColumn(Col.RULES).setMinWidth(30);
		table.getColumnModel().getColumn(Col.HOST).setMinWidth(40);
		table.getColumnModel().getColumn(Col.VERSION).setMinWidth(30);
		table.getColumnModel().getColumn(Col.CREATED).setMinWidth(50);

		JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 4));

		area.add(buildContent_Commands(), BorderLayout.NORTH);
		area.add(LAF.Area.sPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
		area.add(LAF.Area.clear(), BorderLayout.SOUTH);

		// Built last so OK and Cancel wrap the finished area; OK starts disabled until the
		// selection listener sees exactly one row.
		this.construct = new LivePanelOKCancelConstruct("Lobby Sessions", area, new ActivateSessionAction(),
				new CancelAction(), new LivePanelOKCancelConstruct.MaxRealEstateControl());

		this.construct.setEnabledOK(false);

		return this.construct;
	}

	private JComponent buildContent_Commands() {
		JComponent areaCommands = LivePanel_Abstract.buildContent_South();
		// Two rows: the four buttons on top, the search box below.
		areaCommands.setLayout(new GridLayout(2, 1, 2, 5));

		JComponent area = PanelFactory.newClearPanel();
		area.setLayout(new GridLayout(1, 4, 2, 5));
		JButton addBtn = LAF.Button.common(new CreateSessionAction());
		// Create, Edit and Delete are offered only to the judge; Refresh is always enabled.
		addBtn.setEnabled(isDm);
		area.add(addBtn, 0);

		JButton edBtn = LAF.Button.common(new EditSessionAction());
		edBtn.setEnabled(isDm);
		area.add(edBtn, 1);

		deleteBtn = LAF.Button.common(new DeleteSessionAction());
		deleteBtn.setEnabled(isDm);
		area.add(deleteBtn, 2);
		refreshBtn = LAF.Button.common(new RefreshSessionTableAction());
		area.add(refreshBtn, 3);
		areaCommands.add(area);

		searchBox = D20LF.T.field("Search", 14);
		areaCommands.add(searchBox);
		searchBox.setEditable(true);
		// Each insert or remove re-runs filter, so the table narrows as the user types.
		searchBox.getDocument().addDocumentListener(new DocumentAdapter() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				filter();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				filter();
			}
		});
		return areaCommands;
	}

	private void filter() {
		// Example: the text "  Goblin " becomes filter "goblin"; text of only spaces gives null,
		// which shows every public session.
		String value = searchBox.getText().trim();
		filter = value.length() == 0 ? null : value.toLowerCase();
		updateTable();
	}

	private GameLobbySession resolveActiveSession() throws UserVisibleException {
		// Throws a UserVisibleException instead of returning null, so callers can show the message
		// directly.
		int selected = table.getSelectedModelRow();
		if (-1 == selected)
			throw new UserVisibleException("Please select a Session");

		return tableModel.accessRow(selected);
	}

	@Override
	protected void initialize() {
		updateMessage("Retrieving Sessions...");
		// The manager is initialized before the table is built, so the first build sees its
		// sessions.
		_sessionManager.initialize();
		SwingSafe.runSafeWait(this::updateTable);
	}

	void updateTable() {
		// Entry point used by filtering, refresh and initialize; the rebuild itself is handed to
		// SwingSafe.runSafe.
		SwingSafe.runSafe(this::updateTableInSwing);
	}

	/**
	 * Builds the visible rows in two passes over the manager's sessions, then replaces the model's
	 * rows and fires a full data change.
	 */
	private void updateTableInSwing() {
		Collection<GameLobbySession> sessions = new ArrayList<>();
		for (GameLobbySession session : _sessionManager.getSessions()) {
			// Nulls become empty strings so the lowercase comparisons never fail on a missing
			// name, owner or key.
			String name = session.getName() != null ? session.getName().toLowerCase() : "";
			String user = session.getOwner() != null ? session.getOwner().toLowerCase() : "";
			String key = session.getPrivKey() != null ? session.getPrivKey().toLowerCase() : "";
			lg.debug("key " + key + " " + filter);
			// a private session is shown only when the search is its whole key
			if (Boolean.valueOf(session.getPriv())) {
				// Example: a private session with key "Cellar7" appears only for the search
				// "cellar7"; "cellar" hides it, and an empty key never matches.
				if (filter != null && !key.isEmpty() && key.equals(filter)) {
					if (sessions.contains(session))
						continue;
					sessions.add(session);
				}
			} else {
				// contains relies on session equality, so a session listed twice by the manager is
				// shown once.
				if (sessions.contains(session)) {
					continue;
				}
				sessions.add(session);
			}
		}
		final ArrayList<GameLobbySession> sessionsOrdered = new ArrayList<>(sessions);
		sessionsOrdered.sort(Comparator.comparing(GameLobbySession::getName));

		// Second pass: with a filter set, a session stays only if its name, owner or key contains
		// it; e.g. filter "ann" keeps a public session owned by "Anna". Private sessions kept by
		// the first pass always survive, since their key equals the filter.
		final List<GameLobbySession> rows = new ArrayList<GameLobbySession>(sessions.size());
		for (GameLobbySession session : sessions) {
			String name = session.getName() != null ? session.getName().toLowerCase() : "";
			String user = session.getOwner() != null ? session.getOwner().toLowerCase() : "";
			String key = session.getPrivKey() != null ? session.getPrivKey().toLowerCase() : "";
			if (filter != null && !name.contains(filter) && !user.contains(filter) && !key.contains(filter)) {
				continue;
			}
			if (rows.contains(session))
				continue;
			rows.add(session);
		}
		// The model's own list is cleared and refilled rather than replaced, so accessRow and
		// selectSession read the new rows.
		List<GameLobbySession> list = tableModel.accessList();
		list.clear();
		list.addAll(rows);
		tableModel.fireTableDataChanged();
		table.validate();
		table.repaint();
	}

	private void selectSession(GameLobbySession session) {
		List<GameLobbySession> rows = tableModel.accessList();
		// indexOf relies on session equality; a session hidden by the current filter is not found
		// and is only logged.
		int index = rows.indexOf(session);
		if (index >= 0) {
			table.setSelectedModelRow(index);
			table.scrollSelectionToVisible();
		} else {
			lg.error("Session not found in table: " + session);
		}
	}

	private void returnToLaunchPanel() {
		accessWRP().assignPanel(parent);
	}

	/**
	 * Returns to the launch panel without changing its game session.
	 */
	private class CancelAction extends AbstractAction {
		private static final long serialVersionUID = 5753161557907690542L;

		private CancelAction() {
			putValue(AbstractAction.SHORT_DESCRIPTION, "Cancel");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			returnToLaunchPanel();
		}
	}

	private class ActivateSessionAction extends AbstractAction {
		private static final long serialVersionUID = 6651733641069602427L;

		private ActivateSessionAction() {
			String tooltip = "Chooses the selected Session. If this button is disabled please select a Session, creating one if needed.";
			putValue(AbstractAction.SHORT_DESCRIPTION, tooltip);
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			// The logic object starts its own blocking worker in its constructor; no reference is
			// kept.
			new ActivateSessionLogic();
		}
	}

	private class SessionTableModel extends AbstractTableModelBackedByList<GameLobbySession> {
		private static final long serialVersionUID = 8558222804959077579L;

		SessionTableModel() {
			final List<GameLobbySession> rows = new ArrayList<GameLobbySession>();
			assignList(rows);
		}

		/**
		 * Null rows show "-" and unknown columns "?".
		 */
		@Override
		public Object resolveValue(GameLobbySession row, int column) {

			if (row == null || row == null) {
				return "-";
			}
			switch (column) {
				case Col.NAME:
					return row.getName();
				case Col.RULES:
					return row.getSystem();
				case Col.HOST:
					return row.getOwner();
				case Col.VERSION:
					return row.getVersion();
				case Col.CREATED:
					return formatDate(row.getCreatedAt());
				default:
					return "?";
			}
		}

		@Override
		public String[] declareColumns() {
			String[] cols = new String[] { "Session Name", "Rules", "Host", "Version", "Created" };
			return cols;
		}
	}

	private String formatDate(Date date) {
		if (date == null) {
			return "?";
		}

		return dateFormat.format(date);
	}

	/**
	 * Stores the alias in a process-wide system property; it is set at construction and again to
	 * the owner of a created or edited session.
	 */
	private void updateUserField(String alias) {
		System.setProperty("d20Pro.alias", alias);
	}

	private class ActivateSessionLogic extends BlockerControl {
		ActivateSessionLogic() {
			// Blocks the launch panel's blockable area with the given message and starts the
			// worker immediately.
			super(ActivateSessionLogic.class, "Activating Session...", accessWRP().accessBlockable());

			startThread();
		}

		@Override
		protected void work() {
			try {
				GameLobbySession session = resolveActiveSession();
				System.out.println("sessionID " + session.getSessionId());

				// A judge may not take over a session whose DM is already connected; players may
				// still choose it.
				if (isDm && session.isDmConnected()) {
					D20LF.Dlg.showError(accessContent(),
							new UserVisibleException("Unable to choose online session"));
					return;
				}

				parent.setGameSession(session);
				returnToLaunchPanel();
			} catch (Exception e) {
				D20LF.Dlg.showError(accessContent(), "Unable to activate Session", e);
			}
		}
	}

	private class DeleteSessionAction extends AbstractAction {
		private static final long serialVersionUID = -5877555273591257504L;

		private int[] selection;

		private DeleteSessionAction() {
			super("Delete");
			setEnabled(false);
			selection = table.getSelectedModelRows();
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			try {
				// Indices are captured before the loop because setSelectedModelRow below changes
				// the selection; e.g. rows {1,3} select row 1, then row 3, each read back through
				// resolveActiveSession.
				selection = table.getSelectedModelRows();
				for (int idx : selection) {
					table.setSelectedModelRow(idx);
					GameLobbySession session = resolveActiveSession();

					System.out.println("sessionID is " + session.getSessionId());
					if (!isDm) {
						D20LF.Dlg.showError(accessContent(),
								new UserVisibleException("Operation not permitted"));
						// The first refused session ends the whole loop and skips the refresh
						// below; deletions already started still go ahead.
						return;
					}

					if (session.isDmConnected()) {
						D20LF.Dlg.showError(accessContent(),
								new UserVisibleException("Unable to delete online session"));
						return;
					}

					// Each deletion gets its own blocking worker, one per selected row, started
					// without waiting for the previous one.
					new DeleteSessionLogic(session);
				}
			} catch (UserVisibleException uve) {
				D20LF.Dlg.showError(accessContent(), uve);
			}
			tableModel.fireTableDataChanged();
			refreshBtn.doClick();
		}

		private class DeleteSessionLogic extends BlockerControl {
			private final GameLobbySession session;

			DeleteSessionLogic(GameLobbySession session) {
				super(DeleteSessionLogic.class, "Deleting session...", accessWRP().accessBlockable());
				this.session = session;
				setBlockDelay(0);

				startThread();
			}

			@Override
			protected void work() {
				try {
					_sessionManager.removeSession(session);
				} catch (Exception e) {
					D20LF.Dlg.showError(accessContent(), "A problem was encountered while deleting the Session",
							e);
				}
				// Refreshes even after a failure so the table shows what the manager still holds.
				refreshBtn.doClick();
			}
		}
	}

	private class RefreshSessionTableAction extends AbstractAction {
		private static final long serialVersionUID = 9178722019795115776L;

		private RefreshSessionTableAction() {
			super("Refresh");
			putValue(AbstractAction.SHORT_DESCRIPTION, "Reloads the session table.");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			// Reloads the session manager, then rebuilds the rows and applies the filter again.
			_sessionManager.refresh();
			updateTable();
		}
	}

	private class EditSessionAction extends AbstractAction {
		private GameLobbySession session;

		private int[] selection;

		private EditSessionAction() {
			super("Edit");
			putValue(AbstractAction.SHORT_DESCRIPTION, "Edits a Session.");
			setEnabled(false);
			selection = table.getSelectedModelRows();
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			try {
				selection = table.getSelectedModelRows();
				// Only the first selected row is edited; with nothing selected the action just
				// refreshes.
				if (selection.length > 0) {
					table.setSelectedModelRow(selection[0]);
					session = resolveActiveSession();
					// The selected session is handed to the edit dialog below.

					if (!isDm) {
						D20LF.Dlg.showError(accessContent(),
								new UserVisibleException("Operation not permitted"));
						return;
					}

					if (session.isDmConnected()) {
						D20LF.Dlg.showError(accessContent(),
								new UserVisibleException("Unable to delete online session"));
						return;
					}

					new EditSessionLogic(session);
				}
			} catch (UserVisibleException uve) {
				D20LF.Dlg.showError(accessContent(), uve);
			}
			tableModel.fireTableDataChanged();
			refreshBtn.doClick();
		}

		private class EditSessionLogic extends BlockerControl {
			private final GameLobbySession session;

			EditSessionLogic(GameLobbySession session) {
				super(EditSessionLogic.class, "Editing session...", accessWRP().accessBlockable());
				this.session = session;
				setBlockDelay(0);

				startThread();
			}

			@Override
			protected void work() {
				try {
					// Unlike CreateSessionAction, this passes the selected session as the dialog's
					// last argument; the dialog shares this panel's session manager.
					CreateGameLobbySessionWRP wrp = new CreateGameLobbySessionWRP(_sessionManager, user.getText(),
							campaignName, ip, port, LivePanel_ManageLobbySessions.this,
							accessWRP().accessBlockable(), session);
					wrp.showDialog(accessContent());
					if (!wrp.isCancelled()) {
						try {
							GameLobbySession session = wrp.peekSession();
							if (session != null) {
								// Rebuild and reselection run together so the row is selected in
								// the rebuilt list, not the old one.
								SwingSafe.runSafeWait(() -> {
									updateTableInSwing();
									selectSession(session);
								});
								updateUserField(session.getOwner());
							}
						} catch (Exception e) {
							D20LF.Dlg.showError(accessContent(), "Problem creating the Session", e);
						}
					}
				} catch (Exception e) {
					D20LF.Dlg.showError(accessContent(), "A problem was encountered while deleting the Session",
							e);
				}
				tableModel.fireTableDataChanged();
				refreshBtn.doClick();
			}
		}
	}

	private class CreateSessionAction extends AbstractAction {
		private static final long serialVersionUID = 9178722019795115776L;

		private CreateSessionAction() {
			super("Create");
			putValue(AbstractAction.SHORT_DESCRIPTION, "Creates a brand new Session.");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			// Runs the dialog straight from the action, without a BlockerControl, and rebuilds the
			// table directly afterward.
			CreateGameLobbySessionWRP wrp = new CreateGameLobbySessionWRP(_sessionManager, user.getText(),
					campaignName, ip, port, LivePanel_ManageLobbySessions.this, accessWRP().accessBlockable());
			wrp.showDialog(accessContent());
			if (!wrp.isCancelled()) {
				try {
					GameLobbySession session = wrp.peekSession();
					if (session != null) {
						// Rebuilding must come before selecting: the new session is not in the
						// model until updateTableInSwing copies it from the manager, and a filter
						// that hides it leaves nothing selected.
						updateTableInSwing();
						selectSession(session);
						updateUserField(session.getOwner());
					}
				} catch (Exception e) {
					D20LF.Dlg.showError(accessContent(), "Problem creating the Session", e);
				}
			}
			tableModel.fireTableDataChanged();
		}
	}
}
