/*
 * Builds the form used to create a new lobby session or edit an existing one, prefilled from the
 * given session or from defaults. While the form is built, a background task looks up the local
 * and public IP addresses and adds them to the shared IP combo. Pressing OK checks the alias and
 * name, disables OK and starts a create or edit task, chosen by whether a session is held. That
 * task stores the manager's returned session, which peekSession exposes, or shows the error and
 * re-enables OK.
 */
package com.calsatro.d20.common.live.lobby;

import com.calsatro.d20.D20;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.live.LivePanel_Abstract;
import com.calsatro.d20.dm.options.WhatIsMyIPAddressWRP;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.win.MGOKCancelReadyPanel;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.security.SecureRandom;
import java.util.Hashtable;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.codec.binary.Base32;

public final class CreateGameLobbySessionWRP extends MGOKCancelReadyPanel {
	private final GameLobbySessionManager sessionManager;

	private JTextField textName, textAlias, textAppVersion, textSessionID, textIP, textPort;
	
	private JComboBox ipCombo, portCombo;

	private JCheckBox checkLookingForGroup, checkPrivateSession;
	private JTextField privateSessionKey;

	private JSlider sliderOpenSeats;

	private JTextField textGameSystem, textCampaignName;

	private JTextArea areaLongDescription;

	private BlockerView _blocker;

	/**
	 * Null in create mode until a create succeeds; in edit mode it is the session being edited,
	 * replaced by the edited result. Whether it is null decides if OK creates or edits.
	 */
	private GameLobbySession session;

	private String user, IP, port, gameSystem, appVersion, campaignName, longDescription, name;
	
	private boolean lookingForPlayers, privateSession;

	/**
	 * Existing private key from the edited session; null makes buildContent generate a fresh one.
	 */
	private String linkingCode;

	private int openSeats;

	private LivePanel_ManageLobbySessions panel;

	CreateGameLobbySessionWRP(GameLobbySessionManager sessionManager,
			String user, String campaignName,
			JComboBox ipCombo, JComboBox portCombo,
			LivePanel_ManageLobbySessions panel, BlockerView blocker, GameLobbySession session) {
        this.sessionManager = sessionManager;

        this.session = session;
        this.user = user;

		this.appVersion = D20.VERSION;

		this.panel = panel;

		this.ipCombo = ipCombo;
		this.portCombo = portCombo;

		this.campaignName = campaignName;

		// Edit mode copies the session's stored values so the form opens prefilled, and keeping
		// the private key means an edit does not generate a new link code.
		this.longDescription = this.session.getDesc();
		this.gameSystem = this.session.getSystem();
		this.name = this.session.getName();
		this.lookingForPlayers = Boolean.valueOf(this.session.getLfp());
		this.privateSession = Boolean.valueOf(this.session.getPriv());
		this.linkingCode = this.session.getPrivKey();
		this.openSeats = Integer.valueOf(this.session.getSeats());

		// Runs before buildContent, so it uses the blocker passed in rather than _blocker; ipCombo
		// is assigned above because the task's UI update writes to it.
		new DetermineIPTask(blocker);
		
		setOpaque(false);

		// LAYOUT
		setLayout(new BorderLayout());
		add(buildContent());

		setBackground(Color.BLACK);
		// textName only exists once buildContent has run, so this must follow the add above.
		setInitialFocusComponent(textName);
		setHovering(true);

	}

	CreateGameLobbySessionWRP(GameLobbySessionManager sessionManager,
			String user, String campaignName,
			JComboBox ipCombo, JComboBox portCombo,
			LivePanel_ManageLobbySessions panel, BlockerView blocker) {
		this.sessionManager = sessionManager;

		this.session = null;
		
		this.user = user;

		this.appVersion = D20.VERSION;

		this.panel = panel;

		this.ipCombo = ipCombo;
		this.portCombo = portCombo;

		this.campaignName = campaignName;

		this.longDescription = "";
		this.gameSystem = "";
		this.name = "";
		this.lookingForPlayers = false;
		this.privateSession = false;
		this.linkingCode = null;
		// Six seats matches the slider's built-in default.
		this.openSeats = 6;

		new DetermineIPTask(blocker);

		setOpaque(false);

		// LAYOUT
		setLayout(new BorderLayout());
		add(buildContent());

		setBackground(Color.BLACK);
		setInitialFocusComponent(textName);
		setHovering(true);

	}

	GameLobbySession peekSession() {
		return session;
	}

	private JComponent buildContent() {
		textAlias = D20LF.T.field(user, 20, 20);
		textName = D20LF.T.field(name, 20, 20);
		textAppVersion = D20LF.T.field(appVersion, 20, 20);
		textAppVersion.setEditable(false);
		textIP = D20LF.T.field(IP, 20, 20);
		textPort = D20LF.T.field(port, 20, 20);
		
		checkLookingForGroup = LAF.Check.common("");
		checkLookingForGroup.setSelected(lookingForPlayers);
		
		checkPrivateSession = LAF.Check.common("");
		checkPrivateSession.setSelected(privateSession);
		
		// A new random key is generated only when there is no existing one, and the field is
		// read-only so the key can't be typed over.
		if(linkingCode == null) {
			privateSessionKey = D20LF.T.field(getRandomSecretKey(), 20, 20);
		} else {
			privateSessionKey = D20LF.T.field(linkingCode, 20, 20);
		}
		privateSessionKey.setEditable(false);

		final int sliderMax = 32;
		sliderOpenSeats = new JSlider(0, sliderMax, 6);
		sliderOpenSeats.setBackground(Color.LIGHT_GRAY);
		sliderOpenSeats.setForeground(Color.WHITE);
		
		// JSlider clamps the value into 0 to 32, so a stored 40 seats shows as 32.
		sliderOpenSeats.setValue(openSeats);
		sliderOpenSeats.setSnapToTicks(true);
		sliderOpenSeats.setPaintTicks(true);
		sliderOpenSeats.setMinorTickSpacing(1);
		sliderOpenSeats.setMajorTickSpacing(1);
		
		final Hashtable<Integer,JLabel> labels = new Hashtable<Integer,JLabel>();	
		// Read after setValue so the labels reflect the clamped seat count.
		final int idx = sliderOpenSeats.getValue();
		for (int i = 0; i <= sliderMax; ++i) {
			// Only the selected tick shows its number, in white; the ends are blank gray and the
			// rest blank light gray. The selected check comes first, so choosing 0 or 32 still
			// shows 0 or 32.
			if (i == idx){
				labels.put(i, D20LF.L.labelColor(D20LF.L.labelCommon(String.valueOf(i)),Color.WHITE));
				continue;
			} else if (i == 0) {
				labels.put(i, D20LF.L.labelColor(D20LF.L.labelCommon(""),Color.GRAY));
				continue;
			} else if (i == sliderMax) {
				labels.put(i, D20LF.L.labelColor(D20LF.L.labelCommon(""),Color.GRAY));
				continue;
			}
			else{
				labels.put(i, D20LF.L.labelColor(D20LF.L.labelCommon(""),Color.LIGHT_GRAY));
			}
		}
		// Rebuilds every label on each change and sets the table again so the number follows the
		// thumb; moving from 6 to 7 blanks 6 and shows 7.
		sliderOpenSeats.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				final int idx = sliderOpenSeats.getValue();
				for (int i = 0; i <= sliderMax; ++i) {
					if (i == idx){
						labels.put(i, D20LF.L.labelColor(D20LF.L.labelCommon(String.valueOf(i)),Color.WHITE));
						continue;
					} else if (i == 0) {
						labels.put(i, D20LF.L.labelColor(D20LF.L.labelCommon(""),Color.GRAY));
						continue;
					} else if (i == sliderMax) {
						labels.put(i, D20LF.L.labelColor(D20LF.L.labelCommon(""),Color.GRAY));
						continue;
					}
					else{
						labels.put(i, D20LF.L.labelColor(D20LF.L.labelCommon(""),Color.LIGHT_GRAY));
					}
				}
				
				sliderOpenSeats.setLabelTable(labels);
				sliderOpenSeats.repaint();
			}
		});
		sliderOpenSeats.setLabelTable(labels);

		sliderOpenSeats.setPaintLabels(true);
		sliderOpenSeats.setPaintTrack(true);
		
		textCampaignName = D20LF.T.field(campaignName, 20, 20);
		textGameSystem = D20LF.T.field(gameSystem, 20, 20);

		areaLongDescription = LAF.Text.area();
		areaLongDescription.setText(longDescription);
		areaLongDescription.setRows(8);

		final JLabel optional = D20LF.L.label("TCP/IP SETTINGS",
				D20LF.C.onBlack());
		optional.setFont(D20LF.F.common(20.0F));

		// Headers, their hints and the contents below are matched by position, eight each; the
		// blank header sits over the TCP/IP SETTINGS label, which acts as a section title.
		JComponent[] headers = LivePanel_Abstract.buildContent_Tints(new String[]{
				
				"Session Name",	"GM Alias",	"D20PRO Version", "Private Session", "Link code", "", "IP", "Port"
		
		},
		new String[] {
				
				"Name of the Lobby Session", "Name/Alias of the GM", "D20PRO version required","Private games are not shown in the Lobby", "The link code is used to find private or specific sessions in the lobby","Peer 2 Peer settings are optional.", "", ""
		
		}, 20);

		final JComponent[] contents = new JComponent[] {
				
				textName, textAlias, textAppVersion, checkPrivateSession , privateSessionKey, optional, ipCombo, portCombo
				
		};
		

		setEnabled_OK(true);

		JComponent area = D20LF.Pnl.labeled(headers, contents, 0);
		area.setBorder(D20LF.Brdr.padded(8));

		// The blocker wraps the whole form and is what the create and edit tasks block while they
		// run.
		_blocker = new BlockerView(area);

		return _blocker;
	}
	
	/**
	 * 20 random bytes give 160 bits, which Base32 turns into 32 characters from A to Z and 2 to 7
	 * with no padding; keeping the first 16 leaves an 80-bit key.
	 */
	public static String getRandomSecretKey() {
		SecureRandom random = new SecureRandom(); // cryptographically secure random
		// numbers generator
		byte[] bytes = new byte[20];
		random.nextBytes(bytes); // 160 random bits are provided by this call
		Base32 base32 = new Base32(); // Using Apache commons codec here
		String secretKey = base32.encodeToString(bytes);
		// keep the first 16 upper case characters
		secretKey = secretKey.toUpperCase();
		String keys = secretKey.substring(0, 16);
		return keys;
	}

	@Override
	protected Component buildEnhancedWindowContent() {
		Component content = super.buildEnhancedWindowContent();
		content.setName("PopupDialog");
		return content;
	}

	public String getTitle() {
		return "Create Session";
	}

	@Override
	protected void recognizePressedOK() throws Exception {
		// Alias and name are checked first, so an empty one throws before OK is disabled, leaving
		// the form usable with focus on that field.
		final String alias = resolveAlias();
		final String name = resolveName();
		final String ip = (String) ipCombo.getSelectedItem();
		String port = (String) portCombo.getSelectedItem();
		// An empty port selection falls back to 10101.
		if(port.isEmpty()){
			port = "10101";
		}

		// OK stays disabled while the task runs; the task's error path turns it back on.
		setEnabled_OK(false);

		if(session == null) {
			System.out.println("running create logic");
			new CreateSessionLogic(alias, name, ip, port);
		} else {
			System.out.println("running edit logic");
			new EditSessionLogic(alias, name, ip, port);
		}

		// The task started above calls resumeOKRecognition from work() once the manager succeeds;
		// on failure that call is skipped.
		haltOKRecognition();
	}

	private String resolveIP() throws UserVisibleException {
		final String IP = textIP.getText().trim();
		if (IP.isEmpty()) {
			textIP.requestFocus();
			throw new UserVisibleException(
					"Please enter a valid IP for your Session");
		}
		return IP;
	}

	private String resolvePort() throws UserVisibleException {
		final String IP = textPort.getText().trim();
		if (IP.isEmpty()) {
			textPort.requestFocus();
			throw new UserVisibleException(
					"Please enter a valid Port for your Session");
		}
		return IP;
	}

	/**
	 * Trims the field and rejects an empty result with a UserVisibleException after moving focus
	 * there; resolveAlias follows the same rule.
	 */
	private String resolveName() throws UserVisibleException {
		final String name = textName.getText().trim();
		if (name.isEmpty()) {
			textName.requestFocus();
			throw new UserVisibleException("Please enter a name for your Session");
		}
		return name;
	}

	private String resolveAlias() throws UserVisibleException {
		final String alias = textAlias.getText().trim();
		if (alias.isEmpty()) {
			textAlias.requestFocus();
			throw new UserVisibleException("Please enter a alias as owner for your Session");
		}
		return alias;
	}

	private class CreateSessionLogic extends BlockerControl {

		private GameLobbySessionManager.GameSessionObject sessionObject;

		private CreateSessionLogic(String owner,
				final String sessionName, String ip,
				String port) {
			super(CreateSessionLogic.class.getName(),
					"Creating Session...", _blocker, false);

			// Values are read from the form here, before startThread, so the background work sends
			// what was on screen when OK was pressed.
			this.sessionObject = new GameLobbySessionManager.GameSessionObject(owner, sessionName, ip,
					port, textAppVersion.getText(), checkLookingForGroup.isSelected(), checkPrivateSession.isSelected(), privateSessionKey.getText(), String.valueOf(sliderOpenSeats.getValue()), textGameSystem
					.getText(), textCampaignName.getText(),
					areaLongDescription.getText());

			startThread();
		}

		@Override
		protected void work() {
			try {
				// On success the returned session replaces the field, so peekSession sees it; only
				// GameLobbySessionException is handled, by showing it and re-enabling OK.
				session = sessionManager.createSession(sessionObject);
				
				resumeOKRecognition();
			} catch (GameLobbySessionException e) {
				D20LF.Dlg.showError(CreateGameLobbySessionWRP.this, e);
			
				setEnabled_OK(true);
			}
		}
	}
	
	private class EditSessionLogic extends BlockerControl {
		  
		private GameLobbySessionManager.GameSessionObject sessionObject;

		private EditSessionLogic(String owner, String sessionName, String ip,
				String port) {
			super(
					EditSessionLogic.class.getName(),
					"Editing Session...", _blocker, false);
			
			this.sessionObject = new GameLobbySessionManager.GameSessionObject(owner, sessionName, ip, port, textAppVersion.getText(),
					checkLookingForGroup.isSelected(), checkPrivateSession.isSelected(), privateSessionKey.getText(), String.valueOf(sliderOpenSeats.getValue()), textGameSystem.getText(), textCampaignName.getText(), areaLongDescription.getText());
			
			startThread();
		}

		@Override
		protected void work() {
			try {
				// Passes the old session alongside the new values and keeps whatever the manager
				// returns as the current session.
				session = sessionManager.editSession(sessionObject, session);
				
				resumeOKRecognition();
			} catch (GameLobbySessionException e) {
				D20LF.Dlg.showError(CreateGameLobbySessionWRP.this, e);

				setEnabled_OK(true);
			}
		}
	}

	private class DetermineIPTask extends BlockerControl {
		private BlockerView _blockable;
		
		private DetermineIPTask(BlockerView blockerView) {
			super(DetermineIPTask.class.getName(), "Please wait...",
					blockerView, false);
			this._blockable = blockerView;
			setBlockDelay(0);
			startThread();
		}

		@Override
		protected void work() {
			// Both lookups run on the background thread, and the combo changes are handed to the
			// Swing event thread.
			final String publicIP = WhatIsMyIPAddressWRP
					.resolvePublicIP(this._blockable);
			
			final String localIP = WhatIsMyIPAddressWRP
					.resolveLocalIP(this._blockable);

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Removing before adding keeps each address listed once and moves it to the
					// end; if local and public are equal, the second removal drops it and it is
					// added back once, selected.
					ipCombo.removeItem(localIP);
					ipCombo.addItem(localIP);
					
					ipCombo.removeItem(publicIP);
					ipCombo.addItem(publicIP);
					ipCombo.setSelectedItem(publicIP);
				}
			});
		}
	}
}
